/*
 * Works out how much disk space the app's downloads take and shows it on the storage screen.
 * onCreate walks the "content" folder under filesDir with addSizes, which adds every file's length
 * into totalBytes and, for files whose MIME type contains "text" or "pdf", into documentBytes too.
 * The two totals are then turned into readable text by formatSize and written into the two labels.
 * Both totals are only filled by addSizes, so they must be computed before the labels are set.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.content.ContentResolver
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.ProgressOverlay
import com.obvotec.agylia.agylia.R
import java.io.File

class ManageStorageActivity : BaseActivity() {

    private var totalBytes: Long = 0
    private var documentBytes: Long = 0
    lateinit var storageUsed: TextView
    lateinit var documentsUsed: TextView

    /**
     * The type comes from the file's extension through MimeTypeMap, lower-cased first, so
     * "Notes.PDF" is looked up as "pdf"; the result is null when the extension has no known type.
     */
    fun getMimeType(file:File): String? {

        var type: String? = null
        val uri = Uri.fromFile(file)
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            type = contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase()
            )
        }

        return type
    }

    /**
     * Recurses into every subfolder and adds into the running totals without resetting them. If
     * listFiles returns null, the return leaves only the current call, so that folder's subtree is
     * skipped.
     */
    fun addSizes(dir: File) {

        if (dir.exists()) {
            for (f in dir.listFiles() ?: return) {
                if (f.isDirectory()) {
                    addSizes(f);
                } else {
                    totalBytes += f.length();
                    // A file counts as a document when its type contains "text" (for example
                    // "text/plain") or "pdf"; every file counts toward totalBytes either way.
                    if(getMimeType(f)!=null &&(getMimeType(f)!!.contains("text")||getMimeType(f)!!.contains("pdf")))
                    documentBytes +=f.length()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_storage)
        var layout =findViewById<View>(R.id.manage_storage_layout) as RelativeLayout
        var progressView=ProgressOverlay(layout)
        progressView.showProgress(applicationContext!!,Color.BLUE,0,360)
        progressView.showProgress(applicationContext!!,0xFF123456.toInt(),0,0)
        storageUsed =findViewById<TextView>(R.id.storage_used_txt)
        documentsUsed =findViewById<TextView>(R.id.documents_storage_txt)
        // the folder the downloads are written to
        var file= File(filesDir, "content")
        // The totals start at zero for each new activity instance and are filled here, before
        // either label reads them.
        addSizes(file)
        storageUsed.text="Storage used: "+formatSize(totalBytes,false)
        documentsUsed.text=formatSize(documentBytes,false)

    }
    companion object SizeFormatter{
        /**
         * Example with si = false: 1536 bytes gives unit 1024, so exp = 1, the prefix is "Ki",
         * 1536 / 1024 = 1.5, and the result is "1.5 KiB". Anything below the unit, such as 900, is
         * shown as "900 B".
         */
        fun formatSize(bytes:Long,si:Boolean):String{
            val unit = if (si) 1000 else 1024
            if (bytes < unit)
                return bytes.toString() + " B"

            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            // exp is at least 1 here because of the early return, so index exp - 1 picks "K" for
            // kilo and "M" for mega. The "i" is added only for binary units.
            val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
            return String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)

        }
    }
}
