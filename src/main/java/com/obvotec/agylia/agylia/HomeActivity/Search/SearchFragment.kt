/*
 * Builds a search screen with three lists: free-text matches from a Realm store of catalogue
 * items, a list of item types and a list of category names. onStart collects the type and category
 * names and walks the configured home tiles so that buildHomeItemRow can gather catalogue ids into
 * selectedIds. It then wires up the SearchView listeners and the three RecyclerViews. A non-empty
 * query schedules a delayed Realm lookup, and showSearchResults replaces the name lists with the
 * hits; clearing the query, closing the view or losing focus restores the name lists. Adapters are
 * rebuilt rather than updated, and every SearchTextAdapter gets a fresh array snapshot of
 * selectedIds.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.search.CatalogueAdapter
import app.search.SearchTextAdapter
import app.search.SearchType
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeItemRow
import com.obvotec.agylia.agylia.R
import io.realm.Case
import io.realm.RealmResults

class SearchFragment : Fragment() {

    private var searchView: SearchView? = null;

    lateinit  var itemSearchList: RecyclerView;
    lateinit var typeListView: RecyclerView;
    lateinit var categorielistview: RecyclerView

    lateinit var typeAdaptor: SearchTextAdapter;
    lateinit var categorieAdaptor: SearchTextAdapter
    lateinit var itemListAdaptor: CatalogueAdapter
    /**
     * Filled only by buildHomeItemRow for "catalogue" tiles and never cleared, so ids build up
     * across onStart calls; the set drops duplicates. Adapters get a copied array, so ids added
     * later do not reach adapters that already exist.
     */
    val selectedIds: MutableSet<String> = mutableSetOf()

    /**
     * Sorted, then a heading is inserted at index 0, so the heading stays first whatever the sort
     * order.
     */
    var typeNames = ArrayList<String>();
    var categoryNames = ArrayList<String>();

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * All setup is done in onStart instead, so it runs again each time the fragment becomes
     * visible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onStart() {
        super.onStart()
        // Fresh lists keep repeated onStart calls from appending the same names twice.
        typeNames = ArrayList();
        categoryNames = ArrayList();
        //region Type Names
        val store = (activity as BaseActivity).getRealmStore()
        val app = (activity as BaseActivity).getAgyliaApplication();

        // loadConfig() must not return null. Each tile is matched to a config item with the same
        // title, and tiles with no match are skipped. The row that buildHomeItemRow returns is
        // discarded; only its additions to selectedIds are kept.
        val homeItems = app.loadConfig()!!.tiles
        if(homeItems != null){
            for(i in 0 until homeItems.size){
                val tileSet = homeItems[i]!!;
                for(j in 0 until tileSet.tiles.size){
                    val tile = tileSet.tiles[j]
                    app.loadConfig()!!.items!!.firstOrNull { it.title == tile!!.title }
                        ?.let { buildHomeItemRow(it) }
                }
            }
        }

        val realmQuery = store!!.realm.where(CatalogueItem::class.java)
        val results = ArrayList<CatalogueItem>()
        // distinct("type") yields one item per type value, and the contains check guards against
        // duplicates as well. Each type must be non-null. Example: types video, course, video give
        // ["Types", "course", "video"].
        results.addAll(realmQuery.distinct("type").findAll())
        for(item in results){
            val itemType = item.type;
            if(!typeNames.contains(itemType)){
                typeNames.add(itemType!!);
            }
        }
        typeNames.sort()
        typeNames.add(0,"Types")
        //endregion
        //region Category Names
        val productCategories: List<Category> = store.getCategories();
        for(category in productCategories){
            categoryNames.add(category.name!!)
        }
        categoryNames.sort();
        categoryNames.add(0,"Categories");
        //endregion
        searchView = requireView().findViewById(R.id.search_view)
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Nothing to do here
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Handle the text change
                Log.i("onQueryTextChange", newText)
                // Each keystroke posts its own runnable 100 ms later on the main thread, and none
                // is cancelled, so typing "ab" runs a query for "a" and then one for "ab", in that
                // order. With no hits the lists keep their previous contents.
                if (newText.isNotEmpty()) {
                    val mainLooper = Looper.getMainLooper()
                    val handler = Handler(mainLooper)
                    handler.postDelayed({
                        // The activity is read when the runnable runs, not when it is posted.
                        val realm = (activity as BaseActivity).getRealmStore()!!.realm
                        val query = realm.where(CatalogueItem::class.java)

                        // Case-insensitive substring match on the xAll field, capped at 40 items.
                        val results = query.contains("xAll", newText, Case.INSENSITIVE).limit(40L).findAll()
                        if (results.isNotEmpty()) {
                            showSearchResults(results, results.size)
                        }
                    }, 100)
                } else {

                    // An empty query clears the item list and brings back the type and category
                    // name lists.
                    itemListAdaptor = CatalogueAdapter(ArrayList(), context as BaseActivity, SearchType.TYPE);
                    itemSearchList.adapter = itemListAdaptor
                    itemListAdaptor.notifyDataSetChanged()
                    categorieAdaptor = SearchTextAdapter(categoryNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
                    typeAdaptor = SearchTextAdapter(typeNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.TYPE)


                    typeListView.adapter = typeAdaptor
                    categorielistview.adapter = categorieAdaptor
                }

                return true
            }
        })

        // Performs the same reset as an empty query. Returning false lets SearchView carry out its
        // default close handling.
        searchView!!.setOnCloseListener {
            itemListAdaptor = CatalogueAdapter(ArrayList(), requireContext(), SearchType.TYPE);
            itemSearchList.adapter = itemListAdaptor
            itemListAdaptor.notifyDataSetChanged()
            categorieAdaptor = SearchTextAdapter(categoryNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
            typeAdaptor = SearchTextAdapter(typeNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.TYPE)


            typeListView.adapter = typeAdaptor
            categorielistview.adapter = categorieAdaptor
            false
        }

        // Losing focus restores the name lists but leaves any item results in place.
        searchView!!.setOnFocusChangeListener{ view: View, hasFocus: Boolean ->
            if(!hasFocus){

                categorieAdaptor =  SearchTextAdapter(categoryNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
                typeAdaptor = SearchTextAdapter(typeNames, selectedIds.toTypedArray(), activity as BaseActivity, SearchType.TYPE)

                typeListView.adapter = typeAdaptor
                categorielistview.adapter = categorieAdaptor
            }
        }
        val layoutManager = LinearLayoutManager(context)
        val categoryLayoutManager = LinearLayoutManager(context)
        val typeLayoutManager = LinearLayoutManager(context)
        // These lateinit views are assigned after the listeners are registered. The listeners only
        // use them in response to later user input, when they are already set.
        itemSearchList = requireView().findViewById(R.id.item_search_list)
        typeListView = requireView().findViewById(R.id.type_search_list)
        categorielistview = requireView().findViewById(R.id.categorie_search_list)

        itemSearchList.isNestedScrollingEnabled = false;
        typeListView.isNestedScrollingEnabled = false;
        categorielistview.isNestedScrollingEnabled = false;

        itemSearchList.layoutManager = layoutManager
        categorielistview.layoutManager = categoryLayoutManager
        typeListView.layoutManager = typeLayoutManager


        // The first display shows the full name lists with no item results.
        typeAdaptor = SearchTextAdapter(typeNames, selectedIds.toTypedArray<String>(), activity as BaseActivity,SearchType.TYPE)
        categorieAdaptor = SearchTextAdapter(categoryNames, selectedIds.toTypedArray<String>(), activity as BaseActivity, SearchType.CATEGORY)
        typeListView.adapter = typeAdaptor
        categorielistview.adapter = categorieAdaptor
        typeAdaptor.notifyDataSetChanged()
        categorieAdaptor.notifyDataSetChanged()

        // Tapping anywhere on the view expands it into its editable state.
        searchView!!.setOnClickListener{
            searchView!!.onActionViewExpanded()
        }
        val cancelView = requireView().findViewById<TextView>(R.id.cancel)
    }

    /**
     * The row gets the tile's title and style. For "catalogue", the found items add their ids to
     * selectedIds instead of becoming row entries. For "dynamic", items from findItems("dynamic",
     * path) become entries. For "static", the configured entries (which must then be non-null) are
     * copied only for signed-in users. Any other source returns a row with no entries.
     */
    fun buildHomeItemRow(homeItem: HomeItem): HomeItemRow {
        val app = (activity as BaseActivity).getAgyliaApplication()
        val row = HomeItemRow()
        row.setTitle(homeItem.title)
        row.setStyle(homeItem.style)

        when (homeItem.source) {
            "catalogue" -> {
                // Load the items directly from the catalogue service
                for (item in app.catalogueService.findItems(homeItem.path, homeItem.filter)) {
                    selectedIds.add(item.id)
                }
            }
            "dynamic" ->
                for (item in app.catalogueService.findItems("dynamic",homeItem.path)) {
                    row.entries.add(item.toHomeItemEntry())
                }
            "static" -> {
                if(app.userProfileService.isSignedIn()){
                    for (item in homeItem.entries!!) {
                        row.entries.add(item)
                    }
                }

            }

        }

        return row
    }

    /**
     * Copies the Realm results into a plain list for the item adapter and empties both name lists,
     * so only the hits are visible.
     */
    private fun showSearchResults(results: RealmResults<CatalogueItem>, size: Int) {


        val items = ArrayList<CatalogueItem>();
        items.addAll(results);
        categorieAdaptor = SearchTextAdapter(ArrayList(), selectedIds.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
        typeAdaptor = SearchTextAdapter(ArrayList(), selectedIds.toTypedArray(), activity as BaseActivity, SearchType.TYPE)


        typeListView.adapter = typeAdaptor
        categorielistview.adapter = categorieAdaptor
        itemListAdaptor = CatalogueAdapter(items, context as BaseActivity, SearchType.TYPE);
        itemSearchList.adapter = itemListAdaptor



    }

    companion object
}
