package com.obvotec.agylia.agylia

import com.squareup.picasso.Picasso
import keystore.AndroidKeyStoreProvider

/**
 * The app as the tests run it: the key store stand-in is installed before the real app starts,
 * and Picasso's process-wide instance from the previous test's app is let go (a real process
 * creates its app once).
 */
class TestAgyliaApplication : AgyliaApplication() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
