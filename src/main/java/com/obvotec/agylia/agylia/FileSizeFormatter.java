/*
 * Formats byte counts as short binary-unit text, either directly or as the total size of a file or
 * folder inside the app's private content folder. One shared instance serves all callers.
 */
package com.obvotec.agylia.agylia;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class FileSizeFormatter {
    public static final FileSizeFormatter helper = new FileSizeFormatter();

    private FileSizeFormatter() {
    }

    public String formatSize(Context context, String fileName) throws IOException {
        if (fileName == null) {
            return formatSize(0);
        }
        File contentDir = new File(context.getFilesDir(), "content").getCanonicalFile();
        File file = new File(contentDir, fileName).getCanonicalFile();
        // Both paths are canonical, so ".." segments and links are resolved before the check. A
        // name that resolves outside the content folder, or to the folder itself, fails the prefix
        // test and throws.
        if (!file.getPath().startsWith(contentDir.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return formatSize(sizeOf(file));
    }

    public String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the whole power of 1024 below the count: 3,000,000 bytes gives exp 2, 3000000 /
        // 1048576 is about 2.86, and the result is "2.9 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ROOT, "%.1f %siB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    public long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a path that cannot be listed, so that path's
        // own length is used instead; a missing file counts as 0.
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += sizeOf(child);
        }
        return total;
    }
}
