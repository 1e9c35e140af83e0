/*
 * On attach, replaces the button's text with its translation from the application's map, keyed by
 * the lower-cased text, logs text with no entry, and sets the background colour.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.Button

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.ColorRes

class TranslatedButton : Button {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.buttonStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val translations = (context.applicationContext as AgyliaApplication).translations
        // toLowerCase() with no argument lower-cases using the device's default locale.
        if (translations.containsKey(text.toString().toLowerCase())) {
            text = translations.getValue(text.toString().toLowerCase())
        } else {
            Log.v("TRANSLATION_MISSING", text.toString());
        }
        // The colour is applied whether or not a translation was found.
        setBackgroundColor(context.getColor(ColorRes.buttonBackground))
    }
}
