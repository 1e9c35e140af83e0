/*
 * Robolectric tests of media playback: the video and audio landing screens, the position kept
 * between visits, and FullScreenVideoActivity, both opened from the catalogue while offline and
 * built directly from an Intent. Playback is checked through the player held by the PlayerView
 * with id playerView: its current media item's URI path, its position and its state. The last test
 * skips sign-in; it fetches the video file itself and starts the activity with ITEM, PATH and TIME
 * extras.
 */
package com.obvotec.agylia.agylia.content

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.content.Intent
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.AudioLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.VideoLandingFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule val run = AppRun()

    /**
     * The view is looked up on every call, so each call reads the current screen's player; the
     * non-null assertion throws while no player is attached.
     */
    private fun player() = run.find<PlayerView>(R.id.playerView).player!!

    /** J28: a video and an audio item play from the content service's launch URL. */
    @Test
    fun videoAndAudioPlayTheLaunchUrl() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("f-drill"), true)
        // The wait needs a media item set, not only the screen, because its URI is read right
        // after.
        run.waitUntil { run.shown() is VideoLandingFragment && player().currentMediaItem != null }
        // Only the path is compared, so the test server's host and port stay out of the check.
        assertEquals("/content/f-drill/drill.mp4", player().currentMediaItem!!.localConfiguration!!.uri.path)
        run.home.onBackPressedDispatcher.onBackPressed()
        run.waitUntil { run.shown() is TileFragment }
        run.controller.openByType(run.item("f-briefing"), true)
        run.waitUntil { run.shown() is AudioLandingFragment && player().currentMediaItem != null }
        // The audio item is checked the same way, after going back to the tile screen.
        assertEquals("/content/f-briefing/briefing.wav", player().currentMediaItem!!.localConfiguration!!.uri.path)
    }

    /** J28: where the learner left a video is kept when the screen goes, and the next visit starts there. */
    @Test
    fun videoPositionIsKeptForTheNextVisit() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("f-drill"), true)
        run.waitUntil { run.shown() is VideoLandingFragment && player().currentMediaItem != null }
        // The position is set on the player directly, in milliseconds; leaving the screen has to
        // store it.
        player().seekTo(700)
        run.home.onBackPressedDispatcher.onBackPressed()
        run.waitUntil { run.shown() is TileFragment }
        run.controller.openByType(run.item("f-drill"), true)
        run.waitUntil { run.shown() is VideoLandingFragment }
        // startPosition on the new fragment shows that the stored 700 ms was read back on the next
        // visit.
        assertEquals(700L, (run.shown() as VideoLandingFragment).startPosition)
    }

    /** J28: offline, a downloaded Vimeo video plays full screen, and played to its end marks the item completed. */
    @Test
    fun offlineVimeoVideoPlayedToItsEndIsCompleted() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("l-vimeo-welcome"), true)
        run.waitUntil { run.shown() is FileLandingFragment }
        val download = run.find<ImageView>(R.id.download_button)
        download.performClick()
        run.waitUntil { shadowOf(download.background).createdFromResId == R.drawable.ic_download_done }
        run.home.onBackPressedDispatcher.onBackPressed()

        val connectivity = run.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the app sees no connection, so the item can only play from
        // the copy downloaded above.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        run.controller.openCatalogueItem(run.item("l-vimeo-welcome"), true)
        // Offline, opening the downloaded item starts FullScreenVideoActivity for a result; the
        // intent is read from the home activity's shadow.
        val intent = shadowOf(run.home).nextStartedActivityForResult.intent
        assertEquals(FullScreenVideoActivity::class.java.name, intent.component!!.className)
        // Robolectric does not run the started activity, so the test builds it from the same
        // intent.
        Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).setup()
        // Each check advances the main looper by 100 ms so playback moves on; the wait allows up
        // to 20 s for the video to end and the item to become Completed.
        run.waitUntil(20_000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            run.item("l-vimeo-welcome").status == "Completed"
        }
    }

    /** J28: the full-screen video starts at the time it is given, and left and come back to, plays on from where it was. */
    @Test
    fun fullScreenVideoStartsAtItsTimeAndPlaysOnWhereItWasLeft() {
        // The rendition is fetched from the test server and written under filesDir, so the
        // activity plays a local file from PATH.
        val video = File(run.app.filesDir, "sd.mp4").apply { writeBytes(URL("${run.server!!.baseUrl()}/vimeo-files/1001/sd.mp4").readBytes()) }
        val intent = Intent(run.app, FullScreenVideoActivity::class.java).putExtra("ITEM", "l-vimeo-welcome").putExtra("PATH", video.path).putExtra("TIME", 500)
        val screen = Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).setup()
        val view = screen.get().findViewById<PlayerView>(R.id.playerView)
        // The position is read right after setup, so TIME's 500 must already be applied by the
        // time the activity is resumed.
        assertEquals(500L, view.player!!.currentPosition)
        view.player!!.seekTo(800)

        // After this cycle the player must neither be left idle nor go back to TIME's 500; it has
        // to keep the 800 set before.
        screen.pause().stop().restart().resume()
        assertNotEquals(Player.STATE_IDLE, view.player!!.playbackState)
        assertEquals(800L, view.player!!.currentPosition)
    }
}
