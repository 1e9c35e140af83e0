package com.obvotec.agylia.agylia.LoginFlow

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.obvotec.agylia.agylia.AppRun
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The shown views under root (the home's window unless given), depth first. */
fun shownViews(root: View): List<View> = when {
    !root.isShown -> emptyList()
    root is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { shownViews(root.getChildAt(it)) }
    else -> listOf(root)
}

/** Taps what shows the text (the nearest view that takes taps, which must be enabled), as a user does. */
fun AppRun.tap(text: String, root: View = home.window.decorView) {
    var view: View = shownViews(root).firstOrNull { it is TextView && it.text.toString() == text }
        ?: throw AssertionError("No \"$text\" in ${texts(root)}")
    while (!view.isClickable) view = view.parent as View
    if (!view.isEnabled) throw AssertionError("\"$text\" is disabled")
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types the text into the shown field with the id, as a user does. */
fun AppRun.type(id: Int, text: String, root: View = home.window.decorView) {
    shownViews(root).filterIsInstance<EditText>().first { it.id == id }.setText(text)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The shown text field whose label (hint) is the text. */
fun AppRun.field(hint: String, root: View = home.window.decorView): EditText =
    shownViews(root).filterIsInstance<TextInputLayout>().first { it.hint.toString() == hint }.editText!!

/** The window of the dialog shown last. */
fun dialogWindow(): View = ShadowDialog.getLatestDialog().window!!.decorView
