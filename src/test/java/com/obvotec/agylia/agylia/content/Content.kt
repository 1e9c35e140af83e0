package com.obvotec.agylia.agylia.content

import android.view.View
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

/** Signs in and waits until the sign-in has stored the user's catalogue (it wipes the one stored before). */
fun AppRun.signInWithCatalogue(username: String, password: String) {
    signIn(username, password)
    // The wait treats f-handbook as the sign that the catalogue is stored, so the signed-in user's
    // catalogue must contain it.
    waitUntil { app.catalogueService.getItem("f-handbook") != null }
}

/**
 * Fails at once for an id that is not in the stored catalogue.
 */
fun AppRun.item(id: String): CatalogueItem = app.catalogueService.getItem(id)!!

/** The view of the screen on show with that id. */
fun <T : View> AppRun.find(id: Int): T = shown()!!.requireView().findViewById(id)

/** The user's enrolment in an item as the server stand-in stores it. */
fun enrolment(run: AppRun, itemId: String, user: Int = 0): String? =
    run.server!!.data().getAsJsonArray("users")[user].asJsonObject.getAsJsonObject("enrolments").get(itemId)?.asString
