package avatar

import android.net.Uri
import android.widget.ImageView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso
import java.security.MessageDigest

/**
 * A user's picture from the avatar service on the scope's host, found by the MD5 of the trimmed,
 * lower-case e-mail address and asked for at a size in pixels.
 */
class AvatarLoader {

    fun getAvatarUrl(mail: String?, size: Int): String {
        val app = AgyliaApplication.instance
        // The scheme comes from the configured server URL and the host from the loaded scope.
        val scheme = Uri.parse(app.getString(R.string.config_server_url)).scheme
        val digest = MessageDigest.getInstance("MD5").digest((mail ?: "").trim().lowercase().toByteArray())
        // %02x keeps leading zeros, so the hash is always 32 hex digits.
        val hash = digest.joinToString("") { "%02x".format(it) }
        return "$scheme://${app.scope?.host}/avatar/$hash?s=$size"
    }

    /** Shows the signed-in user's picture in the view, or the plain profile picture. */
    fun loadImage(view: ImageView) {
        // The view's context must be a BaseActivity, or the cast throws.
        val profile = (view.context as BaseActivity).userProfile
        if (profile == null) {
            view.setImageResource(R.drawable.profile)
            return
        }
        // The size is the view's height in pixels, which is 0 before layout.
        Picasso.get().load(getAvatarUrl(profile.email, view.height)).placeholder(R.drawable.profile).error(R.drawable.profile).fit().centerCrop().into(view)
    }
}
