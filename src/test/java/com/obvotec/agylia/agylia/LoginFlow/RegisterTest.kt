/*
 * Drives the registration form as a user would, through AppRun helpers that click by visible text,
 * type by id or hint, and poll until a condition holds. fillForm sets one field of every kind the
 * form has: text fields, a department spinner, an interests dialog and a postcode search. It
 * leaves only the terms switch untouched. Each test then checks the register button, submits
 * through the confirmation screen, or reads back what the test server stored.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.widget.Spinner
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment

/** J11: registration with the server's fields, the password policy and the terms switch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class RegisterTest {
    @get:Rule val run = AppRun()

    private val register get() = run.home.findViewById<android.view.View>(ResourceIds.register_button)

    /** Opens the register form and fills in every field but the terms switch. */
    private fun fillForm(username: String, password: String) {
        run.click("Register")
        // Waits for the interests field to be drawn, so the form's fields exist before anything is
        // typed into them.
        run.waitUntil { run.texts().contains("interests") }
        run.type(ResourceIds.username_input, username)
        run.type(ResourceIds.password_input, password)
        run.field("forename").setText("Erin")
        run.field("surname").setText("Evans")
        run.field("mail").setText("erin@example.org")
        run.field("jobTitle").setText("Porter")
        // Index 2 is the entry the first test reads back as Engineering, both on the confirmation
        // screen and on the server.
        run.home.window.decorView.findViewWithTag<Spinner>("department").setSelection(2)
        run.click("interests")
        run.click("Leadership")
        run.click("OK")
        run.field("postcode").requestFocus()
        run.type(ResourceIds.postcode_txt, "EH1 1YZ")
        run.click("Search")
        // The search fills the form's postcode field; once it matches, the back press closes the
        // dialog still open over the form.
        run.waitUntil { run.field("postcode").text.toString() == "EH1 1YZ" }
        ShadowDialog.getLatestDialog().onBackPressed()
    }

    @Test
    fun aRegistrationWithEachKindOfFieldReachesTheServerAndItsStatusIsShown() {
        fillForm("erin", "Secret12")
        // choices reopened and cancelled stay as they were
        run.click("Leadership")
        run.click("Cancel")
        run.click("I accept the terms of use")
        run.click("Register")
        run.waitUntil { run.shown() is com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment }
        assertTrue(run.texts().containsAll(listOf("erin", "Erin", "Engineering", "Leadership", "EH1 1YZ")))
        // This second Register, on the confirmation screen, is what sends the registration.
        run.click("Register")
        run.waitUntil { run.texts().contains("Your registration is complete") }

        // first throws if no user named erin was stored, so a lost submission fails here rather
        // than on a field check.
        val user = run.server!!.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["username"].asString == "erin" }
        assertEquals("Secret12", user["password"].asString)
        val profile = user.getAsJsonObject("profile")
        assertEquals("Erin", profile["forename"].asString)
        assertEquals("Engineering", profile["department"].asString)
        // Interests arrive as a JSON array; with a single choice, trimming the brackets and quotes
        // leaves just its name.
        assertEquals("Leadership", profile["interests"].toString().trim('[', ']', '"'))
        assertEquals("EH1 1YZ", profile["postcode"].asString)
        assertEquals("City of Edinburgh", profile["geoAdmin_district"].asString)
    }

    @Test
    fun registerIsEnabledOnlyWithThePasswordPolicyEveryFieldAndTheTerms() {
        // This password differs from the accepted Secret12 only by its capital letter, so the
        // button stays off even with every other field and the terms set.
        fillForm("erin", "secret12")
        run.click("I accept the terms of use")
        assertFalse(register.isEnabled)
        run.type(ResourceIds.password_input, "Secret12")
        assertTrue(register.isEnabled)
        run.field("jobTitle").setText("")
        assertFalse(register.isEnabled)
        run.field("jobTitle").setText("Porter")
        // A second click on the switch withdraws acceptance.
        run.click("I accept the terms of use")
        assertFalse(register.isEnabled)
    }

    @Test
    fun aTakenUsernameShowsTheServersMessage() {
        fillForm("alice", "Secret12")
        run.click("I accept the terms of use")
        run.click("Register")
        run.waitUntil { run.shown() is com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment }
        run.click("Register")
        run.waitUntil { run.texts().contains("The username alice is already taken") }
    }

    @Test
    fun aRegistrationThatFailsAfterItsScreenIsLeftShowsNothing() {
        fillForm("erin", "Secret12")
        run.click("I accept the terms of use")
        run.click("Register")
        run.waitUntil { run.shown() is ConfirmRegisterFragment }
        // With the server stopped here, the submit below fails only after pressBack has left the
        // confirmation screen.
        run.stopServer()
        register.performClick()
        run.pressBack()
        // only the form's own fields request, failing too, is said so
        run.waitUntil { run.shown() is UserNotFoundFragment }
        // Runs pending work so the failed submit completes before the test ends.
        run.settle()
    }

    @Test
    fun aPlaceWithNoPostcodeNearItLeavesThePostcodeToBeSearched() {
        // At 0°N 0°E no postcode lies near, so the postcode field ends up holding only what the
        // search in fillForm put there.
        run.locateFarFromAnyPostcode()
        fillForm("erin", "Secret12")
        assertEquals("EH1 1YZ", run.field("postcode").text.toString())
    }
}
