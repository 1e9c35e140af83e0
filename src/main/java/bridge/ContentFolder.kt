package bridge

import java.io.File

/**
 * The folder a downloaded package was extracted to, and the xAPI manifest (tincan.xml) it holds.
 */
class ContentFolder(contentPath: String) {
    val folder = File(contentPath)

    /**
     * Built on each read; the file need not exist.
     */
    val manifest: File
        get() = File(folder, "tincan.xml")
}
