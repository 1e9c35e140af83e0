/*
 * Callbacks a download reports to: its start, progress values and finish.
 */
package app.download;

public interface DownloadListener {
    void onFinish();

    void onProgress(int progress);

    void onDownloadStart();
}
