package com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import seeall.SeeAllAdapter
import home.HomeViewModel
import java.util.Collections

/**
 * Lists catalogue entries chosen by the searchType and searchTerm fragment arguments, and opens a
 * tapped entry through the host HomeActivity.
 */
class SeeAllFragment : Fragment() {
    /** The `searchTerm` identifies the records to be displayed. */
    private var searchTerm: String? = null
    /** The `searchType` describes the meaning of `searchTerm`. */
    private var searchType = 0
    private var searchSet: Array<String>? = null
    interface SeeAllCallback {
    }
    private var callback: SeeAllCallback? = null
    private var model: HomeViewModel? = null
    /**
     * Orders entries by modified time, oldest first, before any reversal in sortEntries.
     */
    private val modifiedComparator = Comparator { lhs: HomeItemEntry, rhs: HomeItemEntry ->
        lhs.modified.time.compareTo(rhs.modified.time)
    }
    /**
     * Orders entries by priority, lowest first, before any reversal in sortEntries.
     */
    private val priorityComparator = Comparator { lhs: HomeItemEntry, rhs: HomeItemEntry ->
        lhs.priority.compareTo(rhs.priority)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, searchTerm stays null and searchType stays 0, which equals
        // TYPE_DISPLAY.
        arguments?.let {
            searchTerm = requireArguments().getString(QUERY_KEY)
            searchType = requireArguments().getInt(SEARCH_TYPE_KEY)
            searchSet = requireArguments().getStringArray(SEARCH_SET_KEY)
        }
        // Scoped to the activity, so this fragment shares one HomeViewModel with the other
        // fragments of HomeActivity.
        model = ViewModelProviders.of(requireActivity()).get(HomeViewModel::class.java)

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.fragment_see_all, container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onDetach() {
        super.onDetach()
        callback = null
    }
    override fun onStart() {
        super.onStart()
        (activity as HomeActivity?)!!.setNavConFlag(true)
        (activity as HomeActivity?)!!.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)

    }
    override fun onStop() {
        super.onStop()
        (activity as HomeActivity?)!!.setNavConFlag(false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val itemListView: RecyclerView = view.findViewById(ResourceIds.item_list)
        val itemListTitle: TranslatedTextView = view.findViewById(ResourceIds.item_list_title)
        val realm = (activity as BaseActivity?)!!.getRealmStore()
        var titleText: String?
        titleText = searchTerm
        val displayItems = ArrayList<HomeItemEntry>()
        if (searchType == TYPE_ROW){
            // For TYPE_ROW the searchTerm must be a decimal index into the home rows; a
            // non-numeric term throws NumberFormatException.
            var row = model!!.getHomeRows().value!![Integer.valueOf(searchTerm!!)]
            titleText = row.title
            // the screen sorts its own copy, so the row keeps its order for the next visit
            displayItems.addAll(row.entries)
            if(!row.getSortOptions().isEmpty()){
                // Each sort option re-sorts the same cells in turn, so the last option decides the
                // final order.
                for(i in 0..(row.getSortOptions().size-1)){
                    var sortBy = row.getSortOptions().get(i)?.getSortBy()
                    val order = row.getSortOptions().get(i)?.getOrder()
                    for(i in 0..(row.entries.size-1)){
                        Log.v("SORT", row.entries.get(i).title)
                    }
                    // The option's order "true" reverses the sort, so newest (or highest priority)
                    // entries come first.
                    sortEntries(displayItems,sortBy, order ?: "")
                }
            }
        } else if (searchType == TYPE_CATEGORY) {
            // For TYPE_CATEGORY the searchTerm is matched against the category name field.
            val categories = realm!!.realm.where(Category::class.java).equalTo("name", searchTerm).findAll()
            val catalogueItems: List<CatalogueItem>
            val tempCatalogueItems = realm.realm.where(CatalogueItem::class.java).findAll().sort("name")
            catalogueItems = tempCatalogueItems.sortedWith(compareBy<CatalogueItem> { it.getDisplayOrder() })
            val filteredKeys = ArrayList<Any>()
            val filteredItems = ArrayList<Any>()
            filteredKeys.addAll(categories)
            filteredItems.addAll(catalogueItems.toList())
            // An item in several matching categories is added once per category, so duplicates are
            // possible.
            for (i in 0..(filteredKeys.size - 1)) {
                for (j in filteredItems as ArrayList<CatalogueItem>) {
                    if (j.getCategoryIds().contains((filteredKeys.get(i) as Category).id)) {
                        displayItems.add(j.toHomeItemEntry())
                    }
                }
            }
        } else if (searchType == TYPE_DISPLAY) {
            // For TYPE_DISPLAY the searchTerm is a type from the search screen's Types list, matched
            // against the type field, and the results are taken in name order.
            for (j in realm!!.realm.where(CatalogueItem::class.java).equalTo("type", searchTerm).findAll().sort("name")) {
                    displayItems.add(j.toHomeItemEntry())
            }
        }
        // For TYPE_ROW the tile's display title replaces the raw index as the title.
        itemListTitle.setText(titleText)
        itemListTitle.translateText()
        itemListView.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
        itemListView.setAdapter(SeeAllAdapter(this, displayItems))
        itemListView.addItemDecoration(
            DividerItemDecoration(
                requireContext(), RecyclerView.VERTICAL
            )
        )
    }

    /**
     * Sorts displayCells in place; an unknown sortBy leaves the order as it is, and a null
     * sortBy throws.
     */
    fun sortEntries(displayCells: ArrayList<HomeItemEntry>, sortBy: String?, order: String) {
        when(sortBy!!){
            "modified" -> Collections.sort(displayCells, modifiedComparator)
            "priority" -> Collections.sort(displayCells, priorityComparator)
        }
        // Reversal runs only for the exact string "true"; any other order keeps the ascending
        // order.
        when(order){
            "true" -> displayCells.reverse()
        }
    }

    fun openItem(entry: HomeItemEntry) {
        (activity as HomeActivity?)!!.setNavConFlag(false)
        (activity as HomeActivity?)!!.homeActivityController.handleActionUri(entry.action)
    }

    companion object {
        val TYPE_DISPLAY = 0
        val TYPE_CATEGORY = 1;

        val TYPE_ROW = 2
        /**
         * Callers use these getters to build the arguments read in onCreate, so the keys stay
         * private.
         */
        fun getSearchTypeKey(): String = SEARCH_TYPE_KEY
        fun getQueryKey(): String = QUERY_KEY
        fun getSearchSetKey(): String = SEARCH_SET_KEY
        /** To pass search type as a fragment argument. */
        private val SEARCH_TYPE_KEY = "searchType"
        /** To pass the search term as a fragment argument. */
        private val QUERY_KEY = "query"
        /** To pass search set as a fragment argument. */
        private val SEARCH_SET_KEY = "searchSet"
    }
}
