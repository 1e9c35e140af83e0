/*
 * Shows a titled list of articles from one feed. onCreate takes the title and feed address from
 * the argument Bundle, whose keys the companion exposes. onViewCreated binds the title and list
 * views, then starts a FeedController that is given this fragment. populateList turns a Feed into
 * rows by hiding the progress bar and attaching an ArticleListAdapter backed by articleList, so it
 * needs the view to exist.
 */
package com.obvotec.agylia.agylia.HomeActivity.rssfragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import article.ArticleListAdapter
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import rss.Article
import rss.Feed
import rss.FeedController

@Keep
class RssFragment : Fragment() {

    var title: String = ""

    var adaptor: ArticleListAdapter? = null
    /**
     * Assigned in onViewCreated, and populateList reads it, so populateList must not run before
     * the view is made.
     */
    lateinit var list: RecyclerView
    var uri: String = ""

    /**
     * The adapter is built on this one list, and populateList clears and refills it.
     */
    var articleList = arrayListOf<Article>()

    companion object {
        private const val TITLE = "TITLE"
        private const val FEED_URL = "FEED_URL"

        // Returns the argument key name, not an address, and callers use it to put the feed value
        // into the Bundle.
        fun getFeedUrl(): String {
            return FEED_URL
        }

        fun getTitleKey(): String {
            return TITLE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val msg = it.getString(TITLE)
            print(msg)
            // A string template turns a missing key into the text "null".
            title = "${it.getString(TITLE)}"
            // For a value whose query holds loc=abc, uri ends up as abc. If there is no loc
            // parameter, uri becomes the text "null".
            uri = "${it.getString(FEED_URL)}"
            // The actual feed address is carried in the "loc" query parameter
            uri = "${Uri.parse("${it.getString(FEED_URL)}").getQueryParameter("loc")}"
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val layoutId = LayoutIds.fragment_rss
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(ResourceIds.rss_title)
        list = view.findViewById(ResourceIds.rss_list)

        title.text = this.title

        // The list is bound above before the controller starts, since populateList depends on it.
        FeedController(this).run()
    }

    /**
     * A null feed leaves the progress bar showing and the list empty. Each non-null call adds
     * another divider and fills articleList with the feed's articles anew, as when the view is
     * made again.
     */
    fun populateList(feed: Feed?) {
        if (feed != null) {
            // This manager only supplies the default vertical orientation for the divider, and the
            // list gets its own manager below.
            val layoutManager = LinearLayoutManager(context)
            val dividerItemDecoration = DividerItemDecoration(
                context,
                layoutManager.orientation
            )
            list.addItemDecoration(dividerItemDecoration)
            requireView().findViewById<ProgressBar>(ResourceIds.rss_progress).visibility = View.GONE
            articleList.clear()
            articleList.addAll(feed.getArticleList())
            list.layoutManager = LinearLayoutManager(activity)
            list.adapter =
                ArticleListAdapter(articleList, activity as BaseActivity)
        }
    }

}
