/*
 * Downloads a certificate PDF for the user and certificate ids passed in the intent, then renders
 * its first page into a bitmap shown on screen. The share menu item sends that bitmap as a PNG
 * through a FileProvider URI. Coroutines run on the main dispatcher under mJob, which is created
 * in onCreate and cancelled in onDestroy. The load runs in onResume, so it repeats each time the
 * screen returns. The bitmap field is shared between the load and the share action, and sharing
 * does nothing until a page has been rendered.
 */
package com.obvotec.agylia.agylia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.await
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext

class PDFRenderActivity :  AppCompatActivity(), CoroutineScope
{
    // This must be assigned in onCreate before any launch, because coroutineContext reads it.
    private lateinit var mJob: Job
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main
    private lateinit var userId: String
    private lateinit var error :View
    private var certId  = 0

    // Overwrites filesDir/outputFileName and returns the number of bytes copied; use closes both
    // the input and output streams, even on failure.
    private fun copyStreamToFile(inputStream: InputStream, outputFileName: String):Long {
        return inputStream.use { input ->
            val outputFile = File(filesDir.path+"/"+outputFileName)
            outputFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    // Writes the bitmap to cache/images/image.png, then offers a content URI for that file to a
    // chooser.
    private fun shareBitmap(bitmap: Bitmap) {
        try {
            val file =
                File(cacheDir, "images")
            file.mkdirs()
            val stream: FileOutputStream =
                FileOutputStream(file.toString() + "/image.png")
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }

        val file = File(
            cacheDir, "images"
            )
        val newFile = File(file, "image.png")

        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        val contentUri = FileProvider.getUriForFile(this,
            applicationContext.packageName + ".fileprovider", newFile)
        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.setAction(Intent.ACTION_SEND)
            // Without this grant the receiving app could not read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.setDataAndType(contentUri, contentResolver.getType(contentUri))
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // setType replaces the type and clears the data URI set above; the file still reaches
            // the receiver through EXTRA_STREAM.
            shareIntent.setType("image/png")
            startActivity(Intent.createChooser(shareIntent, "Choose an app"))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_bar_pdf_reader)

        val  bundle  = intent.extras
        // A missing UID throws here; a missing CERTID is not caught, because getInt returns 0 for
        // an absent key.
        userId = bundle?.getString("UID")!!
        certId = bundle?.getInt("CERTID")!!

        mJob = Job()
        error = findViewById(R.id.error_txt)

        // This requires a theme that supplies an action bar; otherwise it throws.
        val actionBar =  supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
       val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.options, menu)

        val shareMenuItem  =  menu.findItem(R.id.action_share)
        shareMenuItem.setOnMenuItemClickListener {
            // bitmap stays null until onResume's render finishes, so an early tap only consumes
            // the click.
            bitmap?.let {
                shareBitmap(it)
            }
            return@setOnMenuItemClickListener true
        }
        return true
    }


    override fun onDestroy() {
       super.onDestroy()
        mJob.cancel()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
         return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

     var bitmap: Bitmap? =  null
    override fun onResume() {
        super.onResume()

        // The coroutine runs on the main dispatcher, and await suspends it, not the thread, while
        // the request is in flight.
        launch {
     try {
         val app  = application as AgyliaApplication
          val api = ApiClient(app)
         val certificateRequest: Call<ResponseBody>?  =    api.getCertificate(userId, certId.toString())
         val certificateResult = certificateRequest?.await()

         if (certificateResult != null) {
             val  inputStream =  certificateResult.byteStream()
             if (inputStream != null) {
                 copyStreamToFile(inputStream, "test.pdf")
             }
         }

         // When the download gives no body, a test.pdf left by an earlier load is rendered
         // instead. If no file exists, opening it throws and the catch shows the error view.
         var pdfFile = File(filesDir.path+"/"+"test.pdf")
         if (pdfFile != null) {
             var parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
             var pdfRenderer = PdfRenderer(parcelFileDescriptor)
             // Only the first page is opened and displayed.
             var currentPage = pdfRenderer.openPage(0)
             var pdfWidth  = currentPage.width
             var pdfHeight = currentPage.height
              // The bitmap matches the page size in points, so an A4 page of 595×842 gives a
              // bitmap of about 2 MB at 4 bytes per pixel.
              bitmap = Bitmap.createBitmap(pdfWidth, pdfHeight, Bitmap.Config.ARGB_8888);

             // With no clip and no transform, the whole page is scaled to fill the bitmap.
             currentPage.render(bitmap!!, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
             // The page is closed before its renderer, and the renderer before its descriptor.
             currentPage.close()
             pdfRenderer.close();
             parcelFileDescriptor.close();
             findViewById<ImageView>(R.id.pdfImage).setImageBitmap(bitmap)
             findViewById<ProgressBar>(R.id.progressbar2).setVisibility(View.GONE)
         }

     }catch (exception:Exception)  {
         Log.d("PDF", "ERROR")
         error.setVisibility(View.VISIBLE)
         findViewById<ProgressBar>(R.id.progressbar2).setVisibility(View.GONE)
     }
        }



    }
}
