package app.catalogue

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sync.SyncHelper

/**
 * The user's catalogue: fetched from the "papi" service (as "AppUser" when signed out), stored in
 * the RealmStore and looked up there.
 */
class CatalogueService(private val app: AgyliaApplication) {

    interface RefreshCallback {
        fun onComplete(wasSuccessful: Boolean)
    }

    /** Told when the stored catalogue changed, as after an enrolment was refreshed. */
    interface Listener {
        fun onSelectedChanged(selected: Boolean)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Fetches the catalogue again and stores it; the callback hears whether that worked. */
    fun refresh(callback: RefreshCallback) {
        val users = app.userProfileService
        // When signed out, the request goes with an empty uid.
        val uid = if (users.isSignedIn()) users.getUserUID() else ""
        ApiClient(app).getCatalogue(uid, object : Callback<UserCatalogue> {
            override fun onResponse(call: Call<UserCatalogue>, response: Response<UserCatalogue>) {
                val catalogue = response.body()
                if (response.isSuccessful && catalogue != null) {
                    // The listener is told from saveCatalogue's completion, and only after a
                    // successful response with a body.
                    app.realmDB.saveCatalogue(catalogue) { listener?.onSelectedChanged(true) }
                }
                // This runs right after saveCatalogue is started, not after it completes. It
                // reports false for an HTTP error or a missing body.
                callback.onComplete(response.isSuccessful && catalogue != null)
            }

            override fun onFailure(call: Call<UserCatalogue>, t: Throwable) {
                // A network or parsing failure also reports false, and nothing is stored.
                callback.onComplete(false)
            }
        })
    }

    /** Loads the configuration again (the tiles and rows may have changed on the server). */
    fun synchronise(listener: SyncHelper.SyncListener) {
        SyncHelper(app).synchronise(listener)
    }

    fun getItem(id: String): CatalogueItem? = app.realmDB.findCatalogueItemById(id)

    /**
     * The stored items a home row names: for ("dynamic", categoryId) those of that category, else
     * those whose field named first holds the second value (as "displayType", "Featured").
     */
    fun findItems(field: String?, value: String?): Iterable<CatalogueItem> {
        val items = app.realmDB.realm.where(CatalogueItem::class.java)
        if (field == "dynamic") {
            // Category ids are matched in memory over every stored item. The result is a plain
            // list rather than live results.
            return items.findAll().filter { it.getCategoryIds().contains(value) }
        }
        // A null field names nothing to match, so the row is empty.
        if (field == null) return emptyList()
        return items.equalTo(field, value).findAll()
    }
}
