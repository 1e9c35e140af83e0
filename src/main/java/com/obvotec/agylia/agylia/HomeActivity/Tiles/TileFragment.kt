/*
 * Shows the home screen's tiles in a vertical list from a HomeViewModel scoped to the host
 * activity, reloads them on pull-to-refresh, and routes a tapped tile by the scheme of its action
 * URI. A refresh runs as a chain: requestSync starts a catalogue sync, SyncCallback refreshes the
 * catalogue on success, and PrefsSyncCallback then calls refreshTiles, which rebuilds the adapter
 * through showTiles. The isNavigating flag blocks further taps once a tap has started navigation,
 * and onResume clears it.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.net.Uri
import android.os.Bundle
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.catalogue.CatalogueService
import app.home2.TileAdapter
import app.login.LoginController
import home.HomeViewModel
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StyleResourceIds
import sync.SyncHelper

class TileFragment : Fragment()
{

    /**
     * Taken from the activity's ViewModelProvider, so every lookup in this fragment returns the
     * model held by the activity's store and shared with its other fragments.
     */
    lateinit var model: HomeViewModel
    lateinit var adapter: TileAdapter

    /**
     * Set by the tap branches that navigate or hand off an action. Cleared in onResume and by an
     * unrecognised command name.
     */
    private var isNavigating = false

    /**
     * Both swipe handlers do the same thing; showTiles picks one of them according to the
     * showEmptyTiles setting.
     */
    private fun onSwipeRefresh(fragment: TileFragment)
    {
        fragment.requestSync()
    }

    private fun onSwipeRefreshEmpty(fragment: TileFragment)
    {
        fragment.requestSync()
    }

    /**
     * On Create
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The model must be bound to an activity, so a fragment created without one fails here at
        // once.
        if(activity != null)
        {
            model = ViewModelProvider(activity!!).get(HomeViewModel::class.java)
            // The move transition animates shared elements arriving at this fragment.
            sharedElementEnterTransition =
                TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
        else
        {
            throw Exception ("Invalid activity")
        }
    }

    /**
     * On Create View
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val layout = layoutInflater.inflate(LayoutIds.fragmentTiles, container, false)
        // onTileClicked casts this to TransitionSet, so the resource must inflate to a set or tile
        // taps throw ClassCastException.
        exitTransition = TransitionInflater.from(context).inflateTransition(StyleResourceIds.STYLE_FIRST)
        return layout
    }

    /**
     * On Destroy View
     */
    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    /**
     * On Resume
     */
    override fun onResume()
    {
        super.onResume()
        isNavigating = false
        val activity = activity as HomeActivity
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // Without a home tab this screen redirects: to the focused course fragment when the
        // activity shows one, otherwise to the library tab.
        if(!activity.hasHomeTab())
        {
            activity.navController()?.navigate(if (activity.showsFocusedCourse()) R.id.focusedTinCanFragment else ResourceIds.libraryTab)
        }
        // The activity's flag is cleared after one reload, so the next resume does not refresh
        // again.
        if(activity.needsTileRefresh())
        {
            model = ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
            model.refresh()
            activity.setNeedsTileRefresh(false)
        }
    }

    /**
     * On View Created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set before showTiles attaches an adapter.
        requireView().findViewById<RecyclerView>(ResourceIds.tileRecyclerView).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val app = requireActivity().application as AgyliaApplication
        app.userProfileService.isSignedIn()
        // The non-null assertion throws if the model has no tile list yet.
        val items = model.getTiles()!!
        Log.d("ITEMS", items.size.toString())
        showTiles(items)
    }

    /**
     * Called once a sync-triggered catalogue refresh has completed. The tiles are redrawn only
     * while a view exists, and the spinner from a pull-to-refresh is stopped.
     */
    fun refreshTiles()
    {
        model = ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
        model.refresh()
        if (view != null) showTiles(model.getTiles())
        val swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing)
        {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Show Tiles
     */
    fun showTiles(tiles: List<HomeTile>)
    {
        val app = requireActivity().application as AgyliaApplication
        val config = app.loadConfig()
        // A missing config makes this comparison false, so all tiles are shown. With
        // showEmptyTiles false and tiles A, B and C, where B has no entries, only A and C are
        // listed.
        if(config?.showEmptyTiles == false)
        {
            // Keep only the tiles that have content
            val filteredTiles = tiles.toMutableList()
            // Keeps only the tiles that have entries in the shared model. An empty result still
            // installs an adapter, with no rows.
            filteredTiles.retainAll { tile ->
                model.getTileEntries(tile).isNotEmpty()
            }
            filteredTiles.toString()
            this.adapter = TileAdapter(
                filteredTiles,
                this,
                activity as BaseActivity
            )
            val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)
            // Each call replaces the previous refresh listener, so only one is active at a time.
            swipeRefreshLayout.setOnRefreshListener {
                onSwipeRefresh(this)
            }
        }
        else
        {
            this.adapter = TileAdapter(
                tiles,
                this,
                activity as BaseActivity
            )
            val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)
            swipeRefreshLayout.setOnRefreshListener {
                onSwipeRefreshEmpty(this)
            }
        }
        // Swapping the adapter redraws the whole list.
        requireView().findViewById<RecyclerView>(ResourceIds.tileRecyclerView).adapter = this.adapter
    }

    /**
     * Request Sync
     */
    fun requestSync()
    {
        val app = requireActivity().application as AgyliaApplication
        // The callback keeps the fragment so the chain can update its tiles and spinner when it
        // ends.
        app.catalogueService.synchronise(SyncCallback(app, this))
    }

    /**
     * On Tile Clicked
     */
    fun onTileClicked(position: Int, icon: ImageView?, titleView: TextView, areaView: TextView)
    {
        // Ignores taps while a previous tap's navigation is still pending.
        if(isNavigating)
            return
        val activity = context as HomeActivity
        // The position is looked up in getDisplayTiles(), so it relies on that list having the
        // same order as the rows the adapter shows.
        val tile = model.getDisplayTiles()[position]
        val actionUri = Uri.parse(tile.action)
        val loginController = LoginController(this.activity as BaseActivity)
        // An action with no scheme, or a scheme not listed, matches no branch and the tap does
        // nothing.
        when(actionUri.scheme)
        {
            "playlist"->
            {
                isNavigating = true
                (exitTransition as TransitionSet).excludeTarget(titleView, true)
                // Transition names carry the position, so a tap on row 2 shares "text-2", "area-2"
                // and, when there is an icon, "image-2". The destination must use the same names
                // to animate.
                val transition = FragmentNavigator.Extras.Builder()
                    .addSharedElement(titleView, "text-" + position)
                    .addSharedElement(areaView, "area-" + position)
                if(icon != null)
                {
                    transition.addSharedElement(icon, "image-" + position)
                }
                // tilePosition tells the playlist screen which tile was opened.
                Navigation.findNavController(requireView()).navigate(ResourceIds.playlistAction, bundleOf("tilePosition" to position), null, transition.build())
            }
            "playlistitem"->
            {
                if(actionUri.host.equals("static"))
                {
                    val playlist = actionUri.path!!.substring(1)
                    val ref = actionUri.getQueryParameter("name")
                    val list = model.findRow(playlist)
                    if(list != null)
                    {
                        val item = list.entries.firstOrNull { it.ref == ref }
                        if(item != null)
                        {
                            isNavigating = true
                            activity.homeActivityController.handleActionUri(item.action)
                        }
                    }
                }
            }
            "link"->
            {
                isNavigating = true
                activity.homeActivityController.handleActionUri(tile.action)
            }
            "command"->
            {
                isNavigating = true
                // The name parameter is required; its absence throws. Lowercasing makes the match
                // case-insensitive.
                when(actionUri.getQueryParameter("name")!!.toLowerCase())
                {
                    "showuser"->
                    {
                        // Looks for an SSO action in the first tile group of the config. Any null
                        // link in this chain yields null, which leads to the plain SSO login
                        // screen.
                        val ssoAction = activity.agyliaApplication.loadConfig()
                            ?.tiles
                            ?.get(0)
                            ?.findSSOTileAction()

                        if(!ssoAction.isNullOrEmpty())
                        {
                            loginController.handleSsoLogin(tile.action)
                        }
                        else
                        {
                            loginController.showSsoLogin()
                        }
                    }
                    "showregistration"->
                    {
                        loginController.openEmailRegistration()
                    }
                    "showlibrary"->
                    {
                        // Switch to the correct tab
                        Navigation.findNavController(activity, ResourceIds.navHostFragment).navigate(ResourceIds.libraryTab)
                    }
                    else -> isNavigating = false
                }
            }
            "feed"->
            {
                // Unlike the other branches, this one leaves isNavigating unset, so a second tap
                // can navigate again.
                val bundle = Bundle().apply {
                    putString(RssFragment.getTitleKey(), tile.title)
                    putString(RssFragment.getFeedUrl(), tile.action)
                }
                Navigation.findNavController(requireView()).navigate(ResourceIds.rssFeedAction, bundle)
            }
            "sso"->
            {
                val provider = actionUri.pathSegments[0]
                val host = actionUri.host
                val path = actionUri.pathSegments[1]
                activity.ssoManager().startLogin(provider, host, path)
            }
        }
        (exitTransition as TransitionSet).excludeTarget(titleView, true)
    }

    /**
     * On Sign In Tile
     */
    fun onSignInTile()
    {
        // The sign-in tile either starts an SSO login for a signed-out user or opens the profile
        // for a signed-in one.
        val activity = activity as BaseActivity
        val loginController = LoginController(activity)
        val app = requireActivity().application as AgyliaApplication
        if(!app.userProfileService.isSignedIn())
        {
            val app = requireActivity().application as AgyliaApplication
            val config = app.loadConfig()
            // Uses the first tile group of the config; a missing config or group throws at the
            // assertion below.
            val items = config?.tiles?.get(0)
            items!!.tiles[0]!!.action
            val actionUri = Uri.parse(items.findSSOTileAction())
            // An empty path falls back to handleSsoLogin with an empty action, and a null path
            // throws at the assertion. Otherwise the URI is split as in the sso branch of
            // onTileClicked.
            if(!actionUri.path?.isNotEmpty()!!)
            {
                loginController.handleSsoLogin("")
            }
            else
            {
                val provider = actionUri.pathSegments[0]
                val host = actionUri.host
                val path = actionUri.pathSegments[1]
                val ssoActivity = activity as HomeActivity
                ssoActivity.ssoManager().startLogin(provider, host, path)
            }
        }
        else
        {
            val homeActivity = activity as HomeActivity
            homeActivity.loginController.openProfile()
        }
    }

    /**
     * Sync Callback
     */
    class SyncCallback(private val app: AgyliaApplication, private val fragment: TileFragment) : SyncHelper.SyncListener
    {
        // Sync is the first link of the refresh chain; only a successful sync goes on to the
        // catalogue refresh.
        override fun onSyncFinished(success: Boolean)
        {
            // On a failed sync, no refresh follows: the tiles are left as they were and the pull's
            // spinner stops.
            if(success)
            {
                // On success the catalogue refresh runs next, and its callback reloads the tiles.
                app.catalogueService.refresh(PrefsSyncCallback(fragment, app))
            }
            else
            {
                fragment.view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.isRefreshing = false
            }
        }

        // Final link of the chain. It holds the fragment, so it must check that the fragment is
        // still attached before touching its activity.
        class PrefsSyncCallback(private val fragment: TileFragment, private val app: AgyliaApplication) : CatalogueService.RefreshCallback
        {
            override fun onComplete(wasSuccessful: Boolean)
            {
                // Runs after the catalogue refresh. Tiles are reloaded first; the list preferences
                // are fetched only for a signed-in user. A fragment its activity has left has
                // nothing to reload.
                fragment.activity ?: return
                fragment.refreshTiles()
                val activity = fragment.activity as HomeActivity
                activity.preferencesController.getNeedsToSync()
                // The activity is looked up again on each use.
                if(app.userProfileService.isSignedIn())
                {
                    val activity = fragment.activity as HomeActivity
                    activity.preferencesController.getListPrefs(app)
                }
            }
        }
    }
}
