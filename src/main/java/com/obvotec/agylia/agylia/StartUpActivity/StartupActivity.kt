package com.obvotec.agylia.agylia.StartUpActivity

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.catalogue.CatalogueService
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import sync.SyncHelper

/**
 * The launcher: loads the configuration from the server, then the catalogue, and opens the home
 * screen. Without an answer the stored configuration is used. A notification tap arrives here with
 * the note's key and content reference, which the home screen opens.
 */
class StartupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bare ProgressBar fills the screen while the sync runs, so no layout file is needed.
        setContentView(ProgressBar(this))
        val app = application as AgyliaApplication
        app.catalogueService.synchronise(object : SyncHelper.SyncListener {
            override fun onSyncFinished(success: Boolean) {
                if (success) {
                    app.catalogueService.refresh(object : CatalogueService.RefreshCallback {
                        // The home screen opens whether or not the catalogue refresh succeeded.
                        override fun onComplete(wasSuccessful: Boolean) = openHome()
                    })
                } else {
                    // the stored scope, theme and configuration, with the built-in translations
                    app.loadScope()
                    app.loadTheme()
                    app.translations = HashMap()
                    openHome()
                }
            }
        })
    }

    private fun openHome() {
        val home = Intent(this, HomeActivity::class.java)
        // Only extras that are present are copied; a normal launch carries neither key.
        intent.getStringExtra(HomeActivity.CONTENT_REF)?.let { home.putExtra(HomeActivity.CONTENT_REF, it) }
        intent.getStringExtra(HomeActivity.PRIMARY_KEY)?.let { home.putExtra(HomeActivity.PRIMARY_KEY, it) }
        startActivity(home)
        // finish() takes the launcher off the back stack, so Back from home leaves the app instead
        // of running the sync again.
        finish()
    }
}
