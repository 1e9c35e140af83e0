/*
 * Stores each incoming push message as a StoredNotification in Realm, then posts a system
 * notification that opens StartupActivity. onMessageReceived builds the note, stamps it with a
 * timestamp and a time-based id, and writes the note's primary key and id back into the message's
 * data map. showNotification then reads that same map for the title, the text, the intent extras,
 * the PendingIntent request code and the notification id. So the map must be filled in, and
 * groupName set, before showNotification runs.
 */
package com.obvotec.agylia.agylia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm
import notification.StoredNotification
import java.text.SimpleDateFormat
import java.util.Date

class MyFirebaseMessagingService : FirebaseMessagingService()
{ private var groupName = ""

    // The device's messaging token, which the profile screen's hidden gesture copies
    override fun onNewToken(token: String)
          {
            (application as AgyliaApplication).fbToken = token
          }

    override fun onMessageReceived(remoteMessage: RemoteMessage)
          {
            super.onMessageReceived(remoteMessage)

            val data = remoteMessage.data

            // The same local-time string is used for both createdAt and updatedAt, so a new note
            // starts with the two equal.
            val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

           // Using the package name as the group key puts every notification from this service
           // into one group.
           groupName = baseContext.packageName

              val message = remoteMessage.data["message"]
              val newNote = StoredNotification()
              // A message without a "message" key throws here, before anything is saved or shown.
              newNote.message = message!!
              newNote.createdAt = timeStamp
              // keep the id positive so it fits an Int notification id
              newNote.setId((System.currentTimeMillis() and 0xfffffff).toInt())
              newNote.updatedAt = timeStamp

          // These entries are added so showNotification, which only receives the map, can read the
          // stored note's key and numeric id.
          data.put("prime",newNote.primaryKey )
          data.put("id",newNote.id.toString())

          // content_ref is optional; the note keeps its default when the message lacks it.
          if(remoteMessage.data.containsKey("content_ref")){
               newNote.contentRef = remoteMessage.data["content_ref"]!!
          }

          val store = RealmStore(applicationContext)

          // The note is written inside a Realm transaction before the notification is posted, so
          // the stored record exists by the time the user can tap it.
          store.getRealm().executeTransaction { realm -> saveNote(store, newNote, realm) }
          showNotification(data)
        }


    private fun saveNote(store: RealmStore, note: StoredNotification, realm: Realm)
    {
        store.getRealm().insertOrUpdate(note)
    }

    /**
     * Builds the tap intent and its PendingIntent, configures the notification, makes sure the
     * channel exists on newer Android, and posts it under the note's id so each message gets its
     * own entry.
     */
    private fun showNotification(data: MutableMap<String, String> )
    {
        val channelId = "channel_id"
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.logo_agylia_round)
        val builder: NotificationCompat.Builder
        val notifyIntent = Intent(baseContext, StartupActivity::class.java)

        if(data.containsKey("content_ref")){
            notifyIntent.putExtra("CONTENT_REF", data["content_ref"])
        }

        notifyIntent.putExtra("PRIMARY_KEY", data["prime"])
        // CLEAR_TOP brings an existing StartupActivity forward and drops any activities stacked
        // above it.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The note's id is the request code, so each notification keeps its own PendingIntent and
        // extras.
        val pendingIntent = PendingIntent.getActivity(baseContext, data["id"]!!.toInt(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


           builder = NotificationCompat.Builder(this, channelId)
                .run {
                    setContentTitle(data["title"])
                    setContentText(data["message"])
                    setAutoCancel(true)
                    setContentIntent(pendingIntent)
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    setContentIntent(pendingIntent)
                    setTicker(data["title"])
                    setLargeIcon(largeIcon)
                    setLights(Color.RED, 1000, 300)
                    setPriority(NotificationCompat.PRIORITY_MAX)
                    setSmallIcon(R.drawable.logo_agylia_round)
                    setStyle(NotificationCompat.BigTextStyle().bigText(data["message"]))
                    setGroup(groupName)
                }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification is only shown on a registered channel, and this id must match
        // the one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(channelId, "User Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            chan.description = "channel description"
            chan.setShowBadge(true)
            chan.enableLights(true)
            chan.lightColor = Color.BLUE
            chan.enableVibration(true)
            chan.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)
            notificationManager.createNotificationChannel(chan)
        }

       val id = data["id"]
        // Posting with the note's id means a later message does not replace an earlier
        // notification unless their ids collide.
        notificationManager.notify(id!!.toInt(), builder.build())
    }
}
