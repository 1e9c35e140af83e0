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

import kotlin.NotImplementedError;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import download.DownloadRequest;

/**
 * FIFO download queue. activeCount caps the downloads in flight at one, and the head task is the
 * running one.
 */
public final class DownloadManager {
    public static final Companion Companion = new Companion(null);
    private static final String STATUS_UPDATE_ACTION = "com.agylia.action.ITEM_STATUS_UPDATE";
    private static final String TAG = "DownloadManager";
    private int activeCount;
    private final AgyliaApplication application;
    private final AgyliaApplication appHolder;
    private final CloudContentService cloudContent;
    private final Vector<DownloadTask> tasks;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getStatusAction() {
            return DownloadManager.STATUS_UPDATE_ACTION;
        }

        public final String getTag() {
            return DownloadManager.TAG;
        }
    }

    public DownloadManager(AgyliaApplication application) {
        Intrinsics.checkNotNullParameter(application, "application");
        this.application = application;
        this.appHolder = application;
        this.cloudContent = new CloudContentService(application);
        this.tasks = new Vector<>();
    }

    // only one task runs at a time; the head of the queue is started once its launch URL is known
    private final void startNext() {
        // activeCount is increased before the head task is checked; if the head is not PENDING the
        // method returns with the count still raised.
        if (this.activeCount < 1 && this.tasks.size() > 0) {
            this.activeCount++;
            final DownloadTask downloadTask = this.tasks.get(0);
            if (downloadTask.getStatus() != AsyncTask.Status.PENDING) {
                return;
            }
            final CatalogueItem catalogueItem = downloadTask.getItem();
            sendProgress(catalogueItem, DownloadState.PROCESSING, 0);
            // The task only runs once the launch URL comes back; it is given the package URL and
            // the local download path.
            this.cloudContent.requestItemLaunchUrl(catalogueItem, new CloudContentCallback() {
                @Override
                public void onAttachmentResponse(Attachment attachment, String name, String url, String host, ContentRequestResponse requestResponse) {
                    Intrinsics.checkNotNullParameter(attachment, "attachment");
                    Intrinsics.checkNotNullParameter(name, "name");
                    Intrinsics.checkNotNullParameter(url, "url");
                    Intrinsics.checkNotNullParameter(host, "host");
                    Intrinsics.checkNotNullParameter(requestResponse, "requestResponse");
                    throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
                }

                @Override
                public void onItemResponse(CatalogueItem item, ContentRequestResponse requestResponse) {
                    Intrinsics.checkNotNullParameter(item, "item");
                    Intrinsics.checkNotNullParameter(requestResponse, "requestResponse");
                    DownloadManager.this.sendProgress(item, DownloadState.DOWNLOADING, 0);
                    DownloadTask downloadTask2 = downloadTask;
                    String[] strArr = new String[2];
                    strArr[0] = requestResponse.getPackageUrl(item);
                    Context applicationContext = DownloadManager.this.application.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "application.applicationContext");
                    strArr[1] = item.getDownloadPath(applicationContext);
                    downloadTask2.execute(strArr);
                }

                @Override
                public void onUrlResponse(String name, String url, ContentRequestResponse requestResponse) {
                    Intrinsics.checkNotNullParameter(name, "name");
                    Intrinsics.checkNotNullParameter(url, "url");
                    Intrinsics.checkNotNullParameter(requestResponse, "requestResponse");
                }
            }, true);
        }
    }

    /**
     * Cancels and clears the queue but leaves activeCount as it is.
     */
    public final void cancelAll() {
        for (DownloadTask downloadTask : this.tasks) {
            downloadTask.cancel(true);
        }
        this.tasks.clear();
    }

    /**
     * z10 puts the item at the front of the queue. Items that are not downloadable, or are already
     * queued (matched by the same instance), are ignored.
     */
    public final void enqueue(CatalogueItem item, boolean z10) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (!item.isDownloadable()) {
            Log.w(TAG, "addDownloadTask: attempt to download item " + item.getName() + " with ID: " + item.getId() + " of type " + item.getType());
            return;
        }
        synchronized (this.tasks) {
            for (DownloadTask queuedTask : this.tasks) {
                if (queuedTask.getItem() == item) {
                    return;
                }
            }
            // File-type videos whose file name does not end in ".mp4" are flagged for the task to
            // treat differently.
            boolean isNonMp4Video = Intrinsics.areEqual(item.getType(), "file") && Intrinsics.areEqual(item.getFileType(), "Video") && !ce.m_2.P(item.getFileName(), ".mp4", false, 2, null);
            DownloadTask downloadTask = new DownloadTask(this.appHolder, this.application.getApplicationContext(), item, this, isNonMp4Video);
            if (z10) {
                this.tasks.add(0, downloadTask);
            } else {
                this.tasks.add(downloadTask);
            }
            sendProgress(item, DownloadState.QUEUED, 0);
            Log.i(TAG, "addDownloadTask: queued item " + item.getName() + " with ID: " + item.getId() + " for download");
        }
        // Called outside the lock; it starts a download only if none is active.
        startNext();
    }

    /**
     * Records a DownloadRequest for the item, then drops the head and moves the queue on.
     */
    public final void removeItemTask(DownloadTask downloadTask) {
        Intrinsics.checkNotNullParameter(downloadTask, "downloadTask");
        if (this.tasks.contains(downloadTask)) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setItemId(downloadTask.getItem().getId());
            downloadRequest.setDownloadKey(downloadTask.getItem().getDownloadKey());
            downloadRequest.setVersion(downloadTask.getItem().getVersion());
            this.appHolder.getRealmDB().saveDownload(downloadRequest);
            downloadTask.cancel(true);
            // Always removes element 0, whichever task was passed in.
            removeHead(downloadTask);
            startNext();
        }
    }

    /**
     * Decreases activeCount even when the task was never started.
     */
    public final void removePending(DownloadTask downloadItemTask) {
        Intrinsics.checkNotNullParameter(downloadItemTask, "downloadItemTask");
        downloadItemTask.cancel(true);
        this.tasks.remove(downloadItemTask);
        this.activeCount--;
    }

    public final void removeHead(DownloadTask downloadItemTask) {
        Intrinsics.checkNotNullParameter(downloadItemTask, "downloadItemTask");
        this.tasks.get(0).cancel(true);
        this.tasks.removeElementAt(0);
        this.activeCount--;
    }

    /**
     * The state is saved in Realm before the local broadcast, so receivers read the updated state.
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
        q0.a_2.b(this.application.getApplicationContext()).d(intent);
    }

    /**
     * Matches by id rather than by instance; iterates a copy so tasks can be removed during the
     * loop.
     */
    public final void removeItem(CatalogueItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        synchronized (this.tasks) {
            for (DownloadTask downloadTask : new ArrayList<>(this.tasks)) {
                if (downloadTask.getItem().getId().equals(item.getId())) {
                    Intrinsics.checkNotNullExpressionValue(downloadTask, "downloadTask");
                    removePending(downloadTask);
                }
            }
            Unit unit = Unit.INSTANCE;
        }
        item.getRealm().beginTransaction();
        item.setDownloadState(DownloadState.DEFAULT.toString());
        item.getRealm().commitTransaction();
    }
}
