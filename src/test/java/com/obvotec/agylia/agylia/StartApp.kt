package com.obvotec.agylia.agylia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README): the launcher under Robolectric with the server stand-in, up to the home
 * screen, whose texts it prints and whose picture it saves to target/screen.png. Not a test: its
 * name is outside the suite's pattern, it runs only when named, `mvn -q -o test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val run = AppRun()

    @Test
    fun start() {
        val screen = run.home.window.decorView
        // the pictures Picasso loads from the server stand-in, then faded in
        val pictures = run.views(screen).filterIsInstance<ImageView>().filter { it.id == R.id.card_image || it.id == R.id.entry_image }
        // Pictures that don't load within 5 seconds don't stop the start: runCatching drops the
        // timeout and the screen is drawn as it is.
        runCatching { run.waitUntil(5_000) { pictures.all { it.drawable?.javaClass?.simpleName == "PicassoDrawable" } } }
        // One more second on the main looper lets the fade-in end before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // At xhdpi, 2 pixels per dp, the configured 411 by 891 dp screen gives an 822 by 1782
        // pixel picture.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The home screen shows:")
        run.texts().forEach { println("    $it") }
        println("Its picture: target/screen.png")
    }
}
