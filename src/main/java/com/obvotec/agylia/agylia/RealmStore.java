/*
 * Wraps one encrypted Realm database that stores the signed-in user, profile, catalogue,
 * application config, downloads and notifications, and exposes save, query and clear operations
 * over it. The constructor opens the database through buildConfig, which gets the 64-byte
 * encryption key from getOrCreateKey; that key is kept in encrypted shared preferences. Every read
 * and write goes through the single Realm instance held in the realm field, so a store is bound to
 * the thread that created it. Most saves first delete the existing rows of a type, so only the
 * latest user, profile, config and catalogue are kept.
 */
package com.obvotec.agylia.agylia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig;
import com.obvotec.agylia.agylia.Data.Application.ApplicationService;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.Data.Catalogue.Category;
import com.obvotec.agylia.agylia.Data.Catalogue.Entire;
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse;

import download.DownloadRequest;
import notification.StoredNotification;
import profile.ProfileMap;
import profile.UserProfileEntry;
import app.download.DownloadState;
import util.HexUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import kotlin.collections.CollectionsKt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RealmStore {
  private static final String LOG_TAG = "RealmDB";

  private Context context;
  private final String TAG = LOG_TAG;
  /**
   * Opened in the constructor and shared by every method; getRealm hands the same instance to
   * callers.
   */
  private Realm realm;

  public RealmStore(Context context) throws GeneralSecurityException, IOException {
    this.context = context;
    RealmConfiguration config = buildConfig();

    try {
      realm = Realm.getInstance(config);
    } catch (Exception e) {
      Log.e(TAG, "Error initializing Realm", e);

      // The stored database could not be opened: drop it and its key, then start fresh
      try {
        Realm.deleteRealm(config);
      } catch (Exception e2) {
        Log.e(TAG, "Error deleting bad Realm DB");
      }

      try {
        clearPreferences();
      } catch (Exception e2) {
        Log.e(TAG, "Error clearing shared key");
      }

      // The config is built again, not reused, because clearing the preferences removed the stored
      // key, so getOrCreateKey now makes and stores a new one that matches the new empty file.
      realm = Realm.getInstance(buildConfig());
    }
  }

  public RealmConfiguration buildConfig() throws GeneralSecurityException, IOException {
    // A schema change wipes the database instead of migrating it. Queries and writes are allowed
    // on the main thread, which several of the blocking calls below rely on.
    return new RealmConfiguration.Builder()
            .name("V" + 9)
            .schemaVersion(9)
            .encryptionKey(getOrCreateKey())
            .deleteRealmIfMigrationNeeded()
            .allowQueriesOnUiThread(true)
            .allowWritesOnUiThread(true)
            .build();
  }

  public UserProfile getSavedUser() {
    UserProfile profile = realm.where(UserProfile.class).findFirst();

    RealmResults<UserProfileEntry> list = realm.where(UserProfileEntry.class).findAll();

    // Each stored entry is copied into the map of the first saved profile as a string pair. If no
    // profile exists, the entries are ignored and null is returned.
    for (UserProfileEntry e : CollectionsKt.toList(list)) {
      if (profile != null) {
        profile.getProfile().put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      }
    }

    if (profile == null) {
      Log.w(TAG, "getSavedUser: returning null");
    }

    return profile;
  }

  public SharedPreferences getEncryptedPreferences() throws GeneralSecurityException, IOException {
      String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

      // Keys are encrypted deterministically with AES256-SIV so a lookup such as "KEY" finds the
      // same entry each time. Values use AES256-GCM under a master key held in the Android
      // Keystore.
      return EncryptedSharedPreferences.create(
              "as",
              masterKeyAlias,
              context,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
  }


  public SignInResponse getSignedInUser() {
    SignInResponse signInResponse = realm.where(SignInResponse.class).findFirst();

    if (signInResponse == null) {
      Log.w(TAG, "getSignedInUser: returning null");
    }

    return signInResponse;
  }

  public int getUnreadNotificationCount() {
    // Counts only notifications whose read flag is false. The long count is narrowed to int.
    return (int) realm.where(StoredNotification.class).findAll().where().equalTo("read", false).count();
  }

  public RealmResults<StoredNotification> getNotificationsQuery() {
    return realm.where(StoredNotification.class).findAll();
  }

  public void markItemCompleted(CatalogueItem item) {
    // Realm throws if a transaction is already open on this thread, so this must not be called
    // from inside another write.
    realm.beginTransaction();
    item.setStatus("Completed");
    realm.insertOrUpdate(item);
    realm.commitTransaction();
  }


  public void saveUserProfile(UserProfile userProfile) {
    realm.executeTransaction(realm1 -> {
      // All three tables are cleared first, so only one profile and one set of entries are stored
      // at a time.
      realm1.delete(UserProfile.class);
      realm1.delete(ProfileMap.class);
      realm1.delete(UserProfileEntry.class);

      realm1.insertOrUpdate(userProfile);

      ProfileMap profileMap = new ProfileMap();

      Set<String> keys = userProfile.getProfile().keySet();

      for (String k : keys) {
        UserProfileEntry profileEntry = new UserProfileEntry();
        profileEntry.setKey(k);

        String value = String.valueOf(userProfile.getProfile().get(k));

        // Lists are stored without their surrounding brackets
        if (userProfile.getProfile().get(k) instanceof ArrayList) {
          // For example, a list printed as "[a, b]" is stored as "a, b", and an empty list "[]"
          // becomes an empty string.
          value = value.substring(1, value.length() - 1);
        }

        profileEntry.setValue(value);
        profileMap.getEntries().add(profileEntry);
      }

      realm1.insertOrUpdate(profileMap);
    });

    Log.i(TAG, "saveUserProfile: saved user profile for: " + userProfile.getUsername());
  }

  public void saveUser(SignInResponse signInResponse) {
    Log.i(TAG, "saveUser: saving user with name: " + signInResponse.getUserName());

    realm.executeTransaction(realm1 -> {
      realm1.delete(SignInResponse.class);
      realm1.insertOrUpdate(signInResponse);
    });
  }


  public void saveCatalogue(final UserCatalogue userCatalogue, final DataChangeListener callBack) {
    // Runs as its own transaction before the one below, so the old catalogue is already gone when
    // the new one is written.
    clearCatalogue();

    this.realm.executeTransaction(realm1 -> {
      realm1.where(Entire.class).findAll().deleteAllFromRealm();

      // The listener is registered inside the transaction on the same Realm instance and fires
      // callBack on every later change, not only for this save; the previous save's listener is
      // removed first, so one listener is kept.
      realm1.removeAllChangeListeners();
      realm1.addChangeListener(o -> {
        Log.v("REALM", "DATA CHANGED");
        callBack.onDataChanged();
        realm1.refresh();
      });

      for (CatalogueItem item : userCatalogue.getItems()) {
        // The primary key is taken from the id, so two items with the same id end up as one row
        // after insertOrUpdate.
        item.setPrimaryKey(item.getId());

        try {
          if (!"NotDirectlyTargeted".equals(item.getTargeting()) || "NotDirectlyTargeted".equals(item.getTargeting())) {
            // The display name joins the id, name, size and the formatted size of the item's file.
            // A failure while reading the file leaves the previous display name unchanged.
            item.setDisplayName(item.getId() + " " + item.getName() + "  " + item.getSize() + " " + FileSizeFormatter.helper.formatSize(RealmStore.this.context, item.getFileName()));
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (item.isDownloaded(RealmStore.this.context)) {
          // Items whose file is already present on the device are marked as downloaded, so the
          // stored state matches local storage.
          item.setDownloadState(DownloadState.DOWNLOADED.toString());
        }
      }

      for (Category category : userCatalogue.getCategories()) {
        String catId = category.getId();
        category.setId(catId);
      }

      realm1.insertOrUpdate(userCatalogue);
    });
  }

  public void updateUserProfile(UserProfile userProfile) {
    realm.executeTransaction(realm1 -> {
      // The profile map and its entries are replaced here, so keys missing from the new profile do
      // not linger; the UserProfile row is left as it is.
      realm1.delete(ProfileMap.class);
      realm1.delete(UserProfileEntry.class);
      ProfileMap profileMap = new ProfileMap();

      Set<String> ids = userProfile.getProfile().keySet();

      UserProfileEntry entry = new UserProfileEntry();

      for (String k : ids) {
        entry = new UserProfileEntry();
        entry.setKey(k);

        String value = String.valueOf(userProfile.getProfile().get(k));

        // Lists are formatted the same way as in saveUserProfile, so both paths store identical
        // values for the same profile.
        if (userProfile.getProfile().get(k) instanceof ArrayList) {
          value = value.substring(1, value.length() - 1);
        }

        entry.setValue(value);
        profileMap.getEntries().add(entry);
      }

      realm1.insertOrUpdate(profileMap);
    });
  }

  public void saveApplicationConfig(ApplicationConfig applicationConfig) {
    // The config has no key, so the previous one and its services are removed first and the new
    // one replaces them.
    realm.executeTransaction(realm1 -> {
      realm1.delete(ApplicationConfig.class);
      realm1.delete(ApplicationService.class);
      realm1.insert(applicationConfig);
    });
  }

  public void saveDownload(DownloadRequest download) {
    realm.beginTransaction();
    // insertOrUpdate replaces an existing download with the same primary key instead of adding a
    // second row.
    realm.insertOrUpdate(download);
    realm.commitTransaction();
  }

  public void saveNotification(StoredNotification note) {
    realm.beginTransaction();
    // A notification with an existing primary key overwrites the stored one, keeping its row
    // unique.
    realm.insertOrUpdate(note);
    realm.commitTransaction();
  }

  public void clearPreferences() throws GeneralSecurityException, IOException {
    SharedPreferences sharedPreferences = getEncryptedPreferences();
    // This also removes the database key, so the next getOrCreateKey creates a new one, and a
    // database encrypted with the old key can no longer be opened. apply writes in the background.
    sharedPreferences.edit().clear().apply();
  }

  public void clearRealmData() {
    // Removes the objects of every class but keeps the file and its key, so the store stays usable
    // afterwards.
    realm.executeTransaction(realm1 -> realm1.deleteAll());
    Log.i(TAG, "clearRealmData: clearing all data");
  }


  // Returns the stored Realm encryption key, creating and storing a random one on first use
  public byte[] getOrCreateKey() throws GeneralSecurityException, IOException {
    SharedPreferences sharedPrefs = getEncryptedPreferences();
    String value = sharedPrefs.getString("KEY", "");
    // Realm requires a 64-byte encryption key, and new keys are filled to that length.
    byte[] key = new byte[64];

    if (value.length() > 0) {
      // A stored key is kept as a hex string and decoded back into bytes.
      key = HexUtils.hexStringToByteArray(value);
    } else {
      SecureRandom random = new SecureRandom();
      random.nextBytes(key);
      String s = HexUtils.bytesToHex(key);
      // Written synchronously: the key is used right away, so it must be stored before the
      // database is encrypted with it.
      sharedPrefs.edit().putString("KEY", s).commit();
    }

    return key;
  }

  public void clearCatalogue() {
    deleteCatalogue();
  }

  public void deleteCatalogue() {
    realm.executeTransaction(realm1 -> {
      realm1.delete(CatalogueItem.class);
      realm1.delete(Category.class);
      realm1.delete(UserCatalogue.class);
      realm1.delete(Entire.class);
    });
  }

  public RealmResults<Entire> getEntiresForItem(String id) {
    // Returns every entry whose itemId matches, and an empty result when there is none.
    return realm.where(Entire.class).equalTo("itemId", id).findAll();
  }

  public StoredNotification getNotificationByKey(String pkey) {
    // The key must exist: first on an empty result throws instead of returning null, unlike the
    // catalogue and download lookups below.
    return realm.where(StoredNotification.class).equalTo("primaryKey", pkey).findAll().first();
  }

  public List<StoredNotification> getNotifications() {
    RealmResults<StoredNotification> notes = realm.where(StoredNotification.class).findAll();
    return CollectionsKt.toList(notes);
  }

  public ApplicationConfig getApplicationConfig() {
    return realm.where(ApplicationConfig.class).findFirst();
  }

  public RealmResults<ApplicationService> getApplicationServices() {
    return realm.where(ApplicationService.class).findAll();
  }

  public CatalogueItem getCatalogueItem(String primaryKey) {
    RealmResults<CatalogueItem> items = realm.where(CatalogueItem.class).equalTo("primaryKey", primaryKey).findAll();

    if (items.size() > 0) {
      // When several rows match, the first is returned; with no match the result is null.
      return items.first();
    }

    return null;
  }

  public CatalogueItem findCatalogueItemById(String key) {
    RealmResults<CatalogueItem> result = realm.where(CatalogueItem.class).equalTo("id", key).findAll();

    if (result.size() > 0) {
      return result.first();
    }

    return null;
  }

  public RealmResults<CatalogueItem> getCatalogueItemsAsync(String primaryKey) {
    // The results come back empty at once and fill in later on a looper thread, so callers must
    // wait for a change or check isLoaded before reading.
    return realm.where(CatalogueItem.class).equalTo("primaryKey", primaryKey).findAllAsync();
  }

  public List<Category> getCategories() {
    // Only categories flagged to show in the catalogue are returned, ordered by ascending index.
    // The returned list is a fixed copy of the matching references.
    RealmResults<Category> categories = realm.where(Category.class).equalTo("showInCatalogue", Boolean.TRUE).sort("index").findAll();
    return CollectionsKt.toList(categories);
  }

  public DownloadRequest getDownloadedItem(String key) {
    DownloadRequest download;
    // Downloads are matched on the catalogue item id rather than their own primary key.
    RealmResults<DownloadRequest> downloads = realm.where(DownloadRequest.class).equalTo("itemId", key).findAll();

    if (downloads.size() > 0) {
      download = downloads.first();
    } else {
      download = null;
    }

    return download;
  }

  public Realm getRealm() {
    return this.realm;
  }

  public RealmConfiguration getRealmConfiguration() {
    return this.realm.getConfiguration();
  }

  /**
   * Called by the change listener that saveCatalogue registers, after each change committed to
   * this Realm.
   */
  public interface DataChangeListener {
    void onDataChanged();
  }
}
