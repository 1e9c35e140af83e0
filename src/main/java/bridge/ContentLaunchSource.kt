package bridge

import android.util.Log
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Where the bridge player starts a package: the file of the first organization item that has a
 * resource (from imsmanifest.xml), and the item's launch parameters as a query. A package without
 * a readable manifest starts at index.html.
 */
class ContentLaunchSource(contentPath: String) {
    var launchFile: String = "index.html"
        private set
    var launchQuery: String = ""
        private set

    init {
        val manifest = ContentFolder(contentPath).manifest
        if (manifest.isFile) {
            try {
                read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).documentElement)
            } catch (e: Exception) {
                Log.e("ContentLaunchSource", "Unable to read $manifest", e)
            }
        }
    }

    private fun read(root: Element) {
        val resources = root.getElementsByTagName("resource")
        val items = root.getElementsByTagName("item")
        for (i in 0 until items.length) {
            val item = items.item(i) as Element
            val ref = item.getAttribute("identifierref")
            for (j in 0 until resources.length) {
                val resource = resources.item(j) as Element
                if (ref.isNotEmpty() && resource.getAttribute("identifier") == ref && resource.getAttribute("href").isNotEmpty()) {
                    launchFile = resource.getAttribute("href")
                    val parameters = item.getAttribute("parameters")
                    launchQuery = if (parameters.isEmpty() || parameters.startsWith("?")) parameters else "?$parameters"
                    return
                }
            }
        }
    }
}
