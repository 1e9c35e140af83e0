/*
 * Drives the home screen, a pull-to-refresh list of rows whose view model is shared with the
 * hosting HomeActivity. onCreate starts loading rows, and onViewCreated checks for a theme, builds
 * the adapter with the sign-in state and the theme's primary colour, observes the rows and starts
 * a catalogue refresh. When the refresh completes, reload asks the view model for fresh rows,
 * stops the spinner, redraws the adapter and refreshes the user profile. onResume loads again only
 * when the activity's reload flag is set, then clears that flag.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.catalogue.CatalogueService
import app.download.ColorParser
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import home.HomeRowsAdapter
import home.HomeViewModel

class HomeViewFragment : Fragment() {

    /**
     * Set in onCreate and cleared in onDestroy; reload does nothing while this is null.
     */
    private var viewModel: HomeViewModel? = null
    private var adapter: HomeRowsAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var signedIn = false
    /**
     * Assigned in onViewCreated; a reload that runs after onCreate but before onViewCreated would
     * throw an UninitializedPropertyAccessException here.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var homeRowsObserver: Observer<MutableList<HomeItemRow>>


    /**
     * This list is handed to the adapter at construction and never written here; new rows reach
     * the adapter through updateRows instead.
     */
    private val homeRows = mutableListOf<HomeItemRow?>()


    fun reload() {

        viewModel?.let { model ->
            // Data needs to be reloaded
            val modelViewModel = ViewModelProviders.of(getActivity()!!).get(HomeViewModel::class.java)
            viewModel = modelViewModel
            modelViewModel.loadHomeRows()

            // The spinner is stopped as soon as the load is requested, not when the new rows
            // arrive.
            swipeRefreshLayout.isRefreshing = false

            // The host must be a HomeActivity, or this cast throws.
            val activity = getActivity() as HomeActivity
            val homeController = activity.homeActivityController

            notifyAdapterChanged()
            homeController.refreshUserProfile(null, Unit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity lets other fragments of the same activity share this model;
        // getActivity()!! requires the fragment to be attached.
        val modelViewModel = ViewModelProviders.of(getActivity()!!).get(HomeViewModel::class.java)
        viewModel = modelViewModel
        modelViewModel.loadHomeRows()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.fragment_home_view, container, false)
    }

    /**
     * Drops the references to the model, adapter and list; the rows observer is bound to the view
     * lifecycle and is removed separately.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel = null
        recyclerView?.adapter = null
        adapter = null
        recyclerView = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared after loading so that the next resume does not reload again.
        if ((getActivity() as HomeActivity).isReloadNeeded()) {
            // Data needs to be reloaded
            val modelViewModel = ViewModelProviders.of(getActivity()!!).get(HomeViewModel::class.java)
            viewModel = modelViewModel
            modelViewModel.loadHomeRows()
            (getActivity() as HomeActivity).setReloadNeeded(false)
        }
    }


    companion object {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val application: Application = getActivity()?.getApplication()!!

        val theme = (application as AgyliaApplication).loadTheme()

        // With no theme, the fragment opens the startup screen and returns before any list,
        // adapter or observer is set up.
        if (theme == null) {
            val intent = Intent(getActivity(), StartupActivity::class.java)
            startActivity(intent)
            return
        }


        // The theme's primary colour must be non-null, or this line throws.
        val primaryColor = ColorParser.INSTANCE.parseColor(theme.primaryColor!!)

        // Read once per view creation; the adapter and onAccountAction both use this snapshot
        // until the view is created again.
        signedIn = (requireActivity().application as AgyliaApplication).userProfileService.isSignedIn()

        // Initialize RecyclerView
        recyclerView = requireView().findViewById<RecyclerView>(ResourceIds.home_recycler_view)
        val layoutManager = LinearLayoutManager(getContext())
        recyclerView!!.layoutManager = layoutManager

        swipeRefreshLayout = requireView().findViewById(ResourceIds.swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        // Initialize adapter and add it to the RecyclerView
        adapter = HomeRowsAdapter(homeRows, requireContext(), this, signedIn, primaryColor)
        recyclerView!!.adapter = adapter

        // Observe LiveData from ViewModel and update adapter data
        homeRowsObserver = Observer<MutableList<HomeItemRow>> { newRows ->
            adapter!!.updateRows(newRows)
        }
        // The observer is tied to the view lifecycle, so it stops receiving updates at
        // onDestroyView, even though the model lives on with the activity.
        viewModel!!.getHomeRows().observe(viewLifecycleOwner, homeRowsObserver)
        // Every time the view is created, the catalogue is refreshed, which in turn leads to
        // reload.
        refreshData()
    }

    /**
     * Redraws every row; the adapter must already exist, which requires onViewCreated to have run
     * past the theme check.
     */
    fun notifyAdapterChanged() {
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Uses the sign-in snapshot: signed-out users are sent to login, signed-in users to their
     * account.
     */
    fun onAccountAction() {
        if (!signedIn) {
            val activity = getActivity() as HomeActivity
            val accountController = activity.loginController
            accountController.showLogin()
        } else {
            val activity = getActivity() as HomeActivity
            val accountController = activity.loginController
            accountController.openAccount()
        }
    }

    fun refreshData() {
        val application: Application = getActivity()!!.getApplication()
        (application as AgyliaApplication).catalogueService.refresh(object :
            CatalogueService.RefreshCallback {
            // Reloads whether or not the refresh succeeded, so the spinner is always stopped.
            override fun onComplete(wasSuccessful: Boolean) {
                reload()
            }
        })
    }
}
