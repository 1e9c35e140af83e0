/*
 * Runs as an AsyncTask. onPreExecute on the main thread marks the item as downloading at 0 and
 * tells the listener it started. doInBackground then copies the URL's bytes to paths[0] on a
 * worker thread, publishing percentages, and onPostExecute records the outcome. Success saves
 * DOWNLOADED at 100 and calls onFinish; failure deletes the partial file and saves DEFAULT with
 * -1.
 */
package download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.download.DownloadListener;
import app.download.DownloadManager;
import app.download.DownloadState;

/**
 * Downloads one rendition of a Vimeo video (the link the screen picked from the video's
 * description) to the path given to execute, the item's local path that the offline player
 * opens. The listener sees the progress; the item's state is saved and broadcast through the
 * download manager.
 */
public final class VimeoDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "VimeoDownloadTask";
    private final DownloadManager manager;
    private final CatalogueItem item;
    private final String fileName;
    private final String url;
    private final String vimeoId;
    private final DownloadListener listener;

    public VimeoDownloadTask(DownloadManager manager, Context context, CatalogueItem item, String fileName, String url, String vimeoId, DownloadListener listener) {
        this.manager = manager;
        this.item = item;
        this.fileName = fileName;
        this.url = url;
        this.vimeoId = vimeoId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        this.manager.sendProgress(this.item, DownloadState.DOWNLOADING, 0);
        this.listener.onDownloadStart();
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // execute must be given at least one path; only the first is used, as the target file.
        File target = new File(paths[0]);
        try {
            // The result is not checked; if the folders cannot be made, opening the
            // FileOutputStream throws an IOException, which the catch handles.
            target.getParentFile().mkdirs();
            URLConnection connection = new URL(this.url).openConnection();
            // Returns -1 when the server sends no length, and then no progress is published.
            int length = connection.getContentLength();
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // total is a long, so total * 100 cannot overflow for large files; for
                        // example, 4,000,000 of 8,000,000 bytes publishes 50.
                        publishProgress((int) (total * 100 / length));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "download of " + this.fileName + " (Vimeo " + this.vimeoId + ") failed: " + e);
            // Only IOException is caught. Deleting the target stops a truncated video staying at
            // the path the player opens.
            target.delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Capped at 99 so a full byte count before the stream is closed does not look finished;
        // completion is reported only through onFinish.
        this.listener.onProgress(Math.min(values[0], 99));
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            this.manager.sendProgress(this.item, DownloadState.DOWNLOADED, 100);
            this.listener.onFinish();
        } else {
            this.manager.sendProgress(this.item, DownloadState.DEFAULT, -1);
        }
    }
}
