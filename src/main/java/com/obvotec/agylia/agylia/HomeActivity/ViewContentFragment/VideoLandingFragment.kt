/*
 * The screen builds itself in a fixed order. onCreateView reads the item id from the arguments,
 * loads the item from the activity's Realm store and reads its saved playback position.
 * onViewCreated fills the texts and the like and bookmark buttons, starts the attachments request,
 * then creates the player and feeds it either the local file or the launch URL once it arrives.
 * onPause writes the current position back to the item, and onDestroyView releases the player and
 * clears the field so a late URL callback finds nothing to play.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import io.noties.markwon.Markwon
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Landing screen of a video item (and, through AudioLandingFragment, an audio item): title,
 * description, a player that starts where the learner left off (the downloaded copy, else the
 * launch URL the content service signs), like, bookmark and the attachments sheet.
 */
open class VideoLandingFragment : Fragment() {
    /**
     * Loaded in onCreateView from the id argument; later methods read it with !!, so they depend
     * on the lookup having found the item.
     */
    var catalogueItem: CatalogueItem? = null
    /**
     * Offset in milliseconds, read from the item before onViewCreated runs, so play() can start
     * the media there.
     */
    var startPosition: Long = 0
    /**
     * Filled only when the attachments request returns a non-empty list; tapping the label shows
     * it.
     */
    var uiHelper: AttachmentSheet? = null
    lateinit var preferencesController: PreferencesController
    /**
     * Set in onViewCreated and cleared in onDestroyView; play() and onPause check for null, which
     * makes work outside that window a no-op.
     */
    private var player: ExoPlayer? = null

    companion object {
        private const val TAG = "VideoLandingFragment"
        private const val CATALOGUE_ITEM_ID_KEY = "catalogueItemId"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_video_landing, container, false)
        // The id must be passed as a String under CATALOGUE_ITEM_ID_KEY; if it is missing, the
        // cast throws and the screen is not built.
        val catalogueItemId = requireArguments().getSerializable(CATALOGUE_ITEM_ID_KEY) as String
        catalogueItem = (activity as BaseActivity).realmStore!!.getCatalogueItem(catalogueItemId)
        startPosition = catalogueItem!!.getPlaybackPosition(requireActivity())
        uiHelper = AttachmentSheet()
        preferencesController = (activity as BaseActivity).preferencesController!!
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val item = catalogueItem!!
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { requireActivity().onBackPressed() }
        view.findViewById<TextView>(R.id.title_text).text = item.name
        // The description is Markdown rendered by Markwon; when there is none, the view keeps its
        // layout text.
        item.description?.let { Markwon.create(requireContext()).setMarkdown(view.findViewById(R.id.description_text), it) }
        bindPreference(view.findViewById(R.id.like_button), "likes", DrawableRes.likeOn, DrawableRes.likeOff)
        bindPreference(view.findViewById(R.id.bookmark_button), "bookmarks", DrawableRes.bookmarkOn, DrawableRes.bookmarkOff)
        loadAttachments(view.findViewById(R.id.attachments_button))

        player = ExoPlayer.Builder(requireContext()).build()
        view.findViewById<PlayerView>(R.id.playerView).player = player
        // The downloaded copy takes priority, and the launch URL is requested only when no file
        // exists at the item's local path.
        val localFile = File(item.getLocalPath(requireContext()))
        if (localFile.exists()) {
            play(Uri.fromFile(localFile))
        } else {
            // Only the item's launch URL is used here, so the attachment and name callbacks do
            // nothing.
            CloudContentService((activity as BaseActivity).agyliaApplication).requestItemLaunchUrl(item, object : CloudContentCallback {
                override fun onItemLaunchUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
                    play(Uri.parse(requestResponse.launchUrl))
                }

                override fun onAttachmentLaunchUrl(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {
                }

                override fun onNameLaunchUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
                }
            }, false)
        }
    }

    private fun play(uri: Uri) {
        // The launch URL can arrive after the view is destroyed; player is null then and nothing
        // is played.
        val player = player ?: return
        // Playback opens at the saved offset; prepare loads the media, and ExoPlayer's
        // playWhenReady default leaves it paused until the user presses play.
        player.setMediaItem(MediaItem.fromUri(uri), startPosition)
        player.prepare()
    }

    // the last stored entry for this item decides the icon; a tap stores the opposite
    private fun bindPreference(button: ImageView, key: String, onIcon: Int, offIcon: Int) {
        val id = catalogueItem!!.id
        // Only the newest stored entry for this item counts, and the button is on when that entry
        // has isDeleted false. Entries [added, deleted] give off, and no entry gives null ==
        // false, which is also off.
        var selected = preferencesController.getFromLocalPrefs(key)?.lastOrNull { it.item == id }?.isDeleted == false
        button.setImageResource(if (selected) onIcon else offIcon)
        button.setOnClickListener {
            selected = !selected
            button.setImageResource(if (selected) onIcon else offIcon)
            // The time is formatted in UTC with a literal Z, so it does not depend on the device's
            // time zone.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            df.timeZone = TimeZone.getTimeZone("UTC")
            // Each tap appends a new entry instead of changing an old one, so the last entry
            // decides the icon next time; isDeleted is stored as the inverse of the new state.
            preferencesController.addSinglePref(key, PreferencesController.PreferencesValue(id, df.format(Date()), !selected))
        }
    }

    private fun loadAttachments(label: TextView) {
        val id = catalogueItem!!.id
        ApiClient((activity as BaseActivity).agyliaApplication).getAttachments(id, object : Callback<List<Attachment>?> {
            override fun onResponse(call: Call<List<Attachment>?>, response: Response<List<Attachment>?>) {
                val attachments = response.body()
                // A failed call, an empty or null list, or a destroyed view leaves the label
                // untouched.
                if (!response.isSuccessful || attachments.isNullOrEmpty() || view == null) return
                uiHelper!!.setAttachments(attachments, id)
                label.visibility = View.VISIBLE
                // 1 gives "1 attachment" and 3 gives "3 attachments".
                label.text = "${attachments.size}${if (attachments.size > 1) " attachments" else " attachment"}"
                label.setOnClickListener { uiHelper!!.show(parentFragmentManager, "ModalBottomSheet") }
            }

            override fun onFailure(call: Call<List<Attachment>?>, t: Throwable) {
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // The position is saved on every pause, so reopening the screen resumes here through
        // getPlaybackPosition in onCreateView.
        player?.let { catalogueItem!!.setPlaybackPosition(requireActivity(), it.currentPosition) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing frees the player's resources, and clearing the field stops a late launch-URL
        // callback from using the released player.
        player?.release()
        player = null
    }
}
