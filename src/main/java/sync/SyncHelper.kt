/*
 * synchronise sends a GET to the address in the config_server_url string resource, and OkHttp runs
 * it off the main thread. The body, or null on a network failure or a non-success status, is then
 * posted to the main thread. There store parses it: a scope is required, the theme falls back to
 * the scope's, the whole object becomes the config, and translations replace the stored ones. The
 * listener gets true only when store returns true.
 */
package sync

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads the app's configuration (scope, theme, services, tiles, home rows, translations) from the
 * server the one server setting names, and stores it through the application. Without an answer
 * the stored configuration stays in use.
 */
class SyncHelper(private val app: AgyliaApplication) {

    interface SyncListener {
        fun onSyncFinished(success: Boolean)
    }

    fun synchronise(listener: SyncListener) {
        val request = Request.Builder().url(app.getString(R.string.config_server_url)).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finish(listener, null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response however the body read goes. Any status outside 200–299
                // counts as no answer.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                finish(listener, body)
            }
        })
    }

    // the answer is stored on the main thread, where the app's Realm lives
    private fun finish(listener: SyncListener, body: String?) {
        Handler(Looper.getMainLooper()).post {
            val stored = body != null && store(body)
            listener.onSyncFinished(stored)
        }
    }

    private fun store(json: String): Boolean {
        try {
            val gson = Gson()
            val root = JsonParser.parseString(json).asJsonObject
            // Without a scope nothing is stored, and the sync counts as failed.
            val scope = gson.fromJson(root.get("scope"), ApplicationScope::class.java) ?: return false
            // A top-level theme wins; otherwise the scope's own theme is used. With neither, the
            // current theme is left alone.
            val theme = root.get("theme")?.let { gson.fromJson(it, ApplicationTheme::class.java) } ?: scope.theme
            app.setScope(scope)
            theme?.let { app.setApplicationTheme(it) }
            app.updateConfig(gson.fromJson(root, ApplicationConfig::class.java))
            val translations: HashMap<String, String>? = root.get("translations")?.let {
                gson.fromJson(it, object : TypeToken<HashMap<String, String>>() {}.type)
            }
            // A missing translations object clears the translations to an empty map rather than
            // keeping the old ones.
            app.translations = translations ?: HashMap()
            return true
        } catch (e: JsonParseException) {
            return false
        } catch (e: IllegalStateException) {
            return false
        }
    }
}
