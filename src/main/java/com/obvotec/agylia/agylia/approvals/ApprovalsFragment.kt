/*
 * Shows the user's approvals in a list with two sections, Pending and Resolved, and lets the user
 * search them by title. When the view is created, the fragment either fetches approvals through
 * ApiClient or reuses the ones already held in the approvals field from an earlier view. In both
 * cases it splits them by status, builds a SectionAdapter and only then calls initViews, which
 * attaches whatever adapter is current at that moment. An empty, unsuccessful or failed fetch
 * hides the loading view and shows the empty state instead. Typing three or more characters
 * schedules a delayed title search that can swap the main list for the search list.
 */
package com.obvotec.agylia.agylia.approvals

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
import app.approvals.Approval
import app.approvals.SearchAdapter
import app.approvals.SectionAdapter
import app.approvals.SectionHeader
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import requests.ApprovalsRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class ApprovalsFragment : Fragment() {


    var adapter : SectionAdapter? = null
    var searchAdapter : SearchAdapter? = null

    var mainList: RecyclerView? = null
    var searchList: RecyclerView? = null
    /**
     * Cache of every fetched approval. Because it is a field, it outlives the view, so a later
     * onViewCreated skips the network call whenever it is non-empty.
     */
    var approvals = mutableListOf<Approval>()
    /**
     * Section headers handed to SectionAdapter. Index 0 is forced expanded each time the view is
     * created.
     */
    val statusTabs = arrayOf(SectionHeader("Pending"),SectionHeader("Resolved"))
    private val searchTabs = arrayOf(SectionHeader("Search"))
    var pendingApprovals = arrayListOf<Approval>()
    var resolvedApprovals = arrayListOf<Approval>()
    /**
     * Refilled in place by performSearch, so it stays the same list object that initViews passed
     * to SearchAdapter.
     */
    var searchResults = arrayListOf<Approval>()


    /**
     * Hides the search list, title and search view and reveals the empty-state view. It leaves
     * mainList untouched, so mainList can still be null afterwards.
     */
    private fun showEmptyState(view: View){
        //Show empty state image
        searchList = view.findViewById(ResourceIds.searchList)
        searchList!!.visibility = View.GONE
        view.findViewById<TextView>(ResourceIds.titleText).visibility = View.GONE
        view.findViewById<View>(ResourceIds.searchView).visibility = View.GONE
        view.findViewById<View>(ResourceIds.emptyState).visibility = View.VISIBLE
    }

    /**
     * Must run after adapter has been assigned, because mainList takes whatever adapter holds at
     * the moment of the call. It also builds a fresh SearchAdapter over searchResults.
     */
    private fun initViews(view: View){

        //Main Views

        mainList = view.findViewById(ResourceIds.approvalsList)

        val mlm  = LinearLayoutManager(activity)
        mainList!!.layoutManager = mlm
        mainList!!.adapter = adapter
        mainList!!.setHasFixedSize(false)

        val hActivity = activity as HomeActivity
        searchAdapter = SearchAdapter(hActivity, searchTabs,searchResults)


        searchList = view.findViewById(ResourceIds.searchList)
        val slm  = LinearLayoutManager(activity)
        searchList!!.layoutManager  =slm
        searchList!!.adapter = searchAdapter
        searchList!!.setHasFixedSize(false)
        // The search list starts hidden and is shown only when a search finds matches.
        searchList!!.visibility = View.GONE


    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.fragmentApprovals, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val hActivity = activity as HomeActivity
        val appInstance = hActivity.getAgyliaApplication()
        val client = ApiClient(appInstance)
        val userProfile = (activity as HomeActivity).getAgyliaApplication().userProfile!!
        val userID = userProfile.ref
        // The request always uses this fixed domain together with the user's ref taken from the
        // application's user profile.
        val domain = "learning.portal.example"

        val approvalRequest = ApprovalsRequest(userID = userID,domain = domain)

        view.findViewById<View>(ResourceIds.backButton).setOnClickListener { onBackClicked(view) }

        // Pending starts expanded whichever branch below runs.
        statusTabs[0].isExpanded = true


        // An empty cache means this is the first load, or that every earlier load returned
        // nothing, so the approvals are fetched.
        if (approvals.isEmpty()){

            client.fetchApprovals(approvalRequest,object : Callback<ArrayList<Approval>> {
                           override fun onResponse(
                               call: Call<ArrayList<Approval>>,
                               response: Response<ArrayList<Approval>>
                           ) {
                               // The response can arrive after the fragment has left its activity.
                               // In that case nothing is touched.
                               activity ?: return
                               if (response.isSuccessful){
                                    val progress = view.findViewById<View>(ResourceIds.loadingView)
                                    progress.visibility = View.GONE
                                   // Cleared before reading the body, so an empty response leaves
                                   // the cache empty and the next view fetches again.
                                   approvals.clear()

                                   val data = response.body()!!
                                   if (data.size > 0 ){
                                       approvals.addAll(data)

                                       val pendingTemp = arrayListOf<Approval>()
                                       val resolvedTemp = arrayListOf<Approval>()

                                       // Only an exact, case-sensitive "Pending" status goes to
                                       // pending. Every other status lands in resolved. For
                                       // example, statuses [Pending A, Approved B, Pending C] give
                                       // pending [A, C] and resolved [B].
                                       for (approval in approvals){
                                           if (approval.status.equals("Pending")){
                                                pendingTemp.add(approval)
                                           }else{
                                               resolvedTemp.add(approval)
                                           }
                                       }

                                       pendingApprovals = pendingTemp
                                       // Reversing each group flips the server order. In the
                                       // example above, pending becomes [C, A]; resolved stays
                                       // [B].
                                       pendingApprovals.reverse()
                                       resolvedApprovals = resolvedTemp
                                       resolvedApprovals.reverse()


                                       val hActivity = activity as HomeActivity
                                       adapter = SectionAdapter(hActivity, statusTabs,pendingApprovals,resolvedApprovals)

                                       // Called last so that the adapter just built is the one
                                       // attached to mainList.
                                       initViews(view)
                                   }else{

                                       view.findViewById<View>(ResourceIds.loadingView).visibility = View.GONE
                                       showEmptyState(view)


                                   }

                               }else{
                                   view.findViewById<View>(ResourceIds.loadingView).visibility = View.GONE
                                   showEmptyState(view)
                               }
                           }

                           // A failed request shows the same empty state as a failed response.
                           override fun onFailure(call: Call<ArrayList<Approval>>, t: Throwable) {
                               t.toString()
                               view.findViewById<View>(ResourceIds.loadingView).visibility = View.GONE
                               showEmptyState(view)
                           }
                       })


       }else{

            // Rebuilds both groups from the cache with the same split and reversal as the fetch
            // path, with no network call.
            pendingApprovals.clear()
            resolvedApprovals.clear()

            val pendingTemp = arrayListOf<Approval>()
            val resolvedTemp = arrayListOf<Approval>()

            for (approval in approvals){
                if (approval.status.equals("Pending")){
                    pendingTemp.add(approval)
                }else{
                    resolvedTemp.add(approval)
                }
            }

            pendingApprovals = pendingTemp
            pendingApprovals.reverse()
            resolvedApprovals = resolvedTemp
            resolvedApprovals.reverse()


            view.findViewById<View>(ResourceIds.loadingView).visibility = View.GONE

            val hActivity = activity as HomeActivity
            adapter = SectionAdapter(hActivity, statusTabs,pendingApprovals,resolvedApprovals)
            statusTabs[0].isExpanded = true
            // The section expansion is reset to Pending open and Resolved closed for the recreated
            // view.
            statusTabs[1].isExpanded = false

            initViews(view)
       }

        val searchView = view.findViewById<SearchView>(ResourceIds.searchView)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {

                // Returning false leaves submit handling to the SearchView, since results already
                // follow each text change.
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                Log.i("onQueryTextChange", s)

                // Requires at least three characters. "ab" restores the main list, while "abc"
                // schedules a search. Each change posts its own delayed search and none is
                // cancelled, so typing "abcd" quickly runs a search for "abc" and then one for
                // "abcd".
                if (s.isNotEmpty() && s.length > 2) {
                       val handler = Handler(Looper.getMainLooper())
                       handler.postDelayed( {
                           performSearch(s)
                       }, 500)
                }else{
                    // Both lists are null until initViews has run, for example while loading or in
                    // the empty state. In that case clearing the query changes nothing.
                    if (searchList != null && mainList != null  ){


                    // The search list is made INVISIBLE rather than GONE, while the main list is
                    // shown again.
                    searchList!!.visibility = View.INVISIBLE
                    mainList!!.visibility = View.VISIBLE
                    }


                }
                return true
            }

            private fun performSearch(s: String) {
                // With no cached approvals there is nothing to search, and searchResults keeps its
                // previous contents.
                if (approvals.isNotEmpty()) {

                    searchResults.clear()
                    for (approval in approvals) {

                        // Both the title and the query are lowercased with Locale.ROOT, so
                        // matching ignores case no matter what the device locale is. For example,
                        // "Trip" matches the query "tri".
                        if (approval.title!!.lowercase(Locale.ROOT)
                                .contains(s.lowercase(Locale.ROOT))
                        ) {
                            searchResults.add(approval)
                        }
                    }

                    // When nothing matches, visibility is left unchanged, so the previous view
                    // stays on screen (a search list on show is emptied).
                    if (searchResults.size > 0) {

                        mainList!!.visibility = View.GONE
                        searchList!!.visibility = View.VISIBLE

                    }
                    // The adapter is notified even when no title matched, which empties a search
                    // list that is already on screen.
                    searchAdapter!!.notifyDataSetChanged()

                }
            }
        })


    }


    /**
     * Sends the back action to the hosting activity.
     */
    private fun onBackClicked(view: View) {
        activity!!.onBackPressed()
    }
}
