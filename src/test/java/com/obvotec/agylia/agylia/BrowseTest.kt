/*
 * Tests for the browse features, each run from the launcher through AppRun: library rows, search,
 * see-all lists, pushed notifications, feed tiles, certificates and likes. The likes tests also
 * check how local likes are kept in step with the server's store on pull-to-refresh. Some tests
 * change the server's JSON data before acting, and restart the app when that data must be fetched
 * again. Helpers at the end type, read lists, receive messages and read the server's lists through
 * the app's own clients. The tall screen qualifier lets more list rows be laid out, which matters
 * because listed reads only attached children.
 */
package com.obvotec.agylia.agylia

import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper.getMainLooper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.Certification.CertificateFragment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewFragment
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.NotificationFragment
import com.obvotec.agylia.agylia.HomeActivity.Search.SearchFragment
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.bookmarks.PrefListFragment
import com.obvotec.agylia.agylia.services.preference.PreferenceAPIManager
import com.obvotec.agylia.agylia.services.preference.PreferenceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.time.Duration

/** The browse jobs (J16-J23), each run from the launcher as its user runs it, then their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BrowseTest {
    /**
     * Before each test the rule starts the server and the app, and waits until the home screen
     * shows.
     */
    @get:Rule val run = AppRun()

    @Test
    fun libraryRowsShowTheConfigurationsItemsRefreshFromTheServerAndOpenAnEntry() {
        // clickMenuItem selects the home's menu entry the way a tap on it does.
        shadowOf(run.home).clickMenuItem(R.id.menuLibrary)
        run.waitUntil { run.texts().containsAll(listOf("Welcome", "Learner portal", "Getting started", "Safety essentials", "Fire Safety", "Manual Handling")) }
        assertTrue(run.shown() is HomeViewFragment)

        // the stored catalogue goes; a pull fetches it again and the rows show it
        val realm = run.app.realmDB.realm
        // Deletes every stored CatalogueItem in one Realm transaction. After that, only a fresh
        // fetch can make "Manual Handling" show again.
        realm.executeTransaction { realm.where(CatalogueItem::class.java).findAll().deleteAllFromRealm() }
        run.pullToRefresh()
        run.waitUntil { run.texts().contains("Manual Handling") }

        run.click("Manual Handling")
        run.waitUntil { run.shown() is FileLandingFragment }
        assertTrue(run.texts().contains("Manual Handling"))
    }

    @Test
    fun searchListsTheItemsAWordIsInAndATypeOpensSeeAll() {
        shadowOf(run.home).clickMenuItem(R.id.menuSearch)
        // The types and categories come from the fetched data, so the wait needs one of them and
        // not just the fragment.
        run.waitUntil { run.shown() is SearchFragment && run.texts().contains("course") }
        assertTrue(run.texts().containsAll(listOf("Types", "bridge", "course", "Categories", "Safety", "Skills")))

        // "LIFTING" finds "Manual Handling" although neither its case nor its word is in that
        // title. So the match ignores case and reaches text beyond the title.
        type("LIFTING")
        run.waitUntil { run.texts().contains("Manual Handling") }
        assertFalse(run.texts().contains("Fire Safety"))
        // While a query is on, the type and category lists are hidden.
        assertFalse(run.texts().contains("course"))
        type("fire")
        run.waitUntil { run.texts().containsAll(listOf("Fire Safety", "Fire drill", "Induction")) }
        assertFalse(run.texts().contains("Manual Handling"))

        // An empty query brings the types back, so "course" can be tapped.
        type("")
        run.click("course")
        run.waitUntil { run.shown() is SeeAllFragment }
        // the type's title as the configuration translates it
        assertTrue(run.texts().contains("Course"))
        // The course type holds a single item.
        assertEquals(listOf("Fire Safety"), listed(ResourceIds.item_list))
    }

    @Test
    fun seeAllListsACategoryByDisplayOrderAndARowNewestFirstAndOpensAnEntry() {
        shadowOf(run.home).clickMenuItem(R.id.menuSearch)
        run.waitUntil { run.shown() is SearchFragment && run.texts().contains("Safety") }
        run.click("Safety")
        run.waitUntil { run.shown() is SeeAllFragment }
        // The category's items, in their display order.
        assertEquals(listOf("Fire Safety", "Manual Handling", "Safety standards", "Staff handbook", "Evacuation poster", "Fire drill", "First aid workshop"),
            listed(ResourceIds.item_list))

        shadowOf(run.home).clickMenuItem(R.id.menuLibrary)
        run.waitUntil { run.shown() is HomeViewFragment && run.texts().contains("Welcome") }
        run.click("See all")
        run.waitUntil { run.shown() is SeeAllFragment }
        assertTrue(run.texts().contains("Welcome"))
        // The row's see-all list, newest first.
        assertEquals(listOf("Ask the assistant", "Fire Safety", "Learner portal", "Forum"), listed(ResourceIds.item_list))

        run.click("Fire Safety")
        run.waitUntil { run.shown() is FileLandingFragment }
        assertTrue(run.texts().contains("Fire Safety"))
    }

    @Test
    fun seeAllSortsARowByPriorityAndKeepsItsOrderOnReturn() {
        // the Welcome row by priority, the highest first
        run.server!!.data().getAsJsonObject("config").getAsJsonArray("items")[0].asJsonObject
            .getAsJsonArray("sortOptions")[0].asJsonObject.addProperty("sortBy", "priority")
        // Restarts the app so that the changed sort option is fetched. start destroys the earlier
        // home first.
        run.start()
        shadowOf(run.home).clickMenuItem(R.id.menuLibrary)
        run.waitUntil { run.shown() is HomeViewFragment && run.texts().contains("Welcome") }
        run.click("See all")
        run.waitUntil { run.shown() is SeeAllFragment }
        // Highest priority first, an order that differs from the row's default list above.
        val byPriority = listOf("Ask the assistant", "Forum", "Learner portal", "Fire Safety")
        assertEquals(byPriority, listed(ResourceIds.item_list))
        run.click("Fire Safety")
        run.waitUntil { run.shown() is FileLandingFragment }
        run.pressBack()
        run.waitUntil { run.shown() is SeeAllFragment }
        // Coming back from an item keeps the priority order and does not fall back to the default.
        assertEquals(byPriority, listed(ResourceIds.item_list))
    }

    @Test
    fun aPushedMessageIsStoredPostedAndItsTapOpensTheAppOnIt() {
        // Only data pairs are sent. The service stores the note and posts it to the tray.
        receive("message" to "Your certificate is ready", "title" to "Certificates")

        // single asserts exactly one stored note and exactly one posted notification.
        val note = run.app.realmDB.getNotifications().single()
        val posted = shadowOf(run.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Certificates", shadowOf(posted).contentTitle)
        // The pending intent's saved intent is what a tap sends. It must target the launcher and
        // carry the stored note's key.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(StartupActivity::class.java.name, tap.component?.className)
        assertEquals(note.primaryKey, tap.getStringExtra(HomeActivity.PRIMARY_KEY))

        // Starting through the launcher with the tap's intent must end on the notification screen
        // showing that note.
        run.start(tap)
        assertTrue(run.shown() is NotificationFragment)
        assertTrue(run.texts().contains("Your certificate is ready"))
    }

    @Test
    fun notificationsAreListedNewestFirstAndANewOneShowsWhileTheListIsOpen() {
        receive("message" to "First note")
        receive("message" to "Second note")
        shadowOf(run.home).clickMenuItem(R.id.menuNotifications)
        run.waitUntil { run.shown() is NotificationFragment && run.texts().contains("First note") }
        // Keeping only the texts that end in " note" leaves the notes alone, which must show
        // newest first.
        assertEquals(listOf("Second note", "First note"), run.texts().filter { it.endsWith(" note") })

        receive("message" to "Third note")
        // A message that arrives while the list is open goes to its top without reopening the
        // list.
        run.waitUntil { run.texts().filter { it.endsWith(" note") } == listOf("Third note", "Second note", "First note") }
    }

    @Test
    fun aFeedTileListsTheFeedsArticles() {
        openNews()
        // Waits for the feed's last article, so the whole feed has been parsed.
        run.waitUntil { run.shown() is RssFragment && run.texts().contains("First aid workshops") }
        assertTrue(run.texts().containsAll(listOf("Latest news", "New fire safety course", "The fire safety course has been updated for this year.")))
    }

    @Test
    fun aFeedShownAgainListsItsArticlesOnce() {
        openNews()
        run.waitUntil { run.shown() is RssFragment && run.texts().contains("First aid workshops") }
        // Counts adapter items rather than children, so articles that are off screen count too.
        val articles = run.home.findViewById<RecyclerView>(ResourceIds.rss_list).adapter!!.itemCount
        // Opens an item straight from an action URI, then comes back to the feed.
        run.controller.handleActionUri("ce://b-manual-handling")
        run.waitUntil { run.shown() is FileLandingFragment }
        run.pressBack()
        run.waitUntil { run.shown() is RssFragment && run.texts().contains("First aid workshops") }
        // The same count after the return means the articles were not added a second time.
        assertEquals(articles, run.home.findViewById<RecyclerView>(ResourceIds.rss_list).adapter!!.itemCount)
    }

    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
    fun certificatesListTheServersAndOneOpensAsAPictureToShare() {
        run.signIn("alice", "Passw0rd!")
        run.login.openAccount()
        run.waitUntil { run.texts().contains("Certificates") }
        run.click("Certificates")
        run.waitUntil { run.shown() is CertificateFragment && run.texts().contains("Staff handbook") }
        // The server's certificates, in the order they show.
        assertEquals(listOf("Fire Safety", "Staff handbook"), listed(ResourceIds.certificates_list))

        run.click("Fire Safety")
        // The viewer's intent carries the user id and the certificate id. The activity is not run,
        // so it is built here with Robolectric.
        val open = shadowOf(run.app).nextStartedActivity
        assertEquals(PDFRenderActivity::class.java.name, open.component?.className)
        assertEquals("u1001", open.getStringExtra("UID"))
        assertEquals(101, open.getIntExtra("CERTID", 0))
        val viewer = Robolectric.buildActivity(PDFRenderActivity::class.java, open).setup().get()
        run.waitUntil { viewer.bitmap != null }
        // The rendered picture's width, and later the shared PNG's height, are checked against
        // fixed sizes.
        assertEquals(612, (viewer.findViewById<ImageView>(R.id.pdfImage).drawable.intrinsicWidth))

        // Share runs from the viewer's action bar menu. The intent it starts wraps the ACTION_SEND
        // intent in EXTRA_INTENT.
        viewer.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.action_share, 0)
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val picture = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream URI is opened through the content resolver and must decode as a picture.
        assertEquals(792, BitmapFactory.decodeStream(run.app.contentResolver.openInputStream(picture)).height)
    }

    @Test
    fun aLikedItemIsListedUnlikedAndTheServerHoldsTheSameList() {
        run.signIn("alice", "Passw0rd!")
        // the tiles' pull brings the user's catalogue and the server's likes (the seed's c-safety)
        run.pullToRefresh()
        // After the pull, the device holds exactly the likes the server was seeded with.
        run.waitUntil { localList("likes") == setOf("c-safety") }
        toggleLike("b-manual-handling")
        // The new like is listed first, ahead of the seeded one.
        assertEquals(listOf("Manual Handling", "Fire Safety"), likes())
        // The pull sends the device's change. serverList reads back what the server now stores.
        run.pullToRefresh()
        run.waitUntil { serverList("u1001", "likes") == setOf("c-safety", "b-manual-handling") }

        // A second tap on the like button removes the like.
        toggleLike("b-manual-handling")
        assertEquals(listOf("Fire Safety"), likes())
        run.pullToRefresh()
        run.waitUntil { serverList("u1001", "likes") == setOf("c-safety") }
        // The local list matches the server's after the unlike is synced.
        assertEquals(setOf("c-safety"), localList("likes"))
    }

    // Rules the jobs rest on

    @Test
    fun eachNotificationInTheTrayOpensItsOwnNote() {
        receive("message" to "First note")
        receive("message" to "Second note")
        // Each posted notification needs its own pending intent. None may be cancelled, and their
        // keys must match the stored notes' keys as sets.
        val taps = shadowOf(run.app.getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it.contentIntent) }
        assertFalse(taps.any { it.isCanceled })
        assertEquals(run.app.realmDB.getNotifications().map { it.primaryKey }.toSet(), taps.map { it.savedIntent.getStringExtra(HomeActivity.PRIMARY_KEY) }.toSet())
    }

    @Test
    fun aLikeOnTheDeviceIsKeptAndSentWhenTheServerHoldsTheListEmpty() {
        run.signInToTheCatalogue()
        run.server!!.data().getAsJsonObject("preferences").getAsJsonObject("u1001").getAsJsonObject("likes").addProperty("content", "")
        toggleLike("b-manual-handling")
        run.pullToRefresh()
        // After the pull, the server holds the device's like as its only entry.
        run.waitUntil { serverList("u1001", "likes") == setOf("b-manual-handling") }
        // The local list keeps the like as well.
        assertEquals(setOf("b-manual-handling"), localList("likes"))
    }

    @Test
    fun aTappedNotificationNamingAnItemOpensTheItemOverTheList() {
        receive("message" to "The new standards", "content_ref" to "l-standards")
        // Starts the app with the tap intent of the single notification in the tray.
        run.start(shadowOf(shadowOf(run.app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent).savedIntent)
        assertTrue(run.shown() is NotificationFragment)
        var browser: Intent? = null
        // A note that names an item opens it over the notification list. For this item that means
        // an ACTION_VIEW intent for the server's page.
        run.waitUntil { shadowOf(run.app).nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        assertEquals("${run.server!!.baseUrl()}/pages/standards", browser!!.dataString)
    }

    @Test
    fun aFeedThatCantBeFetchedLeavesTheListEmptyAndTheProgressShowing() {
        // The server is stopped before the feed is opened, so fetching the feed fails.
        run.stopServer()
        openNews()
        run.waitUntil { run.shown() is RssFragment }
        // The sleep gives the failing request's background work time to finish. The idle then runs
        // its callback on the main looper.
        Thread.sleep(500)
        run.waitUntil { true }
        // The progress view stays visible and the list has no rows.
        assertEquals(View.VISIBLE, run.home.findViewById<View>(ResourceIds.rss_progress).visibility)
        assertEquals(0, run.home.findViewById<RecyclerView>(ResourceIds.rss_list).childCount)
    }

    @Test
    fun aLikeKeptOnTheDeviceIsSentWhenTheServerHoldsOnlyAnotherList() {
        run.signIn("bob", "Manag3r!")
        // bob's other device stored his bookmarks after this device's like
        var stored = false
        // Writes the user's bookmarks to the server directly through the app's API manager, as
        // another device would. done marks the write finished whether it succeeds or fails.
        PreferenceAPIManager().setPreference("u1002", "bookmarks", encoded("f-handbook"), done { stored = true })
        run.waitUntil { stored }
        // Adds a like that exists only on the device, with an early timestamp.
        run.home.preferencesController.addSinglePref("likes", PreferencesController.PreferencesValue("f-poster", "2020-01-01T00:00:00Z", false))

        run.pullToRefresh()
        // The pull must send the local like without losing the server's bookmarks, which come down
        // to the device.
        run.waitUntil { serverList("u1002", "likes") == setOf("f-poster") }
        assertEquals(setOf("f-poster"), localList("likes"))
        assertEquals(setOf("f-handbook"), localList("bookmarks"))
    }

    // Helpers

    /** Types into the search field; the search runs 100 ms after a keystroke. */
    private fun type(text: String) {
        run.home.findViewById<SearchView>(R.id.search_view).setQuery(text, false)
        // idleFor moves the main looper's clock by that delay, so the pending search has run
        // before the helper returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The titles a list on show holds, top to bottom. */
    private fun listed(listId: Int): List<String> {
        // Only attached children are read, so the result holds just the rows laid out on screen.
        val list = run.home.findViewById<RecyclerView>(listId)
        // Each row must have a title_text view, or the lookup fails.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title_text).text.toString() }
    }

    /** Scrolls the tiles to the news feed's tile and taps it. */
    private fun openNews() {
        // Scrolling first lets the tile be laid out and shown, so click can find its text.
        run.home.findViewById<RecyclerView>(ResourceIds.tileRecyclerView).scrollToPosition(8)
        run.waitUntil { run.texts().contains("Latest news") }
        run.click("Latest news")
    }

    private fun receive(vararg data: Pair<String, String>) {
        // setupService creates the service through its lifecycle. The message carries only the
        // data pairs, and the idle lets any main-thread work it posted run.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundleOf(*data)))
        run.waitUntil { true }
    }

    /** Opens the item and taps its like button. */
    private fun toggleLike(itemId: String) {
        // Opens the item by its URI rather than through the screens, and returns to the tiles
        // after the tap.
        run.controller.handleActionUri("ce://$itemId")
        run.waitUntil { run.shown() is FileLandingFragment }
        run.home.findViewById<View>(ResourceIds.like_button).performClick()
        run.pressBack()
        run.waitUntil { run.shown() is TileFragment }
    }

    /** The names the Likes list of the account screen shows. */
    private fun likes(): List<String> {
        // Opens the Likes list, reads its titles and goes back to the tiles, so callers stay on
        // the home screen.
        run.login.openLikesPreferences()
        run.waitUntil { run.shown() is PrefListFragment }
        val names = listed(ResourceIds.prefRecyclerView)
        run.pressBack()
        run.waitUntil { run.shown() is TileFragment }
        return names
    }

    private fun localList(key: String): Set<String> =
        run.home.preferencesController.getFromLocalPrefs(key).filter { !it.isDeleted }.map { it.item }.toSet()

    /** The list the server stand-in holds for the user under the key, read through the app's client. */
    private fun serverList(uid: String, key: String): Set<String>? {
        // answered is kept apart from content because a failure or a missing body leaves content
        // null. The function then returns null, which no set in the waits above equals, so they
        // keep polling.
        var content: String? = null
        var answered = false
        PreferenceAPIManager().getPreference(uid, key, object : Callback<PreferenceResponse> {
            override fun onResponse(call: Call<PreferenceResponse>, response: Response<PreferenceResponse>) {
                content = response.body()?.content
                answered = true
            }

            override fun onFailure(call: Call<PreferenceResponse>, t: Throwable) {
                answered = true
            }
        })
        run.waitUntil { answered }
        // The stored content is a Base64 JSON array of ids, decoded in the same form that encoded
        // writes.
        return content?.let { Gson().fromJson(String(Base64.decode(it, Base64.NO_WRAP)), Array<String>::class.java)?.toSet() }
    }

    /**
     * Ids become a JSON array, then Base64 without line breaks, which is the form serverList
     * decodes.
     */
    private fun encoded(vararg items: String) = Base64.encodeToString(Gson().toJson(items).toByteArray(), Base64.NO_WRAP)

    /**
     * Runs then on either outcome, so a wait on it ends even when the call fails.
     */
    private fun done(then: () -> Unit) = object : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) = then()
        override fun onFailure(call: Call<Void>, t: Throwable) = then()
    }
}
