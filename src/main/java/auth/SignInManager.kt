package auth

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import io.realm.RealmChangeListener
import io.realm.RealmResults

/**
 * Tells a screen that shows the signed-in user's content whether a user is signed in, and runs its
 * work once the user's catalogue has been stored.
 */
class SignInManager(private val application: AgyliaApplication) {

    interface SignInListener {
        fun onSignInResult(signedIn: Boolean)
    }

    interface ReadyCallback {
        fun onReady()
    }

    /**
     * The listener hears the sign-in state at once. Signing in or out reloads the home screen, whose
     * screens then add their listeners again.
     */
    fun addSignInListener(listener: SignInListener) {
        // The listener is not kept; it hears only the current state, once.
        listener.onSignInResult(application.userProfileService.isSignedIn())
    }

    /** Runs the callback now if the catalogue is stored, else as soon as it is. */
    fun runWhenReady(callback: ReadyCallback) {
        val items = application.realmDB.getRealm().where(CatalogueItem::class.java).findAll()
        if (items.isNotEmpty()) {
            callback.onReady()
            return
        }
        // Realm delivers change listeners only on a thread with a looper, so this must be called
        // on one.
        items.addChangeListener(object : RealmChangeListener<RealmResults<CatalogueItem>> {
            override fun onChange(results: RealmResults<CatalogueItem>) {
                if (results.isNotEmpty()) {
                    // Removing all listeners is limited to this query's results, so only this
                    // listener goes.
                    results.removeAllChangeListeners()
                    callback.onReady()
                }
            }
        })
    }
}
