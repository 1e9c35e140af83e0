package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

/**
 * The rows of an item's attachments, one file name each. A tap asks the content service for the
 * attachment's signed URL; the file is then fetched into the content folder and opened.
 * The context is the activity that shows the list.
 */
open class AttachmentBaseAdapter(val itemId: String, val attachments: List<Attachment>, val context: Context) :
    RecyclerView.Adapter<AttachmentBaseAdapter.ViewHolder>(), CloudContentCallback {

    /**
     * findViewById gives null when the inflated layout has no attachmentTitle; the !! in binding
     * then throws.
     */
    class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val title: TextView? = root.findViewById(R.id.attachmentTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.attachment_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title!!.text = attachments[position].filename
        holder.root.setOnClickListener {
            // Each tap makes a new content service, with this adapter as its callback, so the
            // answer arrives in onAttachmentLaunchUrl.
            CloudContentService(context.applicationContext as AgyliaApplication)
                .requestAttachmentLaunchUrl(attachments[position], itemId, this)
        }
    }

    override fun getItemCount(): Int {
        return attachments.size
    }

    /**
     * The context must be a HomeActivity, or the cast throws.
     */
    override fun onAttachmentLaunchUrl(
        attachment: Attachment, name: String, url: String, host: String,
        requestResponse: ContentRequestResponse
    ) {
        // downloadFile takes the URL first and the name under the content folder second
        (context as HomeActivity).homeActivityController.downloadFile(url, name)
    }

    /**
     * This adapter only asks for attachment URLs, so item and name answers are left unhandled.
     */
    override fun onItemLaunchUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
    }

    override fun onNameLaunchUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
    }
}
