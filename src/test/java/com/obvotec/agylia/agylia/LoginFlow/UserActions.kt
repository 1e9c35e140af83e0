package com.obvotec.agylia.agylia.LoginFlow

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.obvotec.agylia.agylia.AppRun
import org.robolectric.Shadows.shadowOf

/** Types the text into the shown field with the id (front window first), as the user does. */
fun AppRun.type(id: Int, text: String) {
    // first throws if no shown text field has the id.
    windows().flatMap { views(it) }.filterIsInstance<EditText>().first { it.id == id }.setText(text)
    waitUntil { true }
}

/** The shown text field whose label (hint) is the text. */
fun AppRun.field(hint: String): EditText =
    windows().flatMap { views(it) }.filterIsInstance<TextInputLayout>().first { it.hint.toString() == hint }.editText!!

/** The device knows where it is: at 0°N 0°E, where no postcode lies near. */
fun AppRun.locateFarFromAnyPostcode() {
    // The permission is granted first so the app is allowed to read the location set below.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // A Location built with only its provider has latitude and longitude 0.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER))
}
