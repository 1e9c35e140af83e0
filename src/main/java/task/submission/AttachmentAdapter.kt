/*
 * Lists a task's attachments, one row each, plus one extra row at the end that removes them all.
 * Tapping an attachment asks CloudContentService for a launch URL, with this adapter as the
 * receiver of the answer. onAttachmentLaunchUrl then builds a download URL and hands it to the
 * home activity's controller. Tapping the extra row sends one removal request per attachment
 * through ApiClient. Both paths cast the context to an activity type, so the adapter must be
 * created with a HomeActivity.
 */
package task.submission

import adapters.AttachmentBaseAdapter
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import requests.AttachmentRemovalRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttachmentAdapter(itemId: String, attachments: List<Attachment>, context: Context) :
    AttachmentBaseAdapter(itemId, attachments, context) {

    private fun onAttachmentClick(position: Int, itemView: View) {
        // Context must be a BaseActivity; the launch URL arrives later through onAttachmentLaunchUrl
        // on this adapter.
        val contentService = CloudContentService((context as BaseActivity).agyliaApplication)
        contentService.requestAttachmentLaunchUrl(attachments[position],
            itemId, this)
    }

    /**
     * Each attachment gets its own asynchronous request and callback, so the removals finish in no
     * set order and one failing does not stop the others. The local attachments list is not
     * changed here. This throws before sending anything if the context is not a HomeActivity or
     * the user profile is null.
     */
    private fun onRemoveAllClick(itemView: View) {
        val base : BaseActivity = context as HomeActivity
        val api = ApiClient(base.application as AgyliaApplication)
        val userProfile = base.userProfile!!
        for (a in attachments) {
            api.removeAttachment(AttachmentRemovalRequest(itemId, userProfile.ref, a.launchPath),
                object : Callback<Void?> {
                    override fun onFailure(call: Call<Void?>, t: Throwable) {
                        Log.e("Task API", "Error submitting")
                    }

                    override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                        if (response.isSuccessful) {
                            Log.e("Task API", "Submitting successful")
                        }
                    }
                }
            )
        }
    }

    override fun onItemLaunchUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    override fun onNameLaunchUrl(
        name: String, url: String,
        requestResponse: ContentRequestResponse
    ) {

    }

    override fun onAttachmentLaunchUrl(
        attachment: Attachment, name: String,
        url: String, host: String, requestResponse: ContentRequestResponse
    ) {
        val base : BaseActivity = context as HomeActivity

        // Only the first host of the response is used, so hosts must hold at least one entry.
        val contentHost = (requestResponse.hosts[0])

        val contentToken = requestResponse.ref
        // The path is the host, then the response ref joined directly to the user UID, then the
        // attachment's launch path. The response token goes in the access_token query parameter.
        val tempUrl = "https://$contentHost/$host/${contentToken}${(base.application as AgyliaApplication).userProfileService.userUID}/${attachment.launchPath}?access_token=${requestResponse.token}&bypass_rewrite=true"

        (context as HomeActivity).homeActivityController.downloadFile(tempUrl, attachment.filename)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below the attachment count bind to that attachment, and the one extra position
        // added by getItemCount becomes the remove-all row. With 2 attachments, positions 0 and 1
        // are files and position 2 is Remove all.
        if (position < attachments.size )
        {
            holder.title!!.text = attachments[position].filename
            holder.root.setOnClickListener { onAttachmentClick(position, it) }
        }
        else {
            holder.title!!.text = "Remove all"
            holder.title.setTextColor(Color.RED)
            holder.root.setOnClickListener { onRemoveAllClick(it) }
        }
    }

    override fun getItemCount(): Int {
        return attachments.size+1
    }
}
