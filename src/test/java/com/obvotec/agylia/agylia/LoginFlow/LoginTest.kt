/*
 * Exercises the login flow through the UI. start() writes the given keys into the server's scope
 * before starting the app, so each test chooses which login screen the scope's ssoConnection leads
 * to. The helpers then click by visible text or type into resource ids through AppRun, and wait on
 * the fragment shown. SSO sign-in goes through an alert dialog with two text fields. Other results
 * are read from the server's data, the stored user and the intents the app started.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** J06-J10 and J15: sign-in, its choice by the scope, SSO, sign-out, password reset, legal documents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class LoginTest {
    /**
     * start = false lets start() change the scope before the app reads it.
     */
    @get:Rule val run = AppRun(start = false)

    /** Starts the app with the server's scope changed as given. */
    private fun start(vararg scope: Pair<String, String>) {
        val stored = run.server!!.data().getAsJsonObject("config").getAsJsonObject("scope")
        // addProperty overwrites an existing key, so each pair replaces the server's value for
        // that scope entry.
        scope.forEach { (key, value) -> stored.addProperty(key, value) }
        run.start()
    }

    private fun openLoginForm() {
        run.click("Your profile")
        run.click("Sign in with user name")
    }

    private fun signIn(user: String, password: String) {
        openLoginForm()
        submit(user, password)
    }

    private fun submit(user: String, password: String) {
        run.type(ResourceIds.login_user_name_txt, user)
        run.type(ResourceIds.login_password, password)
        run.click("Sign in")
    }

    /** Asks on the login form for a password reset of the user name. */
    private fun requestReset(user: String) {
        openLoginForm()
        run.click("Forgot your password?")
        run.type(ResourceIds.user_name_txt, user)
        run.click("Reset password")
    }

    private fun openAccount() {
        run.click("Browse the library")
        run.waitUntil { run.texts().contains("Account") }
        run.click("Account")
        run.waitUntil { run.shown() is AccountDialogFragment }
    }

    /** Signs in on the SSO tile, in the sign-in dialog that stands in for the tenant's page. */
    private fun signInWithSso(user: String, password: String) {
        run.click("Sign in with SSO")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog's EditTexts are taken in view-tree order, the first for the user name and the
        // second for the password.
        val fields = run.views(dialog.window!!.decorView).filterIsInstance<EditText>()
        fields[0].setText(user)
        fields[1].setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits both for the signed-in state and for the return to the tiles, as either can come
        // first.
        run.waitUntil { run.app.userProfileService.isSignedIn() && run.shown() is TileFragment }
    }

    @Test
    fun passwordSignInShowsTheUsersNameOnTheAccountPage() {
        start()
        signIn("alice", "Passw0rd!")
        run.waitUntil { run.app.userProfileService.isSignedIn() && run.shown() is TileFragment }
        openAccount()
        assertTrue(run.texts().contains("Alice Smith"))
    }

    @Test
    fun loginIsEnabledOnlyWithBothFields() {
        start()
        openLoginForm()
        val login = run.home.findViewById<android.view.View>(ResourceIds.login_login_btn)
        assertFalse(login.isEnabled)
        run.type(ResourceIds.login_user_name_txt, "alice")
        assertFalse(login.isEnabled)
        run.type(ResourceIds.login_password, "x")
        assertTrue(login.isEnabled)
        // Emptying the user name disables the button again, even with a password typed.
        run.type(ResourceIds.login_user_name_txt, "")
        assertFalse(login.isEnabled)
    }

    @Test
    fun refusedSignInsShowTheirMessageAndTryAgainReturnsToAFreshLogin() {
        start()
        signIn("carol", "Waiting1!")
        run.waitUntil { run.texts().contains("User requires approval") }

        // Try again leads back to the choice of login screens, so the user-name option is picked
        // before submitting again.
        run.click("Try again")
        run.click("Sign in with user name")
        submit("alice", "wrong")
        run.waitUntil { run.texts().contains("Your login request failed.") }
        assertFalse(run.app.userProfileService.isSignedIn())

        run.click("Try again")
        run.waitUntil { run.texts().contains("Sign in with user name") }
        run.click("Sign in with user name")
        // The fresh form does not keep the previously typed user name.
        assertEquals("", run.home.findViewById<EditText>(ResourceIds.login_user_name_txt).text.toString())
    }

    @Test
    fun theScopesSsoConnectionChoosesTheLoginScreen() {
        // "!" in the connection: the choice screen, whose Skip goes home
        start()
        run.click("Your profile")
        run.click("Skip")
        run.waitUntil { run.shown() is TileFragment }
        assertFalse(run.app.userProfileService.isSignedIn())
    }

    @Test
    fun anEmptyConnectionShowsTheFormAndOneWithoutBangGoesHome() {
        // An empty ssoConnection shows the password form at once, recognisable by its reset link.
        start("ssoConnection" to "")
        run.click("Your profile")
        assertTrue(run.texts().contains("Forgot your password?"))

        start("ssoConnection" to "agylia-sso")
        run.click("Browse the library")
        run.waitUntil { run.texts().contains("Sign in") }
        run.click("Sign in")
        run.waitUntil { run.shown() is TileFragment }
    }

    @Test
    fun ssoSignsInTheUserNamedByTheScopesKey() {
        start()
        signInWithSso("alice", "Passw0rd!")
        // The user stored after SSO carries the name from the dialog and is marked isSSO.
        val stored = run.app.userProfileService.userFromRealm!!
        assertEquals("alice", stored.userName)
        assertTrue(stored.isSSO)
        openAccount()
        assertTrue(run.texts().contains("Alice Smith"))
    }

    @Test
    fun signOutLeavesNothingOfTheUser() {
        start()
        run.signIn("alice", "Passw0rd!")
        // A file under content/ plays the downloaded course; after sign-out the whole content
        // folder must be gone.
        val content = File(run.app.filesDir, "content/c-safety/index.html")
        content.parentFile!!.mkdirs()
        content.writeText("downloaded")
        openAccount()
        run.click("Log out")
        run.waitUntil { run.shown() is TileFragment && !run.app.userProfileService.isSignedIn() }
        assertEquals(null, run.app.userProfile)
        assertEquals(null, run.home.userProfile)
        assertFalse(File(run.app.filesDir, "content").exists())
    }

    @Test
    fun anSsoUserStaysSignedInOnLogOut() {
        start()
        signInWithSso("alice", "Passw0rd!")
        openAccount()
        run.click("Log out")
        // Log out does not end an SSO user's session.
        assertTrue(run.app.userProfileService.isSignedIn())
    }

    @Test
    fun aPasswordResetReachesTheServerAndEndsOnTheFinishedScreen() {
        start()
        requestReset("frank")
        run.waitUntil { run.shown() is FinishedResetDialog }
        assertTrue(run.texts().contains(run.home.getString(com.obvotec.agylia.agylia.R.string.reset_complete)))
        val resets = run.server!!.data().getAsJsonArray("passwordResets")
        // The server records each reset request, and this one holds the uid of the requested user.
        assertEquals("u1005", resets[0].asJsonObject["uid"].asString)

        run.pressBack()
        run.waitUntil { run.shown() is ResetPasswordFragment }
        // Going back to the reset form does not send the request a second time.
        assertEquals(1, resets.size())
    }

    @Test
    fun aResetTheServerRefusesShowsItsError() {
        start()
        requestReset("nobody")
        run.waitUntil { run.shown() is UserNotFoundFragment }
        assertTrue(run.texts().contains("Not Found"))
    }

    @Test
    fun legalDocumentsOpenFromTheLoginAndRegisterForms() {
        start()
        // Both forms must open this same stored file in HTMLActivity.
        val terms = File(run.app.filesDir, "legal-info/Terms of use/terms.html").absolutePath
        openLoginForm()
        run.click("Terms of use")
        assertEquals(terms, openedPage())

        // openHomeScreen leaves the login form for the tiles, where Register can be clicked.
        run.home.loginController.openHomeScreen()
        run.click("Register")
        run.waitUntil { run.texts().contains("Terms of use") }
        run.click("Terms of use")
        assertEquals(terms, openedPage())
    }

    private fun openedPage(): String? {
        val started = shadowOf(run.app).nextStartedActivity
        // Takes the next intent the app started, checks that it targets HTMLActivity, and returns
        // its "URL" extra.
        assertEquals(HTMLActivity::class.java.name, started.component!!.className)
        return started.getStringExtra("URL")
    }
}
