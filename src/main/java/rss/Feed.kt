package rss

/** A parsed RSS or Atom feed: its title and its articles in the feed's order. */
class Feed(val title: String, private val articles: List<Article>) {
    /**
     * Returns the list given at construction, in the feed's order.
     */
    fun getArticleList(): List<Article> = articles
}
