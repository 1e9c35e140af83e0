/*
 * Checks the storage screen against the files it reports. openStorage builds ManageStorageActivity
 * from the last intent the app started, so a button or menu step must start it first. It also sets
 * the list that row, rows and swipe read. Expected sizes come from the same formatSize, applied to
 * the lengths summed on disk. Each test downloads items with the shared helpers before opening the
 * screen.
 */
package com.obvotec.agylia.agylia

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.download.DownloadState
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.AccountDialogFragment
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.tincan.TincanContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

// a phone's screen, tall enough for the list's rows
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class ManageStorageTest {
    @get:Rule val run = AppRun()
    /**
     * Set only by openStorage; row, rows and swipe fail if it has not run.
     */
    private lateinit var list: RecyclerView

    private fun openStorage(): ManageStorageActivity {
        val storage = Robolectric.buildActivity(ManageStorageActivity::class.java, shadowOf(run.app).nextStartedActivity).setup().get()
        list = storage.findViewById(R.id.manage_storage_list)
        return storage
    }

    /**
     * Indexes laid-out children only, which is why the config asks for a screen tall enough to lay
     * out every row.
     */
    private fun row(index: Int): View = list.getChildAt(index)

    /** Each row's name and size, as the user sees them. */
    private fun rows() = (0 until list.childCount).map {
        row(it).findViewById<TextView>(R.id.storage_item_name_txt).text.toString() to row(it).findViewById<TextView>(R.id.storage_item_size_txt).text.toString()
    }

    /** A finger drawn across the row from its left edge to the list's right edge. */
    private fun swipe(row: View) {
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // Every event shares the same down time, so the list reads the series as one gesture.
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, 10f + it * (list.width - 10f) / 10) }
        touch(MotionEvent.ACTION_UP, list.width.toFloat())
        // Advances the main looper by a second so the work the swipe posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * walk visits the path and everything below it, so a single file and a course folder both sum
     * to their total bytes.
     */
    private fun size(file: File) = ManageStorageActivity.formatSize(file.walk().filter { it.isFile }.sumOf { it.length() }, false)

    @Test
    fun storageScreenListsTheDownloadsWithTheirSizesAndASwipeOrDeleteRemovesOne() {
        run.signInToTheCatalogue()
        val course = run.download("c-safety")
        val handbook = run.download("f-handbook")
        run.login.openAccount()
        run.waitUntil { (run.shown() as? AccountDialogFragment)?.view != null }
        run.shown()!!.requireView().findViewById<View>(ResourceIds.manage_storate_btn).performClick()
        val storage = openStorage()

        val content = File(run.app.filesDir, "content")
        // The header totals the whole content folder, not only the listed downloads.
        assertEquals("Storage used: " + size(content), storage.storageUsed.text.toString())
        run.waitUntil { list.childCount == 2 }
        // Rows come in this order, the course before the file.
        assertEquals(listOf("Fire Safety" to size(File(content, "c-safety")), "Staff handbook" to size(File(content, "handbook.pdf"))), rows())

        swipe(row(0))
        run.waitUntil { rows().map { it.first } == listOf("Staff handbook") }
        assertFalse(File(content, "c-safety").exists())
        // Removing the files also puts the item back to the not-downloaded state.
        assertEquals(DownloadState.DEFAULT, course.downloadState)

        row(0).findViewById<View>(R.id.storage_item_delete_btn).performClick()
        run.waitUntil { list.childCount == 0 }
        assertFalse(File(content, "handbook.pdf").exists())
        assertEquals(DownloadState.DEFAULT, handbook.downloadState)
    }

    @Test
    fun rowsShowDownloadProgressAndATapOnADownloadedItemOpensItFromTheHome() {
        run.signInToTheCatalogue()
        run.download("c-safety")
        run.login.openManageStorage()
        openStorage()
        // The handbook is not stored; a progress report alone gives it a row, second in the list,
        // with its bar showing.
        run.app.downloadManager.sendProgress(run.app.catalogueService.getItem("f-handbook")!!, DownloadState.DOWNLOADING, 40)
        run.waitUntil { list.childCount == 2 }
        val progress = row(1).findViewById<ProgressBar>(R.id.storage_item_progress)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)

        row(1).performClick()
        // A row still downloading opens nothing.
        assertNull(shadowOf(run.app).nextStartedActivity)
        row(0).performClick()
        val toHome = shadowOf(run.app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)
        // The storage screen hands the item to the home, which on receiving this intent starts the
        // player offline with the item's id.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(run.home, toHome)
        val player = shadowOf(run.app).nextStartedActivity
        assertEquals(TincanContentActivity::class.java.name, player.component!!.className)
        assertEquals("c-safety", player.getStringExtra("ITEMID"))
        assertEquals("offline", player.getStringExtra("LAUNCH_MODE"))
    }

    @Test
    fun storageUsedCountsDownloadsBeyondTwoGiB() {
        run.signInToTheCatalogue()
        // 3L shl 30 is 3 × 2^30 = 3,221,225,472 bytes, more than an Int holds; setLength gives the
        // file that length without the test writing any bytes.
        RandomAccessFile(File(run.app.filesDir, "content/long.mp4").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(3L shl 30) }
        run.login.openManageStorage()
        assertEquals("Storage used: 3.0 GiB", openStorage().storageUsed.text.toString())
    }
}
