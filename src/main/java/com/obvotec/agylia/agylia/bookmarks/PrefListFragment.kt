/*
 * Shows the catalogue items saved under one named preference as a clickable list. onCreateView
 * takes the preferences controller from the hosting HomeActivity and stores it in PrefsStore.
 * onViewCreated then reads the preference name, loads that preference's entries, drops deleted
 * ones and fetches the matching catalogue items from Realm. A click goes through ItemClickHandler
 * to the home activity, and the back button triggers the activity's back handling. onCreateView
 * must run first, because onViewCreated reads the controller back from PrefsStore.
 */
package com.obvotec.agylia.agylia.bookmarks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import app.download.ItemClickListener
import prefs.PrefListAdapter
import prefs.PrefsStore

class PrefListFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    //Return the actual view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The host must be a HomeActivity or the cast throws; a null controller then fails at the
        // !! below.
        val controller = (activity as HomeActivity).getPreferencesController()
        PrefsStore.setPreferencesController(controller!!)
        return inflater.inflate(LayoutIds.fragmentPrefList, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    //Fill the view with the items of the selected preference
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, setPrefName is not called, so whatever name PrefsStore already holds
        // is used and the title is not set.
        if (arguments != null) {
            PrefsStore.setPrefName(arguments!!.get("pref").toString())
            val prefCategory: TextView = view.findViewById(ResourceIds.prefCategoryTitle)
            // Only the first character is changed, e.g. "favourites" becomes "Favourites".
            prefCategory.text = PrefsStore.getPrefName().replaceFirstChar { it.titlecase() }
        }

        val preferencesController = PrefsStore.getPreferencesController()
                ?: throw UninitializedPropertyAccessException("lateinit property preferencesController has not been initialized")


        val prefList = preferencesController.getFromLocalPrefs(PrefsStore.getPrefName())
        val prefListFiltered = ArrayList<String?>()

        // Only ids of entries not flagged deleted are kept; a null list throws here.
        for (i in 0 until prefList!!.size) {
            if (!prefList[i].isDeleted)
                prefListFiltered.add(prefList[i].item)
        }

        val realmStore = (activity as BaseActivity).getRealmStore()

        // Catalogue items whose id is among the saved preferences
        val resultItems = ArrayList<CatalogueItem>()
        // Only ids that match a CatalogueItem produce rows, and the results are ordered by the
        // "type" field, not by preference order.
        resultItems.addAll(realmStore!!.getRealm().where(CatalogueItem::class.java)
                .`in`("id", prefListFiltered.toTypedArray())
                .findAll()
                .sort("type"))


        // The handler and adapter share the same list, so a position reported by the adapter
        // indexes the same item here.
        val clickHandler = ItemClickHandler(resultItems, this)
        val adapter = PrefListAdapter(context!!, resultItems, this, clickHandler)
        val goBackButton: TextView = view.findViewById(ResourceIds.backButton)
        goBackButton.setOnClickListener { v -> goBack(this, v) }

        val recyclerView: RecyclerView = view.findViewById(ResourceIds.prefRecyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        recyclerView.setHasFixedSize(true)

        //Set the adapter
        recyclerView.setAdapter(adapter)

        //Draw divider between items
        val dividerItemDecoration = DividerItemDecoration(context!!, LinearLayout.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

    }

    private fun goBack(fragment: PrefListFragment, view: View) {
        fragment.activity?.onBackPressed()
    }


    /**
     * Maps a clicked row position back to its catalogue item and asks the home activity's
     * controller to open it.
     */
    internal class ItemClickHandler(val items: ArrayList<CatalogueItem>, val fragment: PrefListFragment) : ItemClickListener {
        override fun onItemClick(view: View, position: Int) {

            val clickedCatalogueItem = items[position]

            (fragment.activity as HomeActivity).homeActivityController.openCatalogueItem(clickedCatalogueItem, true)

        }
    }

}
