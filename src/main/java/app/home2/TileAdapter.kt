/*
 * Feeds a RecyclerView a header cell followed by one card per HomeTile, and picks a layout for
 * each tile from its type string. Every tile position is shifted by one: getItemCount adds the
 * header, and both getItemViewType and onBindViewHolder read items[position - 1]. The view type is
 * itself a layout resource id, which onCreateViewHolder inflates directly. TileViewHolder fills
 * each card, passes its text through translate (a lookup in the application's translations map)
 * and reports clicks back to the TileFragment. Picasso loads the avatar, tile and list-entry
 * images.
 */
package app.home2

import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import avatar.AvatarLoader
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.min

/**
 * The fragment supplies the context, the model and the click callbacks. baseActivity supplies the
 * profile whose avatar the header shows.
 */
class TileAdapter (
    private val items: List<HomeTile>,
    private val fragment: TileFragment,
    private var baseActivity: BaseActivity,
) : RecyclerView.Adapter<TileAdapter.TileViewHolder>() {

    // Scales the image to the view's width and centres it vertically, then shows it.
    private fun centerImage(view: ImageView) {
        val imageSize = view.drawable.intrinsicHeight
        val imageWidth = view.drawable.intrinsicWidth
        // Width and height are measured inside the padding. Both are 0 until the view has been
        // laid out, which is why the caller runs this through post.
        val viewSize = view.height - view.paddingTop - view.paddingBottom
        val viewWidth = view.width - view.paddingLeft - view.paddingRight

        val drawableRect = RectF(0f, 0f, imageWidth.toFloat(), imageSize.toFloat())
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewSize.toFloat())

        val matrix = Matrix()
        // START scales the drawable uniformly so that it fits inside the view, and pins it to the
        // top-left. Example: a 100x50 drawable in a 200x200 view is scaled by min(2, 4) = 2,
        // giving a 200x100 image at the top.
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.START)
        matrix.mapRect(drawableRect)
        // With START the mapped top is 0, so this sum is the scaled height. In the example it is
        // 100, and the translation of 200/2 - 100/2 = 50 moves the image to span 50..150, centred
        // vertically.
        val overheangTop = drawableRect.top + drawableRect.bottom
        matrix.postTranslate(0f, viewSize / 2f - overheangTop / 2f)
        view.imageMatrix = matrix
        view.visibility = View.VISIBLE
    }

    private fun onHeaderClick(adapter: TileAdapter, view: View) {
        adapter.fragment.onSignInTile()
    }

    override fun onBindViewHolder(viewHolder: TileViewHolder, position: Int) {
        // The fragment must be attached while binding; otherwise context!! throws.
        val context = fragment.context!!.applicationContext as AgyliaApplication
        val signedIn = context.userProfileService.isSignedIn()
        // Position 0 is the header cell; tiles start at position 1.
        if (position == 0) {
            val avatarView: ImageView = viewHolder.itemView.findViewById<CircleImageView>(R.id.avatar_image)
            val signInWords = viewHolder.itemView.findViewById<ImageView>(R.id.sign_in_words)
            signInWords.visibility = View.INVISIBLE
            // The image stays invisible until centerImage has run after layout, so it is never
            // shown unscaled first.
            signInWords.post {
                centerImage(signInWords)
            }
            if (signedIn) {
                // Being signed in is assumed to mean that baseActivity already holds a
                // userProfile; !! throws if it does not.
                val profile = baseActivity.userProfile!!
                val url = AvatarLoader().getAvatarUrl(profile.email, avatarView.height)
                Picasso.get().load(url).fit().centerCrop().into(avatarView)
            } else {
                // When the user is signed out, the default profile drawable is set as the
                // background, not as the image; an avatar loaded for an earlier user is cleared.
                avatarView.setBackgroundResource(R.drawable.profile)
                Picasso.get().cancelRequest(avatarView)
                avatarView.setImageDrawable(null)
            }
            // The avatar click goes to onSignInTile whether or not the user is signed in.
            avatarView.setOnClickListener { onHeaderClick(this, it) }
            return
        }
        if (position <= 0) return
        // The holder receives the tile's own 0-based index. For example, adapter position 3 binds
        // items[2] with index 2, which produces the transition name "card-2".
        viewHolder.bind(position - 1, items[position - 1])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return TileViewHolder(itemView, fragment, baseActivity)
    }

    /**
     * Three tiles give four rows: the header plus the three tiles.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return R.layout.home_header_cell
        val cell = items[position - 1]
        // Any other type string throws, so every tile in items must be a detail, list or title
        // cell.
        return when (cell.type) {
            "detail-cell" -> R.layout.story_cell
            "list-cell" -> R.layout.list_cell
            "title-cell" -> R.layout.title_cell
            else -> throw Exception("Unknown tile type: " + cell.type)
        }
    }

    class TileViewHolder(
        private val view: View,
        private val fragment: TileFragment,
        activity: BaseActivity,
    ) : RecyclerView.ViewHolder(view) {

        /**
         * translate reads the translations map from this application object.
         */
        private val app: AgyliaApplication = activity.applicationContext as(AgyliaApplication)

        /**
         * The title and the detail share four lines: a two-line title leaves the detail two lines.
         * Only layouts that contain detail_text are adjusted.
         */
        private fun limitTitleLines(holder: TileViewHolder) {
            val view = holder.itemView
            if (view.findViewById<TextView>(R.id.detail_text) != null) {
                val areaHeight = 4 - view.findViewById<TextView>(R.id.title_text).lineCount
                view.findViewById<TextView>(R.id.detail_text).maxLines = areaHeight
            }
        }

        private fun onCellClick(holder: TileViewHolder, position: Int, view: View) {
            holder.fragment.onTileClicked(
                position,
                holder.itemView.findViewById<ImageView>(R.id.card_image),
                holder.itemView.findViewById<TextView>(R.id.title_text),
                holder.itemView.findViewById<TextView>(R.id.area_text))
        }

        fun bind(position: Int, item: HomeTile) {
            // Names are built from the tile index, so each card's shared elements match the ones
            // that onCellClick hands to the fragment.
            itemView.findViewById<MaterialCardView>(R.id.card_view).transitionName = "card-$position"
            itemView.findViewById<MaterialCardView>(R.id.card_view).clipToOutline = true

            itemView.findViewById<TextView>(R.id.area_text).text = item.area
            itemView.findViewById<TextView>(R.id.area_text).transitionName = "area-$position"
            itemView.findViewById<TextView>(R.id.title_text).transitionName = "text-$position"
            itemView.findViewById<TextView>(R.id.title_text).text = item.title
            // The raw title is set first and then replaced by its translation. The area text and
            // the detail text are handled the same way.
            itemView.findViewById<TextView>(R.id.title_text).text = translate(itemView.findViewById<TextView>(R.id.title_text).text.toString())
            itemView.findViewById<TextView>(R.id.area_text).text = translate(itemView.findViewById<TextView>(R.id.area_text).text.toString())
            if (itemView.findViewById<TextView>(R.id.detail_text) != null) {
                itemView.findViewById<TextView>(R.id.detail_text).text = item.detail
                itemView.findViewById<TextView>(R.id.detail_text).text = translate(itemView.findViewById<TextView>(R.id.detail_text).text.toString())
            }
            // lineCount is known only after layout, so the line limit is applied in a post.
            itemView.findViewById<TextView>(R.id.title_text).post { limitTitleLines(this) }

            @DrawableRes val placeholderImage = R.drawable.tile_placeholder
            // Images are loaded only when the layout has a card_image view and the tile has an
            // image. Both loading and a failed load show the placeholder. A recycled card_image
            // of a tile without an image drops the picture it showed.
            if (itemView.findViewById<ImageView>(R.id.card_image) != null && item.image != null) {
                itemView.findViewById<ImageView>(R.id.card_image).transitionName = "image-$position"
                Picasso.get()
                    .load(item.image!!.source)
                    .fit()
                    .centerCrop()
                    .placeholder(placeholderImage)
                    .error(placeholderImage)
                    .into(itemView.findViewById<ImageView>(R.id.card_image))
            } else if (itemView.findViewById<ImageView>(R.id.card_image) != null) {
                Picasso.get().cancelRequest(itemView.findViewById<ImageView>(R.id.card_image))
                itemView.findViewById<ImageView>(R.id.card_image).setImageDrawable(null)
            }

            itemView.findViewById<MaterialCardView>(R.id.card_view).setOnClickListener {
                onCellClick(this, position, it)
            }
            // A list cell shows at most three of the entries that the fragment's model returns for
            // this tile. Five entries show three, two show two, and none leave the list empty.
            if (item.type == "list-cell") {
                val listCell = itemView.findViewById<LinearLayout>(R.id.list_cell)
                val allEntries = fragment.model.getTileEntries(item)
                val entries = allEntries.subList(0, min(3, allEntries.size))
                // Clearing the list first stops a recycled holder from keeping rows from the tile
                // it showed before.
                listCell.removeAllViews()
                for (entry in entries) {
                    val cellView = LayoutInflater.from(fragment.context)
                        .inflate(R.layout.list_cell_item, listCell, false)
                    listCell.addView(cellView)
                    val header = cellView.findViewById<TextView>(R.id.title_text)
                    val detail = cellView.findViewById<TextView>(R.id.detail_text)
                    val image = cellView.findViewById<ImageView>(R.id.entry_image)
                    header.text = entry.title
                    // Every '*' and '#' character is removed from the entry's detail text.
                    detail.text = entry.detail.replace("*", "").replace("#", "")
                    Picasso.get().load(entry.imageUrl).resize(200, 150).centerCrop().into(image)
                    header.post { limitLines(detail, header) }
                    val divider = android.view.View(fragment.context)
                    divider.setBackgroundColor(fragment.resources.getColor(R.color.grey_300))
                    // Each entry, the last one included, is followed by a divider one pixel tall
                    // that spans the full width.
                    divider.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    listCell.addView(divider)
                }
            }
        }

        /**
         * Applies the same four-line budget to a single list entry: a one-line header leaves three
         * lines for the detail.
         */
        private fun limitLines(detail: TextView, header: TextView) {
            detail.maxLines = 4 - header.lineCount
        }

        /**
         * The lookup key is the lowercased text, and the stored value is returned as it is. For
         * example, "News" is looked up as "news". A text with no entry is logged at verbose level
         * under TRANSLATION_MISSING and returned unchanged.
         */
        fun translate(text: String): String
        {
            if (app.translations.containsKey(text.toLowerCase())) {
                return app.translations.getValue(text.toLowerCase())
            }
            Log.v("TRANSLATION_MISSING", text)
            return text
        }
    }
}
