/*
 * Extracts a zip archive from a file path into a target directory, streaming one entry at a time.
 * Each entry's path is resolved against the target and checked to stay inside it before anything
 * is written. Directories are created as needed, and file entries are copied in 8 KB chunks.
 */
package app.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ZipExtractor {
    public static final ZipExtractor INSTANCE = new ZipExtractor();

    private ZipExtractor() {
    }

    /**
     * Extracts every entry under targetDirectory; any Exception ends extraction and is thrown on
     * as an IOException, leaving any files already written in place.
     */
    public final void unzip(String zipFile, String targetDirectory) throws IOException {
        Intrinsics.checkNotNullParameter(zipFile, "zipFile");
        Intrinsics.checkNotNullParameter(targetDirectory, "targetDirectory");
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            // Canonical paths resolve ".." and symbolic links, so the check below compares real
            // locations.
            String canonicalTarget = new File(targetDirectory).getCanonicalPath();
            byte[] buffer = new byte[8192];
            while (nextEntry != null) {
                File file = new File(targetDirectory, nextEntry.getName());
                String canonicalPath = file.getCanonicalPath();
                // reject entries that would end up outside the target directory
                if (!canonicalPath.startsWith(canonicalTarget + File.separator)) {
                    // Example: with target /data/x, an entry named ../y resolves to /data/y, fails
                    // the prefix test and ends extraction. The trailing separator also stops
                    // /data/xy from passing as inside /data/x.
                    throw new SecurityException("Unzip issues found");
                }
                // For a directory entry the entry itself is created. For a file, its parent is
                // created, since a file entry can come before or without its directory entry.
                File parentFile = nextEntry.isDirectory() ? file : file.getParentFile();
                if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + parentFile.getAbsolutePath());
                }
                if (!nextEntry.isDirectory()) {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        while (true) {
                            // read on a ZipInputStream returns -1 at the end of the current entry,
                            // not at the end of the archive.
                            int read = zipInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable e) {
                        // closeFinally closes the output and attaches any close failure to e as
                        // suppressed before e is thrown on.
                        CloseableKt.closeFinally(outputStream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(outputStream, null);
                }
                nextEntry = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } catch (Throwable e) {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            throw e;
        }
        zipInputStream.close();
    }
}
