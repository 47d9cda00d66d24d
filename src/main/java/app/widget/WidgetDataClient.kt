/*
 * Fetches an RSS feed over HttpURLConnection on the calling thread and pull-parses it into
 * FeedItem objects. fetchItems rejects any status except 200 with an IOException, passes the body
 * to parse, and disconnects in every case. parse builds one FeedItem per item element and fills it
 * from the child tags it knows.
 */
package app.widget

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads one widget feed, an RSS 2.0 document, and turns its items into FeedItems. Blocking; an
 * HTTP or parse failure throws.
 */
class WidgetDataClient(private val url: String) {
    fun fetchItems(): List<FeedItem> {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The connect limit and the read limit are 20 seconds each.
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        try {
            // Any status other than 200, for example 204 or 304, throws instead of parsing.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("HTTP " + connection.responseCode + " for " + url)
            }
            // use closes the stream before the finally block disconnects.
            return connection.inputStream.use { parse(it) }
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(input: InputStream): List<FeedItem> {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val items = ArrayList<FeedItem>()
        var item: FeedItem? = null
        // item is non-null only between an item's start and end tags, so channel-level tags such
        // as the channel title are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // The end tag is handled before the start-tag filter below, because that filter would
            // skip it.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
                item?.let { items.add(it) }
                item = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "item") {
                item = FeedItem()
                continue
            }
            // Start tags outside an item are ignored.
            val current = item ?: continue
            // guid fills both the guid and the item id, and link goes into the summary. locked is
            // true only for the text "true" after trimming. Unknown tags are ignored.
            when (parser.name) {
                "enclosure" -> current.setImageUrl(parser.getAttributeValue(null, "url"))
                "title" -> current.setSourceLabel(parser.nextText())
                "link" -> current.setSummary(parser.nextText())
                "guid" -> parser.nextText().let { current.setGuid(it); current.setItemId(it) }
                "pubDate" -> current.setPublishedDate(parser.nextText())
                "category" -> current.setCategoryLabel(parser.nextText())
                "author" -> current.setAuthor(parser.nextText())
                "credit" -> current.setCredit(parser.nextText())
                "mediaKind" -> current.setMediaKind(parser.nextText())
                "fallbackImage" -> current.setFallbackImageUrl(parser.nextText())
                "locked" -> current.setLocked(parser.nextText().trim() == "true")
            }
        }
        // Items are in feed order, and the list is empty when the feed has no item elements.
        return items
    }
}
