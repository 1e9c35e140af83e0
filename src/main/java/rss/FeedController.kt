/*
 * run reads the fragment's uri and fetches and parses it on a new thread, then posts the result to
 * the main looper. Any exception while fetching or parsing is logged and yields null. The parser
 * knows it is inside an item or entry when its field map is non-null.
 */
package rss

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.URL

/**
 * Fetches the fragment's feed address off the main thread, parses it (RSS `item` or Atom `entry`
 * elements) and hands the feed, or null when it can't be had, to the fragment on the main thread.
 */
class FeedController(private val fragment: RssFragment) {

    fun run() {
        val address = fragment.uri
        Thread {
            val feed = try {
                URL(address).openStream().use { parse(it) }
            } catch (e: Exception) {
                Log.w("FeedController", "feed $address: $e")
                null
            }
            Handler(Looper.getMainLooper()).post {
                // The fragment may have lost its view while the fetch ran; the result is then
                // dropped.
                if (fragment.view != null) fragment.populateList(feed)
            }
        }.start()
    }

    private fun parse(input: InputStream): Feed {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val articles = ArrayList<Article>()
        var feedTitle = ""
        var fields: MutableMap<String, String>? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                if (name == "item" || name == "entry") {
                    fields = HashMap()
                } else if (name == "link" && parser.getAttributeValue(null, "href") != null) {
                    fields?.put("link", parser.getAttributeValue(null, "href"))
                } else if (name == "title" || name == "link" || name == "description" || name == "summary"
                    || name == "pubDate" || name == "updated") {
                    // nextText moves the parser to the matching end tag, so the next step
                    // continues after this element.
                    val text = parser.nextText().trim()
                    if (fields == null) {
                        // Outside any item, only the first title is kept as the feed's title; a
                        // later channel-level title, such as an image's, is ignored.
                        if (name == "title" && feedTitle.isEmpty()) feedTitle = text
                    } else {
                        fields[name] = text
                    }
                }
            } else if (event == XmlPullParser.END_TAG && (parser.name == "item" || parser.name == "entry")) {
                val f = fields!!
                // RSS names win over Atom ones: description before summary, and pubDate before
                // updated. Missing fields become empty strings.
                articles.add(Article(f["title"] ?: "", f["link"] ?: "",
                    f["description"] ?: f["summary"] ?: "", f["pubDate"] ?: f["updated"] ?: ""))
                fields = null
            }
            event = parser.next()
        }
        return Feed(feedTitle, articles)
    }
}
