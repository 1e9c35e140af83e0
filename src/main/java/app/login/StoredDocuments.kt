package app.login

import android.content.Context
import android.content.res.AssetManager
import java.io.File

/**
 * The documents the login, register and account screens list (legal-info, user-info: an order.txt
 * naming one folder per document) ship in the app's assets; they are copied to the files folder,
 * where those screens and LoginController.openStoredFile read them, when not there yet.
 */
object StoredDocuments {

    fun install(context: Context) {
        for (folder in arrayOf("legal-info", "user-info")) {
            copy(context.assets, folder, File(context.filesDir, folder))
        }
    }

    private fun copy(assets: AssetManager, path: String, target: File) {
        val children = assets.list(path)!!
        // assets.list gives an empty array for a file, so an empty listing is copied as a file.
        if (children.isEmpty()) {
            // A file already in place is kept, so a changed asset does not replace an installed
            // copy.
            if (!target.exists()) {
                target.parentFile!!.mkdirs()
                assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
            return
        }
        target.mkdirs()
        for (child in children) {
            copy(assets, "$path/$child", File(target, child))
        }
    }
}
