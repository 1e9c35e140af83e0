/*
 * Checks that an e-commerce scope gates an item on payment, flipping the paid state in process
 * through BillingService.setPaid. The rule is made with start = false so the server's config can
 * be changed first: the test sets scope.ecommerce to true and only then starts the app.
 * BillingService keeps paid items in a static set that outlives a single test, so the @After
 * method clears the item's flag.
 */
package com.obvotec.agylia.agylia.content

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.download.DownloadState
import billing.BillingService
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseGateTest {
    @get:Rule val run = AppRun(start = false)

    @After
    fun unpaid() = BillingService.setPaid("f-handbook", false)

    private fun open() {
        run.controller.openByType(run.item("f-handbook"), true)
        run.waitUntil { run.shown() is FileLandingFragment }
    }

    /** In an e-commerce scope an unpaid item's controls stay disabled and nothing downloads; once paid it downloads. */
    @Test
    fun unpaidItemStaysDisabledUntilPaid() {
        run.server!!.data().getAsJsonObject("config").getAsJsonObject("scope").addProperty("ecommerce", true)
        run.start()
        run.signInWithCatalogue("alice", "Passw0rd!")
        open()
        assertFalse(run.find<TextView>(R.id.action_button).isEnabled)
        assertEquals(View.INVISIBLE, run.find<ImageView>(R.id.download_button).visibility)

        BillingService.setPaid("f-handbook", true)
        // Leaving and reopening the item lets the landing screen read the new paid state; the open
        // screen is not expected to update by itself.
        run.home.onBackPressedDispatcher.onBackPressed()
        run.waitUntil { run.shown() is TileFragment }
        open()
        assertTrue(run.find<TextView>(R.id.action_button).isEnabled)
        val download = run.find<ImageView>(R.id.download_button)
        assertEquals(View.VISIBLE, download.visibility)
        download.performClick()
        run.waitUntil { shadowOf(download.background).createdFromResId == R.drawable.ic_download_done }
        assertEquals(DownloadState.DOWNLOADED, run.item("f-handbook").downloadState)
        assertTrue(run.item("f-handbook").isDownloaded(run.app))
    }
}
