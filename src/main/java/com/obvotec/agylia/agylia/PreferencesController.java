/*
 * Stores per-key lists of PreferencesValue entries as JSON strings in the private "prefs"
 * SharedPreferences file, reached through the held activity. It syncs them with a server through
 * PreferenceAPIManager for the user in the first SignInResponse record in Realm. Local edits go
 * through addSinglePref, which only marks needsToSync. getListPrefs drives a sync: it lists the
 * server keys, calls fetchPrefsFromServer for each and merges local-only keys against an empty
 * list. Every merge writes the combined list and then pushPrefsToServer sends its items
 * Base64-encoded, with server results arriving in Retrofit callbacks that capture only strings
 * such as the user id and key.
 */
package com.obvotec.agylia.agylia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import kotlin.text.Charsets;

import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse;
import com.obvotec.agylia.agylia.services.preference.ListPreferenceResponse;
import com.obvotec.agylia.agylia.services.preference.PreferenceAPIManager;
import com.obvotec.agylia.agylia.services.preference.PreferenceResponse;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@Keep
public final class PreferencesController {
    /**
     * Set true by addSinglePref and false at the start of getListPrefs and after any push response
     * or failure; callers read it through getNeedsToSync.
     */
    private boolean needsToSync;
    /**
     * Source of the SharedPreferences used by every storage method; the constructor and
     * setActivity reject null.
     */
    private BaseActivity activity;

    public PreferencesController(BaseActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }


    /**
     * Rewrites the whole list for key: every entry whose item equals value's item is replaced,
     * otherwise value is appended, and nothing is pushed here. For example, [a@t1, b@t1] with
     * value b@t2 marked deleted becomes [a@t1, b@t2 deleted].
     */
    public final void addSinglePref(String key, final PreferencesValue value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList<PreferencesValue> currentLocal = getFromLocalPrefs(key);
        clearLocalList(key);
        boolean found = false;

        // A missing key reads as "[]" and gives an empty list; only stored JSON that parses to
        // null makes this check throw.
        Intrinsics.checkNotNull(currentLocal); int i = 0;

        for (int size = currentLocal.size(); i < size; ++i) {
            // areEqual is a null-safe equals on the item strings; the loop does not break, so
            // duplicate items are all replaced.
            if (Intrinsics.areEqual(currentLocal
                    .get(i).getItem(), value.getItem())) {
                found = true;
                currentLocal.set(i, value);
            }
        }

        if (!found) {
            currentLocal.add(value);
        }

        // Gson writes the fields item, date and isDeleted by name, the same shape
        // getFromLocalPrefs reads back.
        String encodedPrefsToPush = (new Gson()).toJson(currentLocal);
        updateLocalPrefs(key, encodedPrefsToPush);
        needsToSync = true;
    }


    /**
     * Removes one key from the "prefs" file; commit writes synchronously and its boolean result is
     * ignored.
     */
    public final void clearLocalList(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }


    /**
     * Clears every key in the "prefs" file, not only the lists this class wrote.
     */
    public final void dropPrefs() {
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Turns the string into UTF-8 bytes and then Base64 without line breaks, the same NO_WRAP form
     * fetchPrefsFromServer decodes; for example "[]" becomes "W10=".
     */
    public final String encoder(String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        byte[] bytes = data.getBytes(Charsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }


    /**
     * Merges the server's list for prefKey into local storage, using time as the date of each
     * remote entry; nothing happens when no user is signed in.
     */
    public final void fetchPrefsFromServer(final String time, final String prefKey, AgyliaApplication application) {
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Intrinsics.checkNotNullParameter(application, "application");
        final PreferenceAPIManager manager = new PreferenceAPIManager();
        // The Realm is closed in finally, so the callback below must not use realm; only uid is
        // kept for it.
        final Realm realm = Realm.getInstance(application.getRealmDB().getRealmConfiguration());
        Throwable thrown = null;

        try {
            // The first SignInResponse record is treated as the signed-in user.
            SignInResponse signInUser = realm.where(SignInResponse.class).findFirst();

            if (signInUser == null) {
                Log.w("Prefs", "Unable to sync prefs for unknown user");
            }

            else {

                final String uid = signInUser.getUserId();
                manager.getPreference(uid, prefKey, new Callback<PreferenceResponse>() {


                    @Override
                    public void onResponse(Call<PreferenceResponse> call, Response<PreferenceResponse> response) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(response, "response");

                        // Unsuccessful responses and null bodies leave local storage untouched.
                        if (response.isSuccessful()) {
                            Log.d("Prefs", "isSuccessful from server");
                            if (response.body() != null) {
                                // No content reads as an empty list
                                byte[] decoded = Base64.decode(
                                        response.body().getContent() != null ? response.body().getContent() : "",
                                        Base64.NO_WRAP
                                );
                                String json = new String(decoded, Charsets.UTF_8);
                                Gson gson = new GsonBuilder().create();

                                // The server content is a JSON list of item strings
                                Type listType = (new TypeToken<ArrayList<String>>() {
                                }.getType());

                                // Empty or null JSON gives a null list here, which reads as an
                                // empty one.
                                ArrayList remotePrefs = (ArrayList) gson.fromJson(json, listType);
                                if (remotePrefs == null) {
                                    remotePrefs = new ArrayList();
                                }
                                ArrayList remoteValues = new ArrayList();
                                int i = 0;

                                // Every remote entry gets the same time as its date and is marked
                                // not deleted.
                                for (int size = remotePrefs.size(); i < size; ++i) {
                                    String newItem = (String) remotePrefs.get(i);
                                    remoteValues.add(
                                            new PreferencesValue(newItem, time, false)
                                    );
                                }

                                // merge also pushes the merged list back, so each successful fetch
                                // ends in a setPreference call.
                                merge(uid, time, prefKey, remoteValues);
                            }
                        }
                    }

                    // Failures are ignored, so the local list for prefKey stays as it was.
                    public void onFailure(Call<PreferenceResponse> call, Throwable t) {
                        Intrinsics.checkNotNullParameter(call, "call");
                        Intrinsics.checkNotNullParameter(t, "t");
                    }
                });
            }
        } catch (Throwable e) {
            thrown = e;
            // The error is recorded before rethrowing so closeFinally can attach any close failure
            // to it as suppressed.
            throw e;
        } finally {
            CloseableKt.closeFinally(realm, thrown);
        }

    }



    public final BaseActivity getActivity() { return this.activity; }


    /**
     * Returns every entry in the "prefs" file; getListPrefs treats all of these keys as local
     * preference keys.
     */
    public final Map<String, ?> getAllLocalPrefs() {
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
        return preferences.getAll();
    }


    /**
     * A missing key defaults to "[]", giving an empty list; getString throws ClassCastException if
     * the key holds a non-string value.
     */
    public final ArrayList<PreferencesValue> getFromLocalPrefs(String prefKey) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
        String json = preferences.getString(prefKey, "[]");
        Gson gson = new GsonBuilder().create();
        Type listType = (new TypeToken<ArrayList<PreferencesValue>>() {
        }.getType());
        return (ArrayList) gson.fromJson(json, listType);
    }


    /**
     * Clears needsToSync, then asks the server for the user's keys with their timestamps. Each
     * listed key is fetched and merged, and each key found only locally is merged with an empty
     * remote list.
     */
    public final void getListPrefs(AgyliaApplication application) {
        Intrinsics.checkNotNullParameter(application, "application");
        this.needsToSync = false;
        final PreferenceAPIManager manager = new PreferenceAPIManager();
        final Realm realm = Realm.getInstance(application.getRealmDB().getRealmConfiguration());
        Throwable thrown = null;

        try {
            SignInResponse signInUser = realm.where(SignInResponse.class).findFirst();
            if (signInUser == null) {
                Log.w("Prefs", "Unable to sync prefs for unknown user");
                return;
            }

            final String uid = signInUser.getUserId();
            Log.d("Prefs", "fetch prefs");
                manager.listPreferences(
                        uid, new Callback<ArrayList<ListPreferenceResponse>>() {


                            public void onResponse(Call<ArrayList<ListPreferenceResponse>> call,
                                                   Response<ArrayList<ListPreferenceResponse>> response) {
                                String date;
                                Intrinsics.checkNotNullParameter(call, "call");
                                Intrinsics.checkNotNullParameter(response, "response");
                                // This copy of the body is used only for the size check below.
                                ArrayList remoteKeys = new ArrayList();
                                if (response.isSuccessful()) {
                                    Log.d("Prefs", "isSuccessful");
                                    // A successful response with a null body throws here before
                                    // any local change.
                                    Intrinsics.checkNotNull(response.body());
                                    remoteKeys.addAll(response.body());
                                    Map allLocalPrefs = PreferencesController.this.getAllLocalPrefs();
                                    Intrinsics.checkNotNull(allLocalPrefs);
                                    Set localKeys = allLocalPrefs.keySet();
                                    int i = 0;
                                    if (remoteKeys.size() > 0) {
                                        Intrinsics.checkNotNull(response.body());
                                        i = 0;

                                        for (int size = response.body().size(); i < size; ++i) {
                                            Intrinsics.checkNotNull(response.body());
                                            // After this loop localKeys holds only keys with no
                                            // entry in the server list; each server key is
                                            // fetched and merged with its own timestamp.
                                            localKeys.remove(response.body().get(i).getType());
                                            // Each call opens its own Realm and looks the user up
                                            // again, then fetches and merges this key
                                            // asynchronously.
                                            fetchPrefsFromServer(response.body().get(i).getTimestamp(), response.body().get(i).getType(), application);
                                        }
                                    }

                                    // Keys that exist only locally are merged with an empty remote list
                                    Intrinsics.checkNotNull(localKeys);
                                    i = 0;

                                    for (int size = localKeys.size(); i < size; ++i) {
                                        Intrinsics.checkNotNull(response.body());
                                        if (response.body().size() > 0) {
                                            Intrinsics.checkNotNull(response.body());
                                            // A local-only key has no server timestamp of its own
                                            // (the server's were read with the server keys above).
                                            date = "";
                                        } else {
                                            date = "";
                                        }

                                        // With an empty remote list and date "", parsing fails and
                                        // no entry is dropped by age, so all local non-deleted
                                        // entries are kept and deleted ones vanish. For example,
                                        // [a, b deleted] is stored and pushed as [a].
                                        PreferencesController.this.merge(uid, date, (String) CollectionsKt.elementAt(localKeys, i), new ArrayList());
                                    }
                                }
                            }

                            // Failure only logs; needsToSync stays false since it was cleared at
                            // the start.
                            @Override
                            public void onFailure(Call<ArrayList<ListPreferenceResponse>> call, Throwable t) {
                                Intrinsics.checkNotNullParameter(call, "call");
                                Intrinsics.checkNotNullParameter(t, "t");
                                Log.d("Prefs", "failed");
                            }
                        }
                );
        } catch (Throwable e) {
            thrown = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(realm, thrown);
        }

    }


    public final boolean getNeedsToSync() { return this.needsToSync; }


    /**
     * Rebuilds prefKey's list as remote entries plus surviving local ones, stores the result, then
     * pushes it; remotePreferencesValues is modified in place.
     */
    public final void merge(String userId, String date, String prefKey,
                            ArrayList<PreferencesValue> remotePreferencesValues) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Intrinsics.checkNotNullParameter(remotePreferencesValues, "remotePreferencesValues");
        ArrayList tmp_currentLocalPrefs = new ArrayList();

        // The first remote entry's date replaces the date argument; entries from
        // fetchPrefsFromServer all share one date.
        if (!remotePreferencesValues.isEmpty()) {
            date = remotePreferencesValues.get(0).getDate();
        }

        Date dateObj = null;

        try {
            // The pattern treats 'Z' as a literal, so the text is read in the device's default
            // time zone. An empty or malformed date is caught and leaves dateObj null, which
            // disables the age filter below.
            dateObj = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")).parse(date);
        } catch (ParseException parseEx) {
            parseEx.printStackTrace();
        }

        ArrayList localPrefs = getFromLocalPrefs(prefKey);

        if (localPrefs != null) {
            // date can never be null after the parameter check, so dateObj alone decides whether
            // entries are filtered.
            if (date != null) {
                Iterator iter = localPrefs.iterator();

                // Local entries older than the reference date are dropped
                while (iter.hasNext()) {
                    Date iterDate = null;
                    PreferencesValue p = (PreferencesValue) iter.next();
                    if (dateObj != null) {
                        // A local entry whose own date cannot be parsed gives null here, and the
                        // check throws before anything is stored or pushed.
                        iterDate = p.getAsDate();
                        Intrinsics.checkNotNull(iterDate);
                        if (iterDate.before(dateObj)) {
                            tmp_currentLocalPrefs.add(p.getItem());
                            iter.remove();
                        }
                    }
                }
            }

            // Each local entry marked deleted removes at most one matching remote entry, because
            // of the break. For example, remote [a, b] with local [b deleted] leaves remote [a].
            if (remotePreferencesValues.size() > 0) {
                int i = 0;

                for (int size = localPrefs.size(); i < size;++i) {
                    String lp_item = ((PreferencesValue) localPrefs.get(i)).getItem();
                    boolean lp_deleted = ((PreferencesValue) localPrefs.get(i)).isDeleted();
                    int j = 0;

                    for (int size1 = remotePreferencesValues.size(); j < size1; ++j) {
                        if (Intrinsics.areEqual(
                                remotePreferencesValues.get(j).getItem(), lp_item)
                                && lp_deleted)
                        {
                            remotePreferencesValues
                                    .remove(remotePreferencesValues.get(j));
                            break;
                        }
                    }
                }
            }

            int i = 0;
            // Local entries that are not deleted and whose item is absent from the remote list are
            // appended with their own date. For example, remote [a] with local [a, c] gives [a,
            // c].
            for (int size = localPrefs.size(); i < size; ++i) {
                String item = ((PreferencesValue) localPrefs.get(i)).getItem();
                boolean deleted = ((PreferencesValue) localPrefs.get(i)).isDeleted();

                if (!deleted) {
                    int k = 0;
                    boolean exists = false;

                    for (int size1 = remotePreferencesValues.size(); k < size1; ++k) {
                        if (Intrinsics.areEqual(remotePreferencesValues.get(k).getItem(), item)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        remotePreferencesValues.add((PreferencesValue) localPrefs.get(i));
                    }
                }
            }
        }

        // The result replaces the stored list for prefKey before the push reads it back.
        String encodedPrefsToPush = (new Gson()).toJson(remotePreferencesValues);
        updateLocalPrefs(prefKey, encodedPrefsToPush);
        pushPrefsToServer(userId, prefKey);
    }

    /**
     * Reads the stored list for key, keeps only each entry's item string, including entries marked
     * deleted, and serialises them as a JSON string array. It Base64-encodes that array with
     * encoder and sends it. For example, items a and b are sent as the encoded form of ["a","b"].
     */
    public final void pushPrefsToServer(String uid, final String key) {
        Intrinsics.checkNotNullParameter(uid, "uid");
        Intrinsics.checkNotNullParameter(key, "key");
        final PreferenceAPIManager manager = new PreferenceAPIManager();
        Gson gson = new Gson();
        ArrayList toSend = new ArrayList();

        ArrayList local_prefs = getFromLocalPrefs(key);
        Intrinsics.checkNotNull(local_prefs);

        int i = 0;
        for (int size = local_prefs.size(); i < size; ++i) {
            String item = ((PreferencesValue) local_prefs.get(i)).getItem();

            toSend.add(item);
        }

        String encodedPrefsToPush = gson.toJson(toSend);
        manager.setPreference(uid, key, encoder(encodedPrefsToPush), new Callback<Void>() {

            // The flag is cleared without checking isSuccessful, so an HTTP error status also
            // counts as done.
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                Log.d("Prefs", "push prefs okay");
                PreferencesController.this.setNeedsToSync(false);
            }

            public void onFailure(Call call, Throwable t) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(t, "t");
                Log.d("Prefs", "push prefs bad");
                // A failed push also clears the flag.
                PreferencesController.this.setNeedsToSync(false);
            }


        });
    }

    // Only opens the preference file; nothing is removed
    public final void removeFromLocal(String prefKey, String value) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Intrinsics.checkNotNullParameter(value, "value");
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
    }


    /**
     * The SharedPreferences file is named, so any activity of the app opens the same "prefs" file.
     */
    public final void setActivity(BaseActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "<set-?>");
        this.activity = activity;
    }


    public final void setNeedsToSync(boolean needsToSync) { this.needsToSync = needsToSync; }


    /**
     * Overwrites the whole stored value for prefKey; commit writes synchronously and its boolean
     * result is ignored.
     */
    public final void updateLocalPrefs(String prefKey, String value) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Intrinsics.checkNotNullParameter(value, "value");
        Activity currentActivity = this.activity;
        SharedPreferences preferences = (currentActivity != null ? currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE) : null);
        SharedPreferences.Editor editor = preferences
                .edit()
                .putString(prefKey, value);
        editor.commit();
    }


    /**
     * One list entry. item is the identity used in matching, date is a timestamp string in the
     * format merge parses, and isDeleted marks an entry whose remote copy merge removes.
     */
    @Keep
    public static final class PreferencesValue {
        private final String item;
        private final String date;
        private boolean isDeleted;


        public PreferencesValue(String item, String date, boolean isDeleted) {
            Intrinsics.checkNotNullParameter(item, "item");
            Intrinsics.checkNotNullParameter(date, "date");
            this.item = item;
            this.date = date;
            this.isDeleted = isDeleted;
        }


        /**
         * Returns null when the date does not parse, for example an empty string. A new formatter
         * is built on each call, so no formatter instance is shared.
         */
        public final Date getAsDate() {
            SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date dst = null;

            try {
                dst = srcFormat.parse(this.date);
            } catch (ParseException parseEx) {
                parseEx.printStackTrace();
            }

            return dst;
        }

        public final String getDate() {
            return this.date;
        }

        public final String getItem() {
            return this.item;
        }

        public final boolean isDeleted() {
            return this.isDeleted;
        }

        /**
         * isDeleted is the only field that can change after construction.
         */
        public final void setDeleted(boolean isDeleted) {
            this.isDeleted = isDeleted;
        }
    }
}
