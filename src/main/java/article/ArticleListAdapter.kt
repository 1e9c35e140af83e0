/*
 * Binds each Article in the list to an article_item row, and a tap opens its link with an
 * ACTION_VIEW intent for the system to route.
 */
package article

import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import rss.Article

/** A feed's articles: title, date and summary; a tap opens the article in the browser. */
class ArticleListAdapter(
    private val articles: ArrayList<Article>,
    private val activity: BaseActivity
) : RecyclerView.Adapter<ArticleListAdapter.ArticleHolder>() {

    /**
     * The holder keeps no view references, so onBindViewHolder looks each TextView up by id on
     * every bind.
     */
    class ArticleHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = articles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleHolder =
        ArticleHolder(LayoutInflater.from(activity).inflate(R.layout.article_item, parent, false))

    override fun onBindViewHolder(holder: ArticleHolder, position: Int) {
        val article = articles[position]
        holder.itemView.findViewById<TextView>(R.id.title_text).text = article.title
        holder.itemView.findViewById<TextView>(R.id.date_txt).text = article.pubDate
        // The summary is parsed as HTML so that markup in the feed shows as styled text rather
        // than raw tags.
        holder.itemView.findViewById<TextView>(R.id.detail_text).text =
            Html.fromHtml(article.description, Html.FROM_HTML_MODE_LEGACY)
        holder.itemView.setOnClickListener {
            // With an empty link, a tap does nothing instead of starting an intent with an empty
            // URI.
            if (article.link.isNotEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(article.link)))
            }
        }
    }
}
