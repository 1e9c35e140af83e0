package com.obvotec.agylia.agylia.CustomUi

import adapters.AttachmentBaseAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.R
import task.submission.AttachmentAdapter

/**
 * The bottom sheet listing an item's attachments. The screen fills it with setAttachments and
 * shows it when its "N attachments" label is tapped.
 */
class AttachmentSheet : BottomSheetDialogFragment() {
    /**
     * Filled only by setAttachments and not saved in the fragment's state. Call setAttachments
     * before showing the sheet.
     */
    private var attachments: List<Attachment> = emptyList()
    private var itemId: String = ""
    private var removable: Boolean = false

    /** removable lists the learner's own submitted files, with a row that removes them all. */
    fun setAttachments(attachments: List<Attachment>, itemId: String, removable: Boolean = false) {
        this.attachments = attachments
        this.itemId = itemId
        this.removable = removable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.attachment_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.attachmentList)
        list.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is chosen once, when the view is created. Changing removable later has no
        // effect until the view is made again.
        list.adapter = if (removable) {
            AttachmentAdapter(itemId, attachments, requireActivity())
        } else {
            AttachmentBaseAdapter(itemId, attachments, requireActivity())
        }
    }
}
