/*
 * Drives the app's sign-in, profile refresh and registration check against the test server with
 * inputs it refuses, then reads the screen and the stored sign-in state. Each refusal is expected
 * on UserNotFoundFragment, which shownMessage waits for before collecting the texts. storeApiKey
 * changes the stored scope between steps, so the requests that follow carry a key the server does
 * not accept.
 */
package com.obvotec.agylia.agylia

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment
import com.obvotec.agylia.agylia.LoginFlow.UserNotFoundFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's refusals reach the app's clients as the server answered them, and the app acts on them. */
@RunWith(RobolectricTestRunner::class)
class ServerErrorTest {
    @get:Rule val run = AppRun()

    private fun shownMessage(): List<String> {
        // The screen counts only once its view exists, so the texts are not read from a fragment
        // that is still being created.
        run.waitUntil { (run.shown() as? UserNotFoundFragment)?.view != null }
        return run.texts()
    }

    /** The stored scope's API key is replaced, as if the server had changed it. */
    private fun storeApiKey(apiKey: String) {
        // The scope goes through a JSON tree so that one field can be changed by its name and then
        // read back into ApplicationScope by Gson.
        val scope = Gson().toJsonTree(run.app.loadScope()) as JsonObject
        scope.addProperty("apiKey", apiKey)
        run.app.setScope(Gson().fromJson(scope, ApplicationScope::class.java))
    }

    @Test
    fun anUnknownUsersSignInShowsUserNotFoundAndStoresNoOne() {
        run.login.loginUser("nobody", false)
        // The closing quote matters: the message on screen is the server's answer as it came, a
        // quoted JSON string.
        assertTrue(shownMessage().any { it.endsWith("user not found\"") })
        assertFalse(run.app.userProfileService.isSignedIn())
    }

    @Test
    fun aSignInWithAWrongApiKeyIsRefused() {
        storeApiKey("not-the-key")
        run.login.signIn("alice", "Passw0rd!")
        assertTrue(shownMessage().any { it.endsWith("\"Could not auth user\"") })
    }

    @Test
    fun aProfileRefreshWithAWrongApiKeySignsTheUserOut() {
        run.signIn("alice", "Passw0rd!")
        storeApiKey("not-the-key")
        run.controller.refreshUserProfile(run.login, Unit)
        // No assertion follows; the wait for the signed-out state is itself the check.
        run.waitUntil { !run.app.userProfileService.isSignedIn() }
    }

    @Test
    fun aSignInWhoseProfileCannotBeReadShowsTheLoginError() {
        run.login.fetchUserProfile("nobody", "u0")
        assertTrue(shownMessage().any { it.endsWith("user not found\"") })
        assertFalse(run.app.userProfileService.isSignedIn())
    }

    private fun openConfirmScreen(): ConfirmRegisterFragment {
        run.login.openForm(linkedMapOf(), linkedMapOf())
        run.waitUntil { run.shown() is ConfirmRegisterFragment }
        return run.shown() as ConfirmRegisterFragment
    }

    @Test
    fun aRegistrationStatusTheServerDoesNotKnowIsShownOnlyWhileItsScreenIs() {
        openConfirmScreen().checkStatus("unknown")
        run.pressBack()
        openConfirmScreen().checkStatus("unknown")
        assertTrue(shownMessage().contains("Not Found"))
    }
}
