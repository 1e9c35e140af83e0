package bridge

import android.util.Log
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Where the bridge player starts a package: the launch page its tincan.xml names for its first
 * activity, split into the file and its query ("" or "?..."). A package without a readable
 * manifest starts at index.html.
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
                val launches = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("launch")
                // Only the first launch element counts; an empty one keeps index.html.
                val launch = if (launches.length > 0) launches.item(0).textContent.trim() else ""
                if (launch.isNotEmpty()) {
                    launchFile = launch.substringBefore('?')
                    // "story.html?a=1" gives "story.html" and "?a=1"; a launch without '?' leaves
                    // the query empty.
                    launchQuery = if (launch.contains('?')) "?" + launch.substringAfter('?') else ""
                }
            } catch (e: Exception) {
                // A parse failure keeps the defaults.
                Log.e("ContentLaunchSource", "Unable to read $manifest", e)
            }
        }
    }
}
