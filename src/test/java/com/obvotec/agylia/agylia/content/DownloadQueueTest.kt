/*
 * Opens two files that are not yet on the device and follows their downloads through the item
 * states and the progress screen. The server object's lock is held while the queue is checked, so
 * the first download stays in progress and the second stays queued. Once the lock is released both
 * finish and home is shown again.
 */
package com.obvotec.agylia.agylia.content

import android.widget.ProgressBar
import android.widget.TextView
import app.download.DownloadState
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.DownloadItemFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    @get:Rule val run = AppRun()

    /**
     * J29: a file opened before it is on the device is fetched under its progress screen; a second
     * one waits its turn; each ends downloaded with its version saved, and the screen goes back.
     */
    @Test
    fun downloadsRunOneAtATimeUnderTheProgressScreen() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        synchronized(run.server!!) {
            run.controller.openCatalogueItem(run.item("f-handbook"), true)
            run.waitUntil { run.shown() is DownloadItemFragment }
            // Going back leaves the progress screen without cancelling the handbook, unlike the
            // done button in the next test.
            run.home.onBackPressedDispatcher.onBackPressed()
            run.controller.openCatalogueItem(run.item("f-poster"), true)
            run.waitUntil { run.shown() is DownloadItemFragment && run.item("f-poster").downloadState == DownloadState.QUEUED }
            assertEquals("Evacuation poster", run.find<TextView>(R.id.downloadTitle).text.toString())
            // The queued file's screen shows no progress yet.
            assertEquals(0, run.find<ProgressBar>(R.id.progressBar).progress)
            assertEquals(DownloadState.PROCESSING, run.item("f-handbook").downloadState)
        }
        // Releasing the lock lets both downloads finish; the poster, queued second, completes
        // last, so waiting for it covers both.
        run.waitUntil { run.shown() is TileFragment && run.item("f-poster").downloadState == DownloadState.DOWNLOADED }
        for (id in listOf("f-handbook", "f-poster")) {
            assertEquals(DownloadState.DOWNLOADED, run.item(id).downloadState)
            // Each download also saves a record of its version, here 1.
            assertEquals(1, run.app.realmDB.getDownloadedItem(id)!!.version)
        }
    }

    /** Leaving the progress screen with its button cancels that download, and the next one still runs. */
    @Test
    fun cancelledDownloadLetsTheNextRun() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        synchronized(run.server!!) {
            run.controller.openCatalogueItem(run.item("f-handbook"), true)
            run.waitUntil { run.shown() is DownloadItemFragment }
            // The done button cancels: the handbook goes back to DEFAULT and is not on the device
            // afterwards, while the poster queued next still finishes.
            run.find<TextView>(R.id.doneButton).performClick()
            run.waitUntil { run.shown() is TileFragment }
            assertEquals(DownloadState.DEFAULT, run.item("f-handbook").downloadState)
            run.controller.openCatalogueItem(run.item("f-poster"), true)
        }
        run.waitUntil { run.shown() is TileFragment && run.item("f-poster").downloadState == DownloadState.DOWNLOADED }
        assertEquals(DownloadState.DEFAULT, run.item("f-handbook").downloadState)
        assertFalse(run.item("f-handbook").isDownloaded(run.app))
    }
}
