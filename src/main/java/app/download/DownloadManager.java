/*
 * Runs catalogue item downloads one at a time and keeps each item's stored download state and the
 * UI broadcasts in step with the queue. enqueue adds a DownloadTask and calls startNext. startNext
 * takes the head of the queue, marks it PROCESSING and asks CloudContentService for the item's
 * launch URL. In the callback it marks the item DOWNLOADING and executes the task with the package
 * URL and local path. When a task is finished or dropped, removeItemTask, removePending or
 * removeItem take it out and free the active slot, and startNext moves on. Every state change is
 * written to the item inside a database transaction and broadcast with the status action.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.Data.Attachment;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback;
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService;
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse;

import java.util.ArrayList;
import java.util.Vector;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import download.DownloadRequest;

/**
 * FIFO download queue. activeCount caps the downloads in flight at one, and activeTask is the
 * running one.
 */
public final class DownloadManager {
    public static final Companion Companion = new Companion(null);
    /**
     * Action of every status broadcast. Receivers read the item id from the "id" extra and a
     * number from "progress".
     */
    private static final String STATUS_UPDATE_ACTION = "com.agylia.action.ITEM_STATUS_UPDATE";
    private static final String TAG = "DownloadManager";
    /**
     * Lowered by removePending only when the removed task is activeTask, and set to zero by
     * cancelAll.
     */
    private int activeCount;
    // the task started by startNext, until it is removed
    private DownloadTask activeTask;
    private final AgyliaApplication application;
    /**
     * Both fields hold the same application object. appHolder supplies the database and the task
     * setup, and application supplies the context.
     */
    private final AgyliaApplication appHolder;
    private final CloudContentService cloudContent;
    /**
     * The queue. A task enqueued with atFront can be placed ahead of the running one without
     * stopping it, because startNext checks activeCount before looking at the head.
     */
    private final Vector<DownloadTask> tasks;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // static, so Kotlin callers reach it as DownloadManager.Companion.getStatusAction() too
        public static String getStatusAction() {
            return DownloadManager.STATUS_UPDATE_ACTION;
        }

        public final String getTag() {
            return DownloadManager.TAG;
        }
    }

    /**
     * Builds an empty queue and a CloudContentService bound to the application. Nothing starts
     * until enqueue.
     */
    public DownloadManager(AgyliaApplication application) {
        Intrinsics.checkNotNullParameter(application, "application");
        this.application = application;
        this.appHolder = application;
        this.cloudContent = new CloudContentService(application);
        this.tasks = new Vector<>();
    }

    // only one task runs at a time; the head of the queue is started once its launch URL is known
    private final void startNext() {
        if (this.activeCount < 1 && this.tasks.size() > 0) {
            final DownloadTask downloadTask = this.tasks.get(0);
            // A head that has already been executed or cancelled is no longer PENDING, so it is
            // left alone. An AsyncTask can be executed only once.
            if (downloadTask.getStatus() != AsyncTask.Status.PENDING) {
                return;
            }
            // The slot is taken before the asynchronous URL request, so another enqueue during the
            // request does not start a second task.
            this.activeCount++;
            this.activeTask = downloadTask;
            final CatalogueItem catalogueItem = downloadTask.getItem();
            sendProgress(catalogueItem, DownloadState.PROCESSING, 0);
            // Only onItemLaunchUrl acts. The attachment and name callbacks are left empty.
            this.cloudContent.requestItemLaunchUrl(catalogueItem, new CloudContentCallback() {
                @Override
                public void onAttachmentLaunchUrl(Attachment attachment, String name, String url, String host, ContentRequestResponse requestResponse) {
                }

                @Override
                public void onItemLaunchUrl(CatalogueItem item, ContentRequestResponse requestResponse) {
                    Intrinsics.checkNotNullParameter(item, "item");
                    Intrinsics.checkNotNullParameter(requestResponse, "requestResponse");
                    // the task was cancelled while its URL was asked for
                    if (downloadTask.isCancelled()) {
                        return;
                    }
                    DownloadManager.this.sendProgress(item, DownloadState.DOWNLOADING, 0);
                    // Index 0 holds the package URL and index 1 the local download path for the
                    // item.
                    String[] urlAndPath = new String[2];
                    urlAndPath[0] = requestResponse.getPackageUrl(item);
                    Context applicationContext = DownloadManager.this.application.getApplicationContext();
                    urlAndPath[1] = item.getDownloadPath(applicationContext);
                    downloadTask.execute(urlAndPath);
                }

                @Override
                public void onNameLaunchUrl(String name, String url, ContentRequestResponse requestResponse) {
                    Intrinsics.checkNotNullParameter(name, "name");
                    Intrinsics.checkNotNullParameter(url, "url");
                    Intrinsics.checkNotNullParameter(requestResponse, "requestResponse");
                }
            }, true);
        }
    }

    /**
     * Cancels and clears the queue; no download is active afterwards.
     */
    public final void cancelAll() {
        // cancel(true) is called on every queued task, started or not. Clearing afterwards drops
        // them without saving a DownloadRequest.
        for (DownloadTask downloadTask : this.tasks) {
            downloadTask.cancel(true);
        }
        this.tasks.clear();
        this.activeCount = 0;
        this.activeTask = null;
    }

    /**
     * atFront puts the item at the front of the queue. Items that are not downloadable, or already
     * queued (matched by the same instance), are ignored.
     */
    public final void enqueue(CatalogueItem item, boolean atFront) {
        Intrinsics.checkNotNullParameter(item, "item");
        // A rejected item gets no state change and no broadcast, only a logged warning.
        if (!item.isDownloadable()) {
            Log.w(TAG, "addDownloadTask: attempt to download item " + item.getName() + " with ID: " + item.getId() + " of type " + item.getType());
            return;
        }
        synchronized (this.tasks) {
            // Example: a second CatalogueItem object loaded for the same id passes this check and
            // gets its own task.
            for (DownloadTask queuedTask : this.tasks) {
                if (queuedTask.getItem() == item) {
                    return;
                }
            }
            // Example: a file item of media type Video named clip.webm gives true, clip.mp4 gives
            // false, and any item that is not a file gives false.
            boolean isNonMp4Video = Intrinsics.areEqual(item.getType(), "file") && Intrinsics.areEqual(item.getMediaType(), "Video") && !item.getFileName().endsWith(".mp4");
            DownloadTask downloadTask = new DownloadTask(this.appHolder, this.application.getApplicationContext(), item, this, isNonMp4Video);
            if (atFront) {
                this.tasks.add(0, downloadTask);
            } else {
                this.tasks.add(downloadTask);
            }
            // QUEUED is written and broadcast with progress 0 while the lock is held. startNext
            // then runs outside the lock.
            sendProgress(item, DownloadState.QUEUED, 0);
            Log.i(TAG, "addDownloadTask: queued item " + item.getName() + " with ID: " + item.getId() + " for download");
        }
        // Starts the head only when no task is active; otherwise the new task waits.
        startNext();
    }

    /**
     * Records a DownloadRequest for the item, then drops the task and moves the queue on.
     */
    public final void removeItemTask(DownloadTask downloadTask) {
        Intrinsics.checkNotNullParameter(downloadTask, "downloadTask");
        // A task no longer in the queue, for example after cancelAll or removeItem, is ignored, so
        // no download is recorded for it.
        if (this.tasks.contains(downloadTask)) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setItemId(downloadTask.getItem().getId());
            downloadRequest.setDownloadKey(downloadTask.getItem().getDownloadKey());
            // the version downloaded, which openCatalogueItem compares to drop a stale copy
            downloadRequest.setVersion(downloadTask.getItem().getVersion());
            this.appHolder.getRealmDB().saveDownload(downloadRequest);
            // The task itself is cancelled. Then removeHead frees the active slot if this was the
            // active task, and only after that is the next head started.
            downloadTask.cancel(true);
            removeHead(downloadTask);
            startNext();
        }
    }

    /**
     * Decreases activeCount only when the task was the one started.
     */
    public final void removePending(DownloadTask downloadItemTask) {
        Intrinsics.checkNotNullParameter(downloadItemTask, "downloadItemTask");
        downloadItemTask.cancel(true);
        this.tasks.remove(downloadItemTask);
        // Example: removing a task that was queued but never started leaves activeCount at 1 for
        // the running one.
        if (downloadItemTask == this.activeTask) {
            this.activeCount--;
            this.activeTask = null;
        }
    }

    public final void removeHead(DownloadTask downloadItemTask) {
        Intrinsics.checkNotNullParameter(downloadItemTask, "downloadItemTask");
        removePending(downloadItemTask);
    }

    /**
     * The item's state is written in a transaction before the broadcast, so a receiver that reads
     * the item sees the new state.
     */
    public final void sendProgress(CatalogueItem item, DownloadState downloadState, int progress) {
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(downloadState, "downloadState");
        Log.i(TAG, "onProgressUpdate: Sending progress update for content " + item.getName() + " ID: " + item.getId() + " progress: " + progress);
        Intent intent = new Intent();
        intent.setAction(STATUS_UPDATE_ACTION);
        intent.putExtra("id", item.getId());
        intent.putExtra("progress", progress);
        item.getRealm().beginTransaction();
        item.setDownloadState(downloadState.toString());
        item.getRealm().commitTransaction();
        LocalBroadcastManager.getInstance(this.application.getApplicationContext()).sendBroadcast(intent);
    }

    public final void removeItem(CatalogueItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        synchronized (this.tasks) {
            // Iterates over a copy because removePending removes from tasks inside the loop.
            // Matching here is by id, unlike enqueue's check by reference.
            for (DownloadTask downloadTask : new ArrayList<>(this.tasks)) {
                if (downloadTask.getItem().getId().equals(item.getId())) {
                    removePending(downloadTask);
                }
            }
        }
        // The item is reset to DEFAULT even when no task matched. No broadcast is sent here.
        item.getRealm().beginTransaction();
        item.setDownloadState(DownloadState.DEFAULT.toString());
        item.getRealm().commitTransaction();
        // If the removed task was the active one, the next head starts now.
        startNext();
    }
}
