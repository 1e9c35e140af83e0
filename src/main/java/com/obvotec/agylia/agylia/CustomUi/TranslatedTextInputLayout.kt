/*
 * On attach, replaces the input layout's hint with its translation, keyed by the hint lower-cased
 * with Locale.ROOT, and logs hints that have no entry.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import com.obvotec.agylia.agylia.AgyliaApplication
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

class TranslatedTextInputLayout : TextInputLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val translations = (context.applicationContext as AgyliaApplication).translations
        // A null hint turns into the key "null" through toString().
        if (translations.containsKey(hint.toString().toLowerCase(Locale.ROOT))) {
            hint = translations.getValue(hint.toString().toLowerCase(Locale.ROOT))
        } else {
            Log.v("TRANSLATION_MISSING", hint.toString());
        }
    }
}
