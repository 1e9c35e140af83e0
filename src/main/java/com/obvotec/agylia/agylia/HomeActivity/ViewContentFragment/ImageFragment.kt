/*
 * Displays one image file from local storage, with a toolbar whose navigation button goes back.
 * The file path arrives in the arguments under the key that getPathKey exposes, so callers build
 * the Bundle with the same key the fragment reads.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.CustomUi.AttachmentsHost
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

class ImageFragment : Fragment(), CloudContentCallback, AttachmentsHost {


    companion object ImageCompanion {
        private const val TAG = "ImageFragment"
        private const val PATH_KEY = "path"

        /**
         * Lets other classes put the path under the exact key that onCreateView reads.
         */
        fun getPathKey(): String {
            return PATH_KEY
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragment_image, container, false)

        // The path must be present as a Serializable String, and missing arguments throw.
        val path = arguments!!.getSerializable(
            PATH_KEY) as String

        val toolbar: Toolbar = view.findViewById<Toolbar>(ResourceIds.toolbar)

        toolbar.setNavigationOnClickListener {v ->
            onNavigationClick(v)
        }

        val image = view.findViewById<ImageView>(ResourceIds.image)
        // decodeFile loads the whole file at full size and returns null if it cannot be decoded,
        // which leaves the ImageView empty.
        image.setImageBitmap(BitmapFactory.decodeFile(path))

        return view
    }

    private fun onNavigationClick(view: View) {
        // Navigation goes through the activity's back handling rather than removing the fragment
        // directly.
        activity!!.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttachmentLaunchUrl(
        attachment: Attachment,
        name: String,
        url: String,
        host: String,
        requestResponse: ContentRequestResponse
    ) {
        TODO("Not yet implemented")
    }

    override fun onItemLaunchUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {

    }

    override fun onNameLaunchUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    override fun setControlsEnabled(enabled: Boolean) {
        TODO("Not yet implemented")
    }
}
