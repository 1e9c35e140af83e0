package app.webserver;

import app.model.ActivityState;

import com.obvotec.agylia.agylia.AgyliaApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Keeps the xAPI activity state documents the content puts to the local server (AppWebServer),
 * one per activity, state id and registration, in the app's Realm.
 */
public final class StateCacheService {

   private final AgyliaApplication application;

   public StateCacheService(AgyliaApplication application) {
      this.application = application;
   }

   // the server calls from its own threads, so each call opens its own Realm instance
   private Realm openRealm() {
      // Same configuration as the app's Realm, so these instances read and write the same data.
      RealmConfiguration configuration = this.application.getRealmDB().getRealm().getConfiguration();
      return Realm.getInstance(configuration);
   }

   public void saveState(String activityId, String stateId, String registration, String contentType, String content) {
      try (Realm realm = openRealm()) {
         // Delete and insert share one transaction, so at most one state stays per activity, state
         // id and registration.
         realm.executeTransaction(r -> {
            r.where(ActivityState.class).equalTo("activityId", activityId).equalTo("stateId", stateId)
                  .equalTo("registration", registration).findAll().deleteAllFromRealm();
            r.insert(new ActivityState(activityId, stateId, registration, contentType, content));
         });
      }
   }

   public ActivityState getState(String activityId, String stateId, String registration) {
      try (Realm realm = openRealm()) {
         ActivityState state = realm.where(ActivityState.class).equalTo("activityId", activityId)
               .equalTo("stateId", stateId).equalTo("registration", registration).findFirst();
         // The copy outlives the Realm that closes on return. The result is null when nothing is
         // stored.
         return state == null ? null : realm.copyFromRealm(state);
      }
   }
}
