/*
 * File helpers: depth-first deletion of a file or directory tree, and reading one line of a text
 * file by its index.
 */
package app.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class FileUtils {
    public static final FileUtils INSTANCE = new FileUtils();

    private FileUtils() {
    }

    public final void deleteRecursively(File fileOrDirectory) {
        Intrinsics.checkNotNullParameter(fileOrDirectory, "fileOrDirectory");
        if (fileOrDirectory.isDirectory()) {
            File[] listFiles = fileOrDirectory.listFiles();
            // Children are deleted first because File.delete removes a directory only when it is
            // empty.
            for (File child : listFiles) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * lineNum is zero-based, and the whole file is read into a list first. If the file is missing
     * the list is empty and get throws IndexOutOfBoundsException, as it also does when lineNum is
     * past the last line.
     */
    public final String readLine(int lineNum, String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        ArrayList<String> lines = new ArrayList<>();
        File file = new File(path);
        if (file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                lines.add(readLine);
            }
        }
        return lines.get(lineNum);
    }
}
