package rss

/** One item of a feed. */
class Article(val title: String, val link: String, val description: String, val pubDate: String)
