/*
 * Gives ExoPlayer's notification manager the text of the one catalogue item fixed at construction,
 * whatever the player is playing. It offers no tap intent and no large icon, so the notification
 * has no tap action and no artwork.
 */
package enrol

import android.app.PendingIntent
import android.graphics.Bitmap
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

/** The media notification's text for a playing catalogue item: its name and description. */
class CatalogueItemNotificationAdapter(private val item: CatalogueItem) :
    PlayerNotificationManager.MediaDescriptionAdapter {

    override fun getCurrentContentTitle(player: Player): CharSequence {
        // The title must be non-null, so a missing name shows as blank.
        return item.name ?: ""
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        return null
    }

    override fun getCurrentContentText(player: Player): CharSequence? {
        return item.description
    }

    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        return null
    }
}
