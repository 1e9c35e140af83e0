/*
 * Download states, stored on a catalogue item as their name strings.
 */
package app.download;

public enum DownloadState {
    DEFAULT,
    DOWNLOADED,
    DOWNLOADING,
    QUEUED,
    PROCESSING
}
