/*
 * Shows the detail screen for one home tile, chosen by its position in the activity-scoped
 * HomeViewModel's display tiles. onCreate fetches the model, and onCreateView inflates the layout
 * and sets the shared-element enter transition. onViewCreated then reads the "tilePosition"
 * argument, looks the tile up and calls bindTile. bindTile rearranges constraints for
 * "detail-cell" tiles, fills in the image, area and title, and tags each with a transition name
 * built from the position. It then picks the list adapter, and openItem hands a chosen entry's
 * action to the host activity's controller.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.os.Bundle
import android.text.TextUtils
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home2.ContentDescriptionAdapter
import app.home2.HomeItemAdapter
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.google.android.material.appbar.MaterialToolbar
import com.squareup.picasso.Picasso
import home.HomeViewModel

class TileDetailFragment : Fragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance the host activity
     * and its other fragments see; it must be set before onViewCreated reads tiles from it.
     */
    lateinit var model: HomeViewModel
    private var tile: HomeTile? = null;

    /**
     * Stays -1 until onViewCreated reads the argument; bindTile builds every transition name from
     * it.
     */
    private var tilePosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null activity throws here rather than leaving the lateinit model unset for later
        // calls.
        this.activity?.let {
            this.model = ViewModelProvider(it).get(HomeViewModel::class.java)
        } ?: throw Exception("Invalid activity")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(com.obvotec.agylia.agylia.LayoutIds.fragment_tile_detail, container, false)
        setupSharedTransition(view)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(com.obvotec.agylia.agylia.ResourceIds.toolbar)
        toolbar.setNavigationOnClickListener { v: View ->
            requireActivity().onBackPressed()
        }

        // Bundle.getInt returns 0 when the key is absent, so a missing argument selects the first
        // display tile.
        tilePosition = requireArguments().getInt("tilePosition")
        tile = model.getDisplayTiles().get(tilePosition);

        // bindTile dereferences tile with !! throughout, so it is only called once the lookup gave
        // a non-null tile.
        if (tile != null) {
            bindTile()
        }
    }

    fun setupSharedTransition(view: View) {
        // Inflate transition
        sharedElementEnterTransition =
            TransitionInflater.from(context).inflateTransition(com.obvotec.agylia.agylia.StyleResourceIds.STYLE_SECOND)
    }

    fun bindTile() {
        // For "detail-cell" tiles, the image is pinned to the layout top and the header's top
        // constraint is cleared. The image's bottom then meets the header, which sits at the
        // layout bottom, and the list starts below the header.
        if (tile!!.type == "detail-cell") {
            val constraintSet = ConstraintSet()
            val container = requireView().findViewById<ConstraintLayout>(com.obvotec.agylia.agylia.ResourceIds.tileLayout)
            constraintSet.clone(container)
            constraintSet.connect(com.obvotec.agylia.agylia.ResourceIds.tileImage, ConstraintSet.TOP, com.obvotec.agylia.agylia.ResourceIds.tileLayout, ConstraintSet.TOP)
            constraintSet.clear(com.obvotec.agylia.agylia.ResourceIds.tileHeader, ConstraintSet.TOP)
            constraintSet.connect(com.obvotec.agylia.agylia.ResourceIds.tileImage, ConstraintSet.BOTTOM, com.obvotec.agylia.agylia.ResourceIds.tileHeader, ConstraintSet.TOP)
            constraintSet.connect(com.obvotec.agylia.agylia.ResourceIds.tileHeader, ConstraintSet.BOTTOM, com.obvotec.agylia.agylia.ResourceIds.tileLayout, ConstraintSet.BOTTOM)
            constraintSet.connect(com.obvotec.agylia.agylia.ResourceIds.detailList, ConstraintSet.TOP, com.obvotec.agylia.agylia.ResourceIds.tileHeader, ConstraintSet.BOTTOM)
            constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(com.obvotec.agylia.agylia.ResourceIds.tileLayout))
        }
        // Position 3 gives "image-3"; the area and title get "area-3" and "text-3", and
        // shared-element transitions pair views by these names.
        requireView().findViewById<ImageView>(com.obvotec.agylia.agylia.ResourceIds.tileImage).transitionName = "image-$tilePosition"
        // If the image does not exist then set a 0 height
        if (tile!!.image != null) {
            Picasso.get()
                .load(tile!!.image!!.source)
                .fit()
                .centerCrop()
                .noFade()
                .into(requireView().findViewById<ImageView>(com.obvotec.agylia.agylia.ResourceIds.tileImage))
        } else {
            // A zero height collapses the image view, so the constrained header and list move up
            // into its space.
            requireView().findViewById<ImageView>(com.obvotec.agylia.agylia.ResourceIds.tileImage).layoutParams.height = 0
        }

        // Setup the area
        requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.areaText).transitionName = "area-$tilePosition"
        requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.areaText).text = tile!!.area
        (getActivity() as BaseActivity?)!!.applyTextStyle(requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.areaText))

        // Setup the title
        requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.titleText).transitionName = "text-$tilePosition"
        requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.titleText).text = tile!!.title
        (getActivity() as BaseActivity?)!!.applyTextStyle(requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.titleText))
        requireView().findViewById<TextView>(com.obvotec.agylia.agylia.ResourceIds.titleText).ellipsize = TextUtils.TruncateAt.END
        val adapter: RecyclerView.Adapter<*>

        // A tile without entries shows its description; a tile with entries lists them.
        if (this.model.getTileEntries(this.tile!!).isEmpty()) {
            adapter = ContentDescriptionAdapter(requireContext(), this, tile!!)
        } else {
            adapter = HomeItemAdapter(this, tile!!, this.model.getTileEntries(this.tile!!))
        }

        // Each call adds a fresh DividerItemDecoration, so calling bindTile twice on the same view
        // would stack dividers.
        requireView().findViewById<RecyclerView>(com.obvotec.agylia.agylia.ResourceIds.detailList).adapter = adapter
        requireView().findViewById<RecyclerView>(com.obvotec.agylia.agylia.ResourceIds.detailList).layoutManager  = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(com.obvotec.agylia.agylia.ResourceIds.detailList).addItemDecoration(
            DividerItemDecoration(
                requireContext(), RecyclerView.VERTICAL
            )
        )
    }

    /**
     * The context is cast to HomeActivity, so this only works while hosted by that activity; the
     * entry's action URI decides what opens.
     */
    fun openItem(entry: HomeItemEntry, titleImage: ImageView) {
        (context as HomeActivity).homeActivityController.handleActionUri(entry.action)
    }
}
