package com.obvotec.agylia.agylia.LoginFlow

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.obvotec.agylia.agylia.AppRun

/** Types the text into the shown field with the id (front window first), as the user does. */
fun AppRun.type(id: Int, text: String) {
    windows().flatMap { views(it) }.filterIsInstance<EditText>().first { it.id == id }.setText(text)
    waitUntil { true }
}

/** The shown text field whose label (hint) is the text. */
fun AppRun.field(hint: String): EditText =
    windows().flatMap { views(it) }.filterIsInstance<TextInputLayout>().first { it.hint.toString() == hint }.editText!!
