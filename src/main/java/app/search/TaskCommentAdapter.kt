/*
 * Shows a task's comments in a RecyclerView, followed by one extra row for typing a new comment.
 * getItemViewType gives each position a type: 3 for the final input row, 1 when the commenter ID
 * matches the signed-in user's UID, and 0 for anyone else. onCreateViewHolder inflates the layout
 * for that type, and onBindViewHolder either fills in a comment or wires up the send button.
 * Sending passes the typed text to the owning fragment's postComment and then clears the input.
 */
package app.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import avatar.AvatarLoader
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import task.submission.TaskCommentsFragment

/**
 * The size of taskComment sets the row count, and fragment receives any text posted from the input
 * row.
 */
class TaskCommentAdapter(
        private val taskComment: ArrayList<TaskComment>,
        private val context: Context,
        private val fragment: TaskCommentsFragment
) : RecyclerView.Adapter<TaskCommentAdapter.CommentViewHolder>() {

    /**
     * All three layouts use this one holder, and each view is looked up once when the holder is
     * created.
     */
    class CommentViewHolder(val contentView: View, isLeft: Boolean) : RecyclerView.ViewHolder(contentView) {
         val commentText: TextView =
                contentView.findViewById(ResourceIds.comment_txt)
        val nameText: TextView =
                contentView.findViewById(ResourceIds.name_txt)
        val dateText: TextView =
                contentView.findViewById(ResourceIds.date_txt)
         val userImage: CircleImageView =
                 contentView.findViewById(ResourceIds.user_img)
    }

    /**
     * Parses an ISO-style timestamp that ends in a literal Z and returns the date as
     * day-abbreviated month-year, then " at " and hour:minute; an empty input returns an empty
     * string, and input in another format makes parse throw.
     */
    private fun formatTimestamp(timestamp: String): String{
        val day =  SimpleDateFormat ("yyyy-MM-dd")
        val sdf = SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" )
        // Treats the parsed time as UTC, since the 'Z' is matched as plain text rather than read
        // as a zone.
        sdf.timeZone  = TimeZone.getTimeZone( "UTC" )
        val date = sdf.format ( Date ())
        var result = ""
        if (timestamp.isNotEmpty()) {
            val parsedDate = sdf.parse(timestamp)
            val time = sdf.parse(timestamp)
            // This formatter has no time zone set, so it uses the device's default zone.
            val hours = SimpleDateFormat("HH:mm").format(time)

            val formattedDate = android.text.format.DateFormat.format("dd-MMM-yyyy", parsedDate)
            result = "$formattedDate at $hours"
        }
        return result
    }


    /**
     * Reads the input row's edit text at click time and passes it as a plain string to the
     * fragment.
     */
    private fun onSendClick(holder: CommentViewHolder,adapter:TaskCommentAdapter,view: View){
        val content: View = holder.contentView
        val messageEditText = content.findViewById<TextView>(ResourceIds.message_edt).editableText.toString()
        adapter.fragment.postComment(messageEditText)
        // Clearing the field after posting means the next send starts from an empty field.
        holder.contentView.findViewById<TextView>(ResourceIds.message_edt).editableText.clear()

    }
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {

        // Positions 0 to size-1 are comments; the only other position, size, is the input row.
        if(position <=  this.taskComment.size-1){
            var textView = holder.commentText
            var nameText = holder.nameText
            var date = holder.dateText
            val userImage =holder.userImage
            // The avatar URL uses the view's current height, and Picasso then scales the image to
            // 64x64.
            val imageUrl = AvatarLoader().getAvatarUrl(this.taskComment[position].mail, userImage.height)
            Picasso.get().load(imageUrl).resize(64, 64).into(userImage)
            nameText.text=this.taskComment[position].commenterName
            date.text=formatTimestamp(this.taskComment[position].timestamp)
            textView.text = this.taskComment[position].comment
        } else {
            // The extra last row holds the input for a new comment
            val sendButton = holder.contentView.findViewById<TextView>(ResourceIds.send_btn)
            // The listener is set again on every bind of the input row, replacing the previous
            // one.
            sendButton.setOnClickListener{ view ->onSendClick(holder,this,view)}
        }

    }

    /**
     * Type 0 inflates the other-users layout, type 3 the input layout, and any other type, in
     * practice 1, the own-comment layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        // create a new view
        return when (viewType) {
            0 ->     {
                val theirCommentView = LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.their_comment_item,
                                parent,
                                false)
                CommentViewHolder(theirCommentView, true)
            }

            3 -> {val theirCommentView = LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.add_comment_item,
                            parent,
                            false)
                CommentViewHolder(theirCommentView, false)}
            else -> {
                val theirCommentView = LayoutInflater.from(parent.context)
                        .inflate(LayoutIds.my_comment_item,
                                parent,
                                false)
                CommentViewHolder(theirCommentView, true)
            }
        }
    }
    /**
     * The extra 1 is the input row, so an empty list still shows the input.
     */
    override fun getItemCount() = this.taskComment.size+1

    override fun getItemViewType(position: Int): Int {
        // The context must be a HomeActivity whose application is an AgyliaApplication, or these
        // casts throw.
        val user = (this.context as HomeActivity).getApplication() as AgyliaApplication
        val userId = user.userProfileService.getUserUID()
        // 3 for the input row, 1 (my_comment_item) for the signed-in user's own comments and 0
        // for everybody else's.
        return if (position == this.taskComment.size){
            3
        }else if (this.taskComment[position].commenterId == userId){
            1
        }else{
            0
        }
    }

}
