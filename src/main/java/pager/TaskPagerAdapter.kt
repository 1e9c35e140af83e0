package pager

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import task.submission.TaskCommentsFragment
import task.submission.TaskDetailFragment
import task.submission.TaskSubmissionFragment

/**
 * The three tabs of a task: its details, the learner's submission and the comment thread. Each
 * gets the task in its arguments and the catalogue item from its parent, the task's landing
 * fragment, so the system can recreate it.
 */
class TaskPagerAdapter(
    fm: FragmentManager,
    private val taskItem: TaskItem
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Fixed English titles in tab order. They must stay in step with getItem's positions.
     */
    private val titles = arrayOf("Details", "Submission", "Comments")

    override fun getCount() = titles.size

    /**
     * Positions 0 to 2 come from getCount, and anything past 1 gives the comments tab. bundleOf
     * throws if TaskItem is neither Parcelable nor Serializable.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> TaskDetailFragment()
        1 -> TaskSubmissionFragment()
        else -> TaskCommentsFragment()
    }.apply { arguments = bundleOf("task" to taskItem) }

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
