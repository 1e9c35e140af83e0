/*
 * Shows a task's comments in a list and posts new ones to the server. onViewCreated builds the
 * list from task.comments and defers a scroll that brings both the list and the activity's outer
 * NestedScrollView to their ends. postComment tells the HomeActivity that a submit has started,
 * then sends the text through ApiClient. On success, CommentSubmitCallback builds a matching
 * TaskComment locally from the user profile, appends it to task.comments and refreshes the list;
 * failures are only logged.
 */
package task.submission

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.search.TaskCommentAdapter
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.google.android.material.appbar.CollapsingToolbarLayout
import requests.PostCommentRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The task is passed in the arguments, so a fragment recreated by the system keeps it.
 */
class TaskCommentsFragment : Fragment() {
    private var toolbarLayout: CollapsingToolbarLayout? = null
    private var scrollView: NestedScrollView? = null
    /**
     * This is null until onViewCreated stores the list, and the submit callback reads the list
     * through this property.
     */
    var commentList: RecyclerView? = null
        private set
    /**
     * The task is read from the arguments on first access only. requireArguments throws if the
     * fragment has no arguments, and the cast fails unless "task" holds a TaskItem.
     */
    val task: TaskItem by lazy { requireArguments().getSerializable("task") as TaskItem }

    /**
     * This throws before any request is sent if the activity is not a HomeActivity, the user
     * profile is null, or the task has no inner task or id.
     */
    fun postComment(comment: String) {
        val base : BaseActivity = activity as BaseActivity
        val userProfile = base.userProfile
        val request = PostCommentRequest(task.task!!.id!!, userProfile!!.ref, comment)
        val api = ApiClient(base.application as AgyliaApplication)
        val home = base as HomeActivity
        home.onSubmitStarted()
        api.submitComment(request, CommentSubmitCallback(comment, userProfile, this) )
    }

    private fun scheduleScroll(commentList: RecyclerView, adapter: TaskCommentAdapter) {
        // The current fragment is passed along so that scrollCommentsToEnd can store the views it
        // looks up on it.
        commentList.post { scrollCommentsToEnd(commentList, this) }
    }

    private fun scrollCommentsToEnd(commentList: RecyclerView, fragment: TaskCommentsFragment) {
        val scrollDistance = 2_000_909_009
        commentList.smoothScrollBy(0,scrollDistance)
        // Assumes the fragment's context is an AppCompatActivity holding toolbar_layout and
        // scrollView; the outer scroll view must contain the view scrollView or this throws.
        val activity: AppCompatActivity = fragment.context as AppCompatActivity
        fragment.toolbarLayout = activity.findViewById(R.id.toolbar_layout)
        fragment.scrollView  = activity.findViewById(R.id.scrollView)
        // FOCUS_DOWN moves the outer scroll view to its bottom, so the end of the list is also
        // visible on screen.
        fragment.scrollView!!.fullScroll(NestedScrollView.FOCUS_DOWN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val resUri: Uri? = data?.data

        val path = resUri?.path
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task_comments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val manager = LinearLayoutManager(context)
        val commentList = view.findViewById<RecyclerView>(R.id.comment_list)
        this.commentList = commentList
        commentList.layoutManager = manager
        // context!! requires the fragment to be attached, which is the case during onViewCreated.
        val adapter = TaskCommentAdapter(task.comments, context!!, this)
        commentList.adapter = adapter
        val pastLastComment = 1000
        commentList.scrollToPosition(pastLastComment)

        // Scroll to the newest comments once the list has been laid out
        scheduleScroll(commentList, adapter)
    }

    class CommentSubmitCallback(
        private val commentText: String,
        private val profile: UserProfile?,
        private val fragment: TaskCommentsFragment
    ) :
        Callback<Void?> {
        override fun onFailure(call: Call<Void?>, t: Throwable) {
            Log.e("Task API", "Error submitting")
        }

        /**
         * Only a successful HTTP status adds the comment; other responses are dropped without a
         * log entry.
         */
        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
            if (response.isSuccessful) {
                Log.e("Task API", "Submitting successful")
                val comment = TaskComment()
                comment.comment = commentText
                // profile is never null here when the callback is built by postComment, which has
                // already dereferenced the same profile with !!.
                comment.commenterId = profile!!.ref
                comment.commenterName = profile.name
                comment.mail = profile.email
                // The time is written in UTC, as the 'Z' of the pattern says and the adapter reads it.
                comment.timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                // Appending to the task and then notifying the whole adapter shows the new
                // comment, and the scroll that follows brings it into view at the bottom.
                fragment.task.comments.add(comment)
                fragment.commentList!!.adapter!!.notifyDataSetChanged()
                fragment.commentList!!.smoothScrollBy(0,1000)
            }
        }
    }
}
