/*
 * Deletes a file or directory on a background thread and then updates whatever object was passed
 * along with the path. execute takes two arguments, the path first and a target second.
 * doInBackground removes the path if it exists and hands the target to onPostExecute on the main
 * thread. There, the target's type decides the follow-up: a list adapter is refreshed, a landing
 * fragment's download is reset, or a catalogue item is set back to DEFAULT and a status broadcast
 * is sent.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment;

import enrol.ItemListAdapter;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteFileTask extends AsyncTask<Object, Object, Object> {
    private static final String TAG = "DeleteFileTask";
    private final Context context;

    public DeleteFileTask(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        Intrinsics.checkNotNullParameter(objects, "objects");
        File file = new File((String) objects[0]);
        if (file.exists()) {
            FileUtils.INSTANCE.deleteRecursively(file);
        }
        // The second argument is returned unchanged so onPostExecute can act on it. It is returned
        // even when nothing was deleted.
        return objects[1];
    }

    @Override
    protected void onPostExecute(Object o) {
        Intrinsics.checkNotNullParameter(o, "o");
        super.onPostExecute(o);
        if (o instanceof ItemListAdapter) {
            ((ItemListAdapter) o).notifyDataSetChanged();
        }
        if (o instanceof FileLandingFragment) {
            ((FileLandingFragment) o).resetDownload();
        }
        if (o instanceof CatalogueItem) {
            CatalogueItem catalogueItem = (CatalogueItem) o;
            catalogueItem.getRealm().beginTransaction();
            catalogueItem.setDownloadState(DownloadState.DEFAULT.toString());
            catalogueItem.getRealm().commitTransaction();
            String name = catalogueItem.getName();
            Intrinsics.checkNotNull(name);
            Log.i(TAG, "onPostExecute: sending deleted notification for: " + name);
            Intent intent = new Intent();
            intent.setAction(DownloadManager.Companion.getStatusAction());
            intent.putExtra("id", catalogueItem.getId());
            // A progress of -1 on the shared status action is what signals the deletion to
            // receivers.
            intent.putExtra("progress", -1);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }
}
