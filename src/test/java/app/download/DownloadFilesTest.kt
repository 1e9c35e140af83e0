/*
 * Robolectric tests for the content helpers: unzipping a course package, parsing a theme colour
 * and deleting a folder tree. Each test works inside a JUnit TemporaryFolder, and the zip helper
 * writes the archives that the unzip tests hand to ZipExtractor. The unzip tests check both the
 * files written and that unsafe or broken archives fail with IOException.
 */
package app.download

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes each pair as a text entry of a fresh archive. TemporaryFolder.newFile throws if the
     * file already exists, so a test can build only one archive.
     */
    private fun zip(vararg entries: Pair<String, String>): File {
        val file = tmp.newFile("course.zip")
        ZipOutputStream(FileOutputStream(file)).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }

    @Test
    fun coursePackageUnzipsIntoItsFolder() {
        val target = tmp.newFolder("content", "course1").canonicalPath
        ZipExtractor.INSTANCE.unzip(zip("index_lms.html" to "<html/>", "res/a.js" to "x()").path, target)
        assertEquals("<html/>", File(target, "index_lms.html").readText())
        assertEquals("x()", File(target, "res/a.js").readText())
    }

    @Test
    fun entryEscapingTheFolderIsRefused() {
        val target = tmp.newFolder("content", "course2").canonicalPath
        // The entry that climbs out of the target comes first. The assertions below require that
        // neither it nor the valid entry after it is left on disk.
        val archive = zip("../evil.txt" to "bad", "ok.txt" to "ok").path
        assertThrows(IOException::class.java) { ZipExtractor.INSTANCE.unzip(archive, target) }
        assertFalse(File(target, "../evil.txt").exists())
        assertFalse(File(target, "ok.txt").exists())
    }

    /** On a device the files folder is reached through a link (/data/user/0 is /data/data). */
    @Test
    fun packageUnzipsIntoAFolderReachedThroughALink() {
        // The target path runs through a symbolic link and is not canonical. The extractor's
        // containment check must still accept entries that land inside it.
        val link = Files.createSymbolicLink(File(tmp.root, "user0").toPath(), tmp.newFolder("data").toPath()).toFile()
        val target = File(link, "course4").path
        ZipExtractor.INSTANCE.unzip(zip("index_lms.html" to "<html/>").path, target)
        assertEquals("<html/>", File(target, "index_lms.html").readText())
    }

    @Test
    fun truncatedPackageFailsTheUnzip() {
        // The fixed seed makes the content repeatable. Joining 20000 random bytes as decimal text
        // gives a large entry, and keeping only the first 5000 bytes of the archive cuts off its
        // data and its end records, so reading it must fail.
        val archive = zip("video.mp4" to Random(1).nextBytes(20000).joinToString(""))
        archive.writeBytes(archive.readBytes().copyOf(5000))
        val target = tmp.newFolder("content", "course5").canonicalPath
        assertThrows(IOException::class.java) { ZipExtractor.INSTANCE.unzip(archive.path, target) }
    }

    @Test
    fun themeColourRrggbbaaBecomesArgb() {
        // The alpha pair moves from the end to the front: "#11223380" gives 0x80112233. Six digits
        // carry no alpha and come out opaque, with FF in front.
        assertEquals(0x80112233.toInt(), ColorParser.INSTANCE.parseColor("#11223380"))
        assertEquals(0xFF112233.toInt(), ColorParser.INSTANCE.parseColor("#112233"))
    }

    @Test
    fun folderIsDeletedWithItsChildren() {
        val dir = tmp.newFolder("content", "course3")
        File(dir, "sub").mkdirs()
        File(dir, "sub/f.txt").writeText("x")
        FileUtils.INSTANCE.deleteRecursively(dir)
        assertFalse(dir.exists())
        // Deletion removes the given folder and everything under it, but stops there: the
        // temporary root above it survives.
        assertTrue(tmp.root.exists())
    }
}
