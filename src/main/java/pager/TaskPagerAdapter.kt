package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import task.submission.TaskCommentsFragment
import task.submission.TaskDetailFragment
import task.submission.TaskSubmissionFragment

/**
 * The three tabs of a task: its details, the learner's submission and the comment thread.
 */
class TaskPagerAdapter(
    fm: FragmentManager,
    private val catalogueItem: CatalogueItem,
    private val taskItem: TaskItem,
    private val taskFragment: TaskLandingFragment
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = arrayOf("Details", "Submission", "Comments")

    override fun getCount() = titles.size

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> TaskDetailFragment(catalogueItem, taskItem, taskFragment)
        1 -> TaskSubmissionFragment(catalogueItem, taskItem, taskFragment)
        else -> TaskCommentsFragment(taskItem)
    }

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
