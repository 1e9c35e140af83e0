/*
 * Holds process-wide state for the app: a static instance, the services and Realm store built in
 * onCreate, and settings kept in private SharedPreferences as JSON or booleans. onCreate runs its
 * steps in a set order: it publishes the instance, initialises Realm, sets up notification
 * channels and analytics, creates the RealmStore and the services that take this application,
 * installs the image loader and fills the default translations. Scope, theme and config are cached
 * in fields after the first load. The setters update both storage and the field, and the loaders
 * read storage only while the field is null. Biometric choices live in the "biometric" preferences
 * file under two keys.
 */
package com.obvotec.agylia.agylia

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import app.cache.CacheManager
import app.catalogue.CatalogueService
import app.login.StoredDocuments
import app.download.DownloadManager
import app.webserver.StateCacheService
import app.webserver.StatementCacheService
import auth.SignInManager
import com.flurry.android.FlurryAgent
import com.obvotec.agylia.agylia.AgyliaService.UserProfileService
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.realm.Realm
import com.google.gson.Gson
import okhttp3.Cache
import okhttp3.OkHttpClient

open class AgyliaApplication : Application() {
    /**
     * Cached config, filled by updateConfig or lazily by loadConfig.
     */
    private var config: ApplicationConfig? = null
    private var theme: ApplicationTheme? = null
    /**
     * Readable everywhere but set only through setScope, which also persists it, or by loadScope
     * restoring it from preferences.
     */
    var scope: ApplicationScope? = null
        private set
    /**
     * Held in memory only; isBiometricAsked reads the persisted "asked" key instead.
     */
    private var biometricAskedFlag: Boolean = false
    private var currentLocation: String? = null
    var registerField: Field? = null
    var fbToken: String? = null

    companion object {
        /**
         * Set at the start of onCreate; reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AgyliaApplication
            private set
    }

    lateinit var userProfileService: UserProfileService
    fun setBiometricAskedFlag(flag: Boolean) {
        biometricAskedFlag = flag
    }

    /**
     * Uses commit, which writes synchronously, so a later isBiometricAsked call sees the new
     * value.
     */
    fun setBiometricAsked(flag: Boolean) {
        val prefs: SharedPreferences = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putBoolean("asked", flag)
        editor.commit()
    }

    /**
     * Writes the scope as JSON under the "scope" key before updating the field, so loadScope can
     * restore it in a later process.
     */
    fun setScope(scope: ApplicationScope) {
        val prefs: SharedPreferences = getSharedPreferences("scope", Context.MODE_PRIVATE)
        val gson = Gson()
        val strScope = gson.toJson(scope)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString("scope", strScope)
        editor.commit()

        this.scope = scope
    }

    /**
     * Must follow Realm.init, which onCreate calls first; each call replaces realmDB with a new
     * store.
     */
    fun initRealmDB() {
        val ctx = this.applicationContext
        realmDB = RealmStore(ctx)
    }

    fun setCurrentLocation(loc: String?) {
        currentLocation = loc
    }

    /**
     * Routes Picasso through an OkHttp client with a disk cache in cacheDir of 1024 * 1024 * 200 =
     * 209,715,200 bytes. CacheInterceptor is a network interceptor, so the cache sees the headers
     * it rewrites.
     */
    private fun initImageLoader() {
        val clientBuilder = OkHttpClient().newBuilder()
            .addNetworkInterceptor(CacheInterceptor())
        val client = clientBuilder
            .cache(Cache(cacheDir, (1024 * 1024 * 200).toLong()))
            .build()
        val picasso = Picasso.Builder(this)
            .downloader(OkHttp3Downloader(client))
            .build()

        // You can set the picasso instance you created as globalInstance
        Picasso.setSingletonInstance(picasso)
    }

    private fun createMediaNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.media_channel_name)
            val description = getString(R.string.media_channel_description)
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("exoplayer-notifications", name, importance)
            mChannel.description = description

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager: NotificationManager = this.getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Has no version check of its own, because NotificationChannel exists only from API 26, so it
     * may be called only under the guard in onCreate. The channel id is the
     * notification_channel_prefix string plus "_channel_id".
     */
    private fun createDefaultNotificationChannel() {
        val notificationManager: NotificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val channelId: String = getResources().getString(R.string.notification_channel_prefix) + "_channel_id"
        val channelName = getString(R.string.notifications)
        val notificationChannel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.enableVibration(true)
        // Android reads the values as alternating off and on durations in milliseconds.
        notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationChannel.setShowBadge(false)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Must run before initRealmDB and before any service that may open Realm.
        Realm.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDefaultNotificationChannel()
            createMediaNotificationChannel()
        }

        FlurryAgent.Builder()
            .withLogEnabled(true)
            .build(this, resources.getString(R.string.analytics_api_key));

        val crashReport = resources.getString(R.string.crash_report_key)

        initRealmDB();
        StoredDocuments.install(this)

        // Each service receives this application and is built only after realmDB exists.
        userProfileService = UserProfileService(this)
        downloadManager = DownloadManager(this)
        statementCacheService = StatementCacheService(this)
        stateCacheService = StateCacheService(this)
        catalogueService = CatalogueService(this)

        initImageLoader();

        // Fallback text that the translations setter copies in when an empty map is assigned.
        defaultTranslations.put("search-empty", "No results found. Please change your query and try again.")
        defaultTranslations.put("login-disclaimer", "By proceeding you acknowledge that you have read and agree to the documents listed above")
        defaultTranslations.put("password-complexity", "Password should be 8 characters including a number, an uppercase letter, lowercase letter and at least one special character")
        defaultTranslations.put("welcome-getting-started-empty", "No Getting Started content is currently available. Please check back later.")

        cacheManager = CacheManager(this);
    }

    /**
     * Set in onCreate; reading them before it completes throws.
     */
    lateinit var downloadManager: DownloadManager
    lateinit var stateCacheService: StateCacheService
    lateinit var statementCacheService: StatementCacheService
    lateinit var catalogueService: CatalogueService
    lateinit var realmDB: RealmStore
    val defaultTranslations : HashMap<String, String> = HashMap()
    /**
     * Nothing here fills it, and getFallbackTranslations returns this same map rather than a copy.
     */
    private var fallbackTranslations : HashMap<String, String> = HashMap()
    /**
     * Assigning an empty map copies defaultTranslations into that very map, so the caller's
     * instance changes and then holds the four default keys. The setter then prints every entry to
     * standard output.
     */
    var translations : HashMap<String, String> = HashMap()
        set(translations) {
            field = translations

            if (translations.size <= 0) {
                field.putAll(this.defaultTranslations)
            }

            println("*************************")
            for (entry in translations.entries) {
                val key = entry.key
                val value = entry.value
                println("\"" + key + "\" = " + "\"" + value + "\";")
            }
            println("*************************")
        }

    /**
     * Saves through realmDB first and then caches the config, so loadConfig returns it without
     * reading Realm.
     */
    fun updateConfig(config: ApplicationConfig) {
        realmDB.saveApplicationConfig(config)
        this.config = config
    }

    fun setApplicationTheme(theme: ApplicationTheme) {
        val gson = Gson()
        val themeStr = gson.toJson(theme)
        val prefs: SharedPreferences = getSharedPreferences("theme", Context.MODE_PRIVATE)

        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString("THEME", themeStr)
        editor.commit()

        this.theme = theme
    }

    fun setBiometricEnabled(flag: Boolean) {
        val prefs: SharedPreferences = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putBoolean("biometric", flag)
        editor.commit()
    }

    /**
     * A loaded scope with showBio false overrides the stored choice. With no scope in memory, the
     * stored "biometric" value decides, and it defaults to false.
     */
    fun isBiometricEnabled():Boolean {
        if (scope != null){
            if (!scope!!.showBio) {
                return false
            }
        }
        val prefs: SharedPreferences = getSharedPreferences("biometric", Context.MODE_PRIVATE)

        return prefs.getBoolean("biometric", false)
    }

    fun isBiometricAsked():Boolean {
        val prefs: SharedPreferences = getSharedPreferences("biometric", Context.MODE_PRIVATE)

        return prefs.getBoolean("asked", false)
    }

    /**
     * Reads the list from realmDB on each call.
     */
    public fun getApplicationServices():List<ApplicationService> {
        return realmDB.applicationServices
    }

    /**
     * Deserialises the "THEME" JSON only while no theme is cached. When nothing is stored, Gson
     * yields null, so the field stays null and the next call reads preferences again.
     */
    fun loadTheme():ApplicationTheme? {
        if (theme == null) {
            val prefs: SharedPreferences = getSharedPreferences("theme", Context.MODE_PRIVATE)
            val themeStr = prefs.getString("THEME", "")
            val gson = Gson()

            theme = gson.fromJson(themeStr, ApplicationTheme::class.java)
        }

        return theme

    }

    /**
     * Returns only the in-memory theme, without the preferences fallback of loadTheme.
     */
    fun getCachedTheme():ApplicationTheme? {
            return theme
    }

    /**
     * Reads through a new RealmStore rather than realmDB, and only while config is null.
     */
    fun loadConfig():ApplicationConfig? {
        if (config == null) {
            val db = RealmStore(this.applicationContext)

            config = db.applicationConfig
        }

        return config
    }

    /**
     * A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel is used
     * instead of a resource lookup.
     */
    fun getAppLabel(context: Context): String {
        val applicationInfo: ApplicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * Follows the same lazy pattern as loadTheme: an empty stored string yields null and leaves
     * scope unset.
     */
    fun loadScope():ApplicationScope? {
        if (scope == null) {
            val prefs: SharedPreferences = getSharedPreferences("scope", Context.MODE_PRIVATE)

            val dataStr = prefs.getString("scope", "")
            val gson = Gson()
            scope = gson.fromJson(dataStr, ApplicationScope::class.java)
        }

        return scope
    }

    fun getFallbackTranslations(): HashMap<String, String> {
        return fallbackTranslations
    }

    /**
     * Reads from Realm through UserProfileService on each call, as does userProfile below.
     */
    fun getSignInResponse(): SignInResponse {
        return userProfileService.userFromRealm
    }

    val userProfile: UserProfile?
        get() = userProfileService.userProfileFromRealm

    fun getCurrentLocation(): String? {
        return currentLocation
    }

    /**
     * Scans the list in order and returns the first service whose serviceName equals name exactly,
     * or null if none does.
     */
    fun findServiceByName(name: String): ApplicationService? {
        val services = getApplicationServices()
        var i: Int
        val max: Int
        i = 0
        max = services.size
        while (i < max) {
            if (services.get(i).serviceName == name) {
                return services.get(i)
            }
            i++
        }
        return null
    }

    private lateinit var cacheManager: CacheManager

    /**
     * Built on the first call to signInManager() and reused for the life of the process.
     */
    private val signInManager by lazy { SignInManager(this) }

    fun signInManager(): SignInManager = signInManager

}
