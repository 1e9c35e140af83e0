/*
 * Checks that home shows the tiles from the server, and that after the server is stopped and the
 * app is started again it still shows them, taken from the configuration stored on the device.
 */
package com.obvotec.agylia.agylia

import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val run = AppRun()

    @Test
    fun homeShowsTheServersTilesAndTheStoredConfigurationWhenTheServerIsDown() {
        val titles = listOf("Getting started", "Safety essentials")
        assertTrue(run.texts().containsAll(titles))
        assertEquals(10, RealmStore(run.app).applicationConfig.tiles!![0].tiles.size)

        // Without the server, the second start can only take its titles from what the first start
        // stored.
        run.stopServer()
        run.start()
        assertTrue(run.shown() is TileFragment)
        assertTrue(run.texts().containsAll(titles))
    }
}
