package com.obvotec.agylia.agylia

import androidx.lifecycle.ViewModelProvider
import com.squareup.picasso.Picasso
import keystore.AndroidKeyStoreProvider

/**
 * The app as the tests run it: the key store stand-in is installed before the real app starts,
 * and the process-wide instances that hold the previous test's app (Picasso's, the view models'
 * factory) are let go (a real process creates its app once).
 */
class TestAgyliaApplication : AgyliaApplication() {
    override fun onCreate() {
        // This must come before super.onCreate so that the app's first key store use finds the
        // provider.
        AndroidKeyStoreProvider.install()
        // With Picasso's singleton cleared, the next Picasso.get() builds one for this app instead
        // of reusing the previous test's.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The same reset for the view model factory's process-wide instance.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}
