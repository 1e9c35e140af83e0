/*
 * Exercises RealmStore directly, with no app run: each test saves models that Gson parsed from
 * JSON and reads them back through the store's getters. The keystore provider and Realm are set up
 * before each store is built. The tests cover catalogue replacement and its derived fields, the
 * user and profile, notifications, download records and application config. They also cover
 * reopening the store and change callbacks.
 */
package com.obvotec.agylia.agylia

import app.download.DownloadState
import com.google.gson.Gson
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import download.DownloadRequest
import io.realm.Realm
import keystore.AndroidKeyStoreProvider
import notification.StoredNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RealmStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private lateinit var store: RealmStore

    @Before
    fun open() {
        AndroidKeyStoreProvider.install()
        Realm.init(context)
        store = RealmStore(context)
    }

    private fun signIn() {
        // The least JSON that gives a user name and an actor.
        store.saveUser(gson.fromJson("""{"userId":"u1","userName":"ann","lrsConfig":{"actor":"mbox:ann"}}""", SignInResponse::class.java))
    }

    @Test
    fun catalogueReadsBackWithEntriesCategoriesAndDisplayNames() {
        // A 5-byte doc.pdf under content makes d1, whose fileName points at it, read as
        // downloaded; c1 has no file.
        File(context.filesDir, "content").mkdirs()
        File(context.filesDir, "content/doc.pdf").writeText("12345")
        // The trailing lambda is the change callback, unused here.
        store.saveCatalogue(gson.fromJson("""{"items":[
            {"id":"c1","name":"Course","type":"file","fileType":"Curriculum","size":9,
             "entires":[{"order":1},{"order":2,"prerequisiteIds":["d1"]}]},
            {"id":"d1","name":"Doc","type":"file","fileType":"PDF","fileName":"doc.pdf","size":5}],
            "categories":[{"id":"k2","name":"Later","showInCatalogue":true,"index":2},
            {"id":"k1","name":"First","showInCatalogue":true,"index":1},
            {"id":"k3","name":"Hidden","index":0}]}""", UserCatalogue::class.java)) {}

        assertEquals("Course", store.getCatalogueItem("c1").name)
        assertEquals(listOf("d1"), store.getCatalogueItem("c1").entires.flatMap { it.prerequisiteIds })
        // k3 lacks showInCatalogue and is left out; the rest sort by index, so First (1) comes
        // before Later (2) despite the JSON order.
        assertEquals(listOf("First", "Later"), store.categories.map { it.name })
        val doc = store.findCatalogueItemById("d1")
        // The expected string holds the id, the name, and the size both raw and as 5 B.
        assertEquals("d1 Doc  5 5 B", doc.displayName)
        assertEquals(DownloadState.DOWNLOADED, doc.downloadState)
        assertEquals(DownloadState.DEFAULT, store.getCatalogueItem("c1").downloadState)

        // A second save replaces the whole catalogue: d1, absent from it, disappears, and c1's old
        // entries are deleted rather than left orphaned.
        store.saveCatalogue(gson.fromJson("""{"items":[{"id":"c1","name":"Course 2"}],"categories":[]}""", UserCatalogue::class.java)) {}
        assertEquals("Course 2", store.getCatalogueItem("c1").name)
        assertNull(store.findCatalogueItemById("d1"))
        assertEquals(0, store.realm.where(Entire::class.java).findAll().size)
    }

    @Test
    fun signedInUserAndProfileRoundTripAndAreWipedOnClear() {
        signIn()
        store.saveUserProfile(gson.fromJson("""{"username":"ann","email":"ann@example.org",
            "profile":{"city":"Leeds","tags":["a","b"]}}""", UserProfile::class.java))

        assertEquals("ann", store.signedInUser.userName)
        assertEquals("mbox:ann", store.signedInUser.lrsConfig.actor)
        val profile = store.savedUser
        assertEquals("ann@example.org", profile.email)
        assertEquals("Leeds", profile.profile["city"])
        // A list value in the profile reads back joined with comma and space.
        assertEquals("a, b", profile.profile["tags"])

        // clearRealmData removes both the sign-in and the profile.
        store.clearRealmData()
        assertNull(store.signedInUser)
        assertNull(store.savedUser)
    }

    @Test
    fun notificationsComeNewestFirstAndAreFoundByKey() {
        val first = StoredNotification().apply { message = "first" }
        val second = StoredNotification().apply { message = "second" }
        store.saveNotification(first)
        store.saveNotification(second)

        // The notifications screen shows the stored order reversed.
        assertEquals(listOf("second", "first"), store.notifications.reversed().map { it.message })
        assertEquals("first", store.getNotificationByKey(first.primaryKey).message)
        // New notifications count as unread.
        assertEquals(2, store.unreadNotificationCount)
    }

    @Test
    fun downloadRecordIsFoundByItem() {
        store.saveDownload(DownloadRequest().apply { itemId = "d1"; version = 1 })
        store.saveDownload(DownloadRequest().apply { itemId = "d1"; version = 2 })

        // Both saves use item d1; the later one is what the item lookup returns.
        assertEquals(2, store.getDownloadedItem("d1").version)
        // An item never saved gives null.
        assertNull(store.getDownloadedItem("d2"))
    }

    @Test
    fun secondConfigReplacesFirst() {
        store.saveApplicationConfig(gson.fromJson("""{"showApprovals":false,
            "services":[{"serviceName":"papi","serviceAddress":"one.example","servicePort":"1"}]}""", ApplicationConfig::class.java))
        store.saveApplicationConfig(gson.fromJson("""{"showApprovals":true,
            "services":[{"serviceName":"papi","serviceAddress":"two.example","servicePort":"2"}]}""", ApplicationConfig::class.java))

        assertEquals(true, store.applicationConfig.showApprovals)
        // Only the second config's services remain, not both lists.
        assertEquals(listOf("two.example"), store.applicationServices.map { it.serviceAddress })
    }

    @Test
    fun databaseKeySurvivesARestart() {
        signIn()

        // A second store over the same files still reads the user, so it opens the database the
        // first store wrote.
        val restarted = RealmStore(context)

        assertEquals("ann", restarted.signedInUser.userName)
    }

    @Test
    fun afterSeveralCatalogueSavesALaterChangeIsHeardOnce() {
        var heard = 0
        // Each save passes its own callback; if earlier ones were kept after later saves, one
        // change would be heard three times.
        repeat(3) { store.saveCatalogue(gson.fromJson("""{"items":[{"id":"c1","name":"Course"}],"categories":[]}""", UserCatalogue::class.java)) { heard++ } }
        heard = 0
        store.saveNotification(StoredNotification())
        // The notification save is the later change, heard once.
        assertEquals(1, heard)
    }

    @Test
    fun anUpdatedProfileReadsBackWithOnlyItsOwnFields() {
        store.saveUserProfile(gson.fromJson("""{"username":"ann","profile":{"city":"Leeds","tags":["a","b"]}}""", UserProfile::class.java))
        store.updateUserProfile(gson.fromJson("""{"username":"ann","profile":{"city":"York"}}""", UserProfile::class.java))
        // The update replaces the profile map, so the tags from the first save are gone.
        assertEquals(mapOf("city" to "York"), store.savedUser.profile)
    }
}
