/*
 * Renders a task's description as Markdown and shows an attachment count that opens a bottom sheet
 * of the attachments. The task comes from the fragment's arguments and the catalogue item from the
 * parent TaskLandingFragment, so this fragment must be a child of one. onViewCreated fills in the
 * text and then calls updateAttachmentCount. That method creates a new AttachmentSheet, stores it
 * on the parent and makes the count label show the sheet when tapped.
 */
package task.submission

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.R
import io.noties.markwon.Markwon

/** Shows a task's description and attachment count inside a TaskLandingFragment, its parent;
 * the task comes in the arguments, so the system can recreate it.
 */
class TaskDetailFragment : Fragment() {
    private val taskItem: TaskItem by lazy { requireArguments().getSerializable("task") as TaskItem }
    /**
     * This is null when there is no parent fragment, and a parent of any other type makes the cast
     * throw.
     */
    private val taskFragment: TaskLandingFragment? get() = parentFragment as TaskLandingFragment?
    private val catalogueItem: CatalogueItem get() = taskFragment!!.catalogueItem!!
    /**
     * Names an optional int argument; when present, its value is shown in the R.id.value view.
     */
    private val argKey = "object"

    // Copies the text in parts of at most 60 characters
    fun wrapText(text: String): String {
        val maxLineLength = 60
        var withLineBreaks = ""
        var linePart = ""
        var source = text
        // A 130-character text goes through the loop twice, taking 60 characters each time, and
        // the last 10 characters are appended after it.
        while (source.length > maxLineLength) {
            linePart = source.substring(0, maxLineLength)
            withLineBreaks += linePart
            source = source.substring(maxLineLength)
        }
        linePart = source.substring(0)
        withLineBreaks += linePart
        return withLineBreaks
    }

    private fun showBottomSheet(view: View) {
        // The holder is set by updateAttachmentCount just before the click listener that calls
        // this method is attached.
        this.taskFragment!!.getBottomSheetHolder()!!.show((activity as BaseActivity)
            .supportFragmentManager, "ModalBottomSheet")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task_detail, container, false)
    }

    /**
     * The label is hidden first, so with no attachments it stays invisible. Each call with
     * attachments replaces the parent's sheet with a new one.
     */
    fun updateAttachmentCount() {
        // hide the previous count
        view!!.findViewById<TextView>(R.id.attachment_count)
            .visibility = View.INVISIBLE

        val attCount =  taskItem.attachments.size
        if (attCount > 0) {
            // Display the attachment count
            view!!.findViewById<TextView>(R.id.attachment_count)
                .visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.attachment_count)
                .text = "$attCount${if (attCount > 1) " attachments" else " attachment"}"

            taskFragment!!.setBottomSheetHolder(AttachmentSheet())
            taskFragment!!.getBottomSheetHolder()!!.setAttachments(
                taskItem.attachments.toMutableList(), catalogueItem.id)

            view!!.findViewById<TextView>(R.id.attachment_count)
                .setOnClickListener { view -> showBottomSheet(view) }
        }
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        val args = arguments
        if (args != null && args.containsKey(argKey)) {
            val counter = rootView.findViewById<TextView>(R.id.value)
            counter.text = args.getInt(argKey).toString()
        }

        val content = rootView.findViewById<TextView>(R.id.task_content)
        val markwon = Markwon.create(context!!)
        // The description and the long description are shown as paragraphs of their own, either
        // one alone when the other is missing.
        val texts = listOfNotNull(catalogueItem.description, taskItem.task!!.long_description)
        // When both texts are null, nothing is set and the view keeps its inflated content.
        if (texts.isNotEmpty()) {
            markwon.setMarkdown(content, wrapText(texts.joinToString("\n\n")))
        }

        updateAttachmentCount()
    }
}
