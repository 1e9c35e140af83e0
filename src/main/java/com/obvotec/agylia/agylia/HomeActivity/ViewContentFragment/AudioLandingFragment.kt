/*
 * Sets up the audio variant of the video landing screen. It inflates the audio layout and looks up
 * the catalogue item whose id came in the fragment arguments. It then fills the fields inherited
 * from VideoLandingFragment (catalogueItem, startPosition, uiHelper, preferencesController), which
 * the parent's playback code reads. A PlayerNotificationManager is also built here for that item.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.PreferencesController
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import enrol.CatalogueItemNotificationAdapter

class AudioLandingFragment : VideoLandingFragment() {

    companion object AudioLandingCompanion{
        private const val TAG = "AudioLandingFragment"
        private const val CATALOGUE_ITEM_ID_KEY = "catalogueItemId"
    }

    private lateinit var notificationManager: PlayerNotificationManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val store = (activity as BaseActivity).realmStore
        val view = inflater.inflate(LayoutIds.fragment_audio_landing, container, false)

        // The id must be stored as a Serializable String under the catalogueItemId key, and
        // requireArguments throws if no arguments were set.
        val catalogueItemId: String = requireArguments().getSerializable(
            CATALOGUE_ITEM_ID_KEY
        ) as String
        catalogueItem = store!!.getCatalogueItem(catalogueItemId)

        // Uses notification id 1 on the named channel. The adapter takes the looked-up item, so an
        // id missing from the store fails here.
        notificationManager = PlayerNotificationManager.Builder(requireContext(), 1, "exoplayer-notifications")
            .setMediaDescriptionAdapter(CatalogueItemNotificationAdapter(catalogueItem!!))
            .build()

        // Playback resumes from the position saved for this item.
        startPosition = catalogueItem?.getPlaybackPosition(requireActivity())!!

        uiHelper = AttachmentSheet()

        preferencesController = PreferencesController(activity as HomeActivity)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
