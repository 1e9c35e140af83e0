package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one queued item: execute(url, path) fetches the URL the content service signed into
 * the item's download path (a zip package is unpacked there), reports the progress through the
 * manager and hands the queue on when it is done.
 */
public final class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "DownloadTask";
    private final CatalogueItem item;
    private final DownloadManager manager;
    // file-type videos not in mp4 come as zip packages
    private final boolean nonMp4Video;

    public DownloadTask(AgyliaApplication application, Context context, CatalogueItem item, DownloadManager manager, boolean nonMp4Video) {
        this.item = item;
        this.manager = manager;
        this.nonMp4Video = nonMp4Video;
    }

    public final CatalogueItem getItem() {
        return this.item;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // strings[0] is the URL and strings[1] the target path.
        String url = strings[0];
        File target = new File(strings[1]);
        // Only the URL's path is tested, so a query string on a signed URL does not hide a ".zip"
        // ending.
        String urlPath = Uri.parse(url).getPath();
        boolean zipped = this.nonMp4Video || (urlPath != null && urlPath.endsWith(".zip"));
        // A package lands beside the target as target.zip, which leaves the target path free for
        // the unpacked files.
        File download = zipped ? new File(target.getPath() + ".zip") : target;
        try {
            download.getParentFile().mkdirs();
            URLConnection connection = new URL(url).openConnection();
            // This is -1 when the server sends no length, and progress is then not published.
            int length = connection.getContentLength();
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(download)) {
                byte[] buffer = new byte[8192];
                // A long total keeps total * 100 from overflowing: 30 MB times 100 is past the int
                // range.
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    output.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // For example, 4096 of 8192 bytes gives 50.
                        publishProgress((int) (total * 100 / length));
                    }
                }
            }
            if (isCancelled()) {
                // The partial file is removed. After a cancel, AsyncTask calls onCancelled rather
                // than onPostExecute, so this false is not delivered there.
                download.delete();
                return false;
            }
            if (zipped) {
                ZipExtractor.INSTANCE.unzip(download.getPath(), target.getPath());
                download.delete();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "download of " + this.item.getId() + " failed: " + e);
            download.delete();
            // a package unpacked only in part is no copy of the item
            FileUtils.INSTANCE.deleteRecursively(target);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // 100 is only sent once the file is in place
        this.manager.sendProgress(this.item, DownloadState.DOWNLOADING, Math.min(values[0], 99));
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            this.manager.sendProgress(this.item, DownloadState.DOWNLOADED, 100);
            // On success the queue is handed on; on failure the item is dropped from the manager
            // instead.
            this.manager.removeItemTask(this);
        } else {
            // -1 tells the screens the item has no copy
            this.manager.sendProgress(this.item, DownloadState.DEFAULT, -1);
            this.manager.removeItem(this.item);
        }
    }
}
