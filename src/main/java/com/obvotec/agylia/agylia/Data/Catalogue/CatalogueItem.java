/*
 * A catalogue item stored in Realm, together with the rules that classify it by its type string
 * and place its local copy in the "content" folder under the app's files folder. Fields marked
 * @Ignore live only on one instance. fromRealm prefers the stored copy. refreshState and
 * markAsLaunched change the stored object inside Realm transactions. The playback position is kept
 * outside Realm, in shared preferences.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import android.app.Activity;
import android.content.Context;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.CustomUi.AttachmentsHost;
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope;
import com.obvotec.agylia.agylia.FileSizeFormatter;
import com.obvotec.agylia.agylia.RealmStore;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.UpdateSessionEnrolmentParams;

import java.io.File;

import app.download.DownloadState;
import billing.BillingService;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class CatalogueItem extends RealmObject {
    /**
     * fromRealm looks the item up by this key and falls back to id when the key is unset.
     */
    @PrimaryKey
    private String primaryKey;
    private String id;
    private String name;
    private String title;
    private String description;
    private String imageUrl;
    private String type;
    private String subType;
    private String fileType;
    // what the item shows, apart from how it is delivered: a Vimeo link's is "Video"
    private String mediaType;
    private String url;
    private String fileName;
    private String filePath;
    private String launchPath;
    private long size;
    private int version;
    private String status;
    private String resultStatus;
    private String targeting;
    private String displayType;
    private int displayOrder;
    private String displayName;
    private String xAll;
    /**
     * Kept as the enum's name because the store holds strings. getDownloadState turns it back into
     * the enum, and a new item starts as DEFAULT.
     */
    private String downloadState = DownloadState.DEFAULT.toString();
    private String downloadKey;
    private String activityId;
    private String enrolmentMode;
    private String enrolmentStatus;
    private String registrationStatus;
    private String kind;
    /**
     * The lists start empty, so an item built outside Realm never hands out null.
     */
    private RealmList<String> categoryIds = new RealmList<>();
    private RealmList<Entire> entires = new RealmList<>();
    private RealmList<Session> sessions = new RealmList<>();
    /**
     * Not stored by Realm, so a value set here is never written with the item.
     */
    @Ignore
    private boolean available = true;
    @Ignore
    private String locale;
    @Ignore
    private transient Activity activity;

    /**
     * The type strings that the classification methods compare against, ignoring letter case.
     */
    public static final class Companion {
        private Companion() {
        }

        public static String getLinkType() {
            return "link";
        }

        public static String getCourseType() {
            return "course";
        }

        public static String getPackageType() {
            return "package";
        }

        public static String getBridgeType() {
            return "bridge";
        }

        public static String getHostedType() {
            return "hosted";
        }

        public static String getVideoType() {
            return "video";
        }

        public static String getResourceType() {
            return "resource";
        }
    }

    /**
     * The enrol and unenrol actions reuse the values that UpdateSessionEnrolmentParams sends, so
     * the two always match.
     */
    public static final class constants {
        public static final String registrationTag = "Registered";
        public static final String excludedKind = "Interest";
        public static final String enrolAction = UpdateSessionEnrolmentParams.ENROL_STATUS;
        public static final String unenrolAction = UpdateSessionEnrolmentParams.UNENROL_STATUS;
    }

    public static final class statusNames {
        /**
         * markAsLaunched compares status with this label exactly, so letter case matters and
         * "completed" would not match.
         */
        public static String completedLabel() {
            return "Completed";
        }
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /** The title the item's screen shows: its title, or its name when it has none. */
    public String getDisplayTitle() {
        // An empty title counts as none: title "" with name "Safety" gives "Safety".
        return title != null && !title.isEmpty() ? title : name;
    }

    /** The item as a log line names it: its id and title. */
    public String getDebugName() {
        return id + " " + getDisplayTitle();
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getFileType() {
        return fileType;
    }

    public String getMediaType() {
        return mediaType;
    }

    /** The item's web address; "" for an item that has none (files). */
    public String getUrl() {
        // getStartUrl reads the field directly, so it can still return null.
        return url != null ? url : "";
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLaunchPath() {
        return launchPath;
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getTargeting() {
        return targeting;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Matches the stored name against each state's toString; a null or unknown name falls back to
     * DEFAULT instead of failing.
     */
    public DownloadState getDownloadState() {
        for (DownloadState state : DownloadState.values()) {
            if (state.toString().equals(downloadState)) {
                return state;
            }
        }
        return DownloadState.DEFAULT;
    }

    public String getDownloadStateName() {
        return downloadState;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getEnrolmentMode() {
        return enrolmentMode;
    }

    public String getEnrolmentStatus() {
        return enrolmentStatus;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public String getKind() {
        return kind;
    }

    public RealmList<String> getCategoryIds() {
        return categoryIds;
    }

    public RealmList<Entire> getEntires() {
        return entires;
    }

    public RealmList<Session> getSessions() {
        return sessions;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Course, package, bridge and hosted items count as packaged, in any letter case; a null type
     * does not.
     */
    public boolean isPackaged() {
        return Companion.getCourseType().equalsIgnoreCase(type) || Companion.getPackageType().equalsIgnoreCase(type)
                || Companion.getBridgeType().equalsIgnoreCase(type) || Companion.getHostedType().equalsIgnoreCase(type);
    }

    /**
     * Only links are not downloadable, so an item with a null type counts as downloadable.
     */
    public boolean isDownloadable() {
        return !Companion.getLinkType().equalsIgnoreCase(type);
    }

    /**
     * Every packaged type reads "Course". A file reports its file type, so type "FILE" with
     * fileType "pdf" gives "pdf". Any other item gives its own type.
     */
    public String getItemType() {
        if (isPackaged()) {
            return "Course";
        }
        return "file".equalsIgnoreCase(type) ? fileType : type;
    }

    /** Where the item's copy is: a packaged course's extracted folder, else its own file. */
    public String getLocalPath(Context context) {
        if (isPackaged()) {
            return getContentPath(context);
        }
        // A file keeps its own name under content, or its id when it has no name: id "42" with no
        // fileName gives <files>/content/42.
        return new File(new File(context.getFilesDir(), "content"), fileName != null ? fileName : id).getAbsolutePath();
    }

    public String getContentPath(Context context) {
        return new File(new File(context.getFilesDir(), "content"), id).getAbsolutePath();
    }

    public String getDownloadPath(Context context) {
        return getLocalPath(context);
    }

    public boolean isDownloaded(Context context) {
        // The copy counts as present when anything at all exists at the path, file or folder,
        // whatever its size.
        return new File(getDownloadPath(context)).exists();
    }

    public String getStartUrl(Context context) {
        // Prefers the local copy, so an item opens from the device once it has been downloaded.
        return isDownloaded(context) ? getDownloadPath(context) : url;
    }

    public long getDownloadedSize(Context context) {
        return FileSizeFormatter.helper.sizeOf(new File(getDownloadPath(context)));
    }

    /** The learner finished the item (the course player's end, a video played to its end). */
    public void markCompleted(AgyliaApplication application) {
        application.getRealmDB().markItemCompleted(this);
    }

    /** The learner started the item: one not completed yet is stored as in progress. */
    public void markAsLaunched(AgyliaApplication application) {
        // A null status is not the completed label, so it also becomes "InProgress", while a
        // completed item is left as it is. The write runs in a transaction because stored Realm
        // objects can only be changed inside one.
        if (!statusNames.completedLabel().equals(status)) {
            application.getRealmDB().getRealm().executeTransaction(realm -> status = "InProgress");
        }
    }

    public HomeItemEntry toHomeItemEntry() {
        return new HomeItemEntry(id, name, description != null ? description : "", imageUrl, "ce://" + id);
    }

    public CatalogueItem fromRealm(RealmStore store) {
        // Returns the stored copy when the store has one under that key, and otherwise this same
        // instance.
        CatalogueItem stored = store.getCatalogueItem(primaryKey != null ? primaryKey : id);
        return stored != null ? stored : this;
    }

    /** False only in an e-commerce scope for an item the billing service has not seen paid. */
    public boolean isAccessibleTo(AgyliaApplication application) {
        ApplicationScope scope = application.getScope();
        // A null scope or a null e-commerce flag counts as off; only a scope whose flag is
        // Boolean.TRUE checks whether the item is paid.
        return scope == null || !Boolean.TRUE.equals(scope.getEcommerce()) || BillingService.isPaid(id);
    }

    /** Asks the billing service whether the item is bought; its answer switches the host's controls. */
    public void purchase(BaseActivity activity, AttachmentsHost host) {
        // The host's controls are enabled exactly when the billing service reports the item as
        // paid at the moment of the call.
        host.setControlsEnabled(BillingService.isPaid(id));
    }

    /** Asks the billing service for access to the item; its answer switches the host's controls. */
    public void requestAccess(BaseActivity activity, AttachmentsHost host) {
        // The same check as purchase: both access and purchase come down to whether the item is
        // paid.
        host.setControlsEnabled(BillingService.isPaid(id));
    }

    /** The stored download state again from the files: downloaded exactly when the copy exists. */
    public void refreshState(AgyliaApplication application) {
        boolean downloaded = isDownloaded(application);
        // Writes only when the file and the state disagree. A DOWNLOADED item whose copy is gone
        // returns to DEFAULT, and a copy found under any other state becomes DOWNLOADED. A state
        // other than DOWNLOADED with no copy is left alone.
        if (downloaded != (getDownloadState() == DownloadState.DOWNLOADED)) {
            // Writes through the item's own Realm, so this needs an item that is stored; the state
            // persists only once the transaction is committed.
            getRealm().beginTransaction();
            setDownloadState((downloaded ? DownloadState.DOWNLOADED : DownloadState.DEFAULT).toString());
            getRealm().commitTransaction();
        }
    }

    /** Where the learner left this item's audio or video, in milliseconds (0 at first). */
    public long getPlaybackPosition(Activity activity) {
        // Positions are kept in the private "playback" preferences, keyed by item id, so they
        // survive restarts without touching Realm.
        return activity.getSharedPreferences("playback", Context.MODE_PRIVATE).getLong(id, 0);
    }

    public void setPlaybackPosition(Activity activity, long position) {
        // apply writes to disk in the background, but a read straight afterwards already sees the
        // new value.
        activity.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().putLong(id, position).apply();
    }

    /** The language the item is shown in: the activity's, when an item screen reopens it. */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /** The activity whose screen shows the item. */
    public void attach(Activity activity) {
        // Only this instance holds the activity: the field is neither stored by Realm nor
        // serialized.
        this.activity = activity;
    }
}
