/*
 * On attach, translates a text view's text by looking up a normalised key first in the
 * application's translations and then in its default translations, logging each miss.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatTextView

import com.obvotec.agylia.agylia.AgyliaApplication

import java.util.Locale

class TranslatedTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translateText()
    }

    /**
     * Lower-cases the key itself, unlike applyReplacement, which uses the value exactly as given.
     */
    fun hasTranslation(map: HashMap<String, String>, value: String): Boolean{
        return map.containsKey(value.lowercase(Locale.ROOT))
    }
    // value is the lower-cased text without newlines
    fun applyReplacement(map: HashMap<String, String>, value: String): Boolean{
        if (map.containsKey(value)) {

            text = map.getValue(value)
            return true;
        } else {
            return false;
        }
    }
    /**
     * Example: the text "Sign\nIn" gives the key "signin". The default map is consulted only when
     * the primary map has no entry.
     */
    fun translateText(){
        val translations = (context.applicationContext as AgyliaApplication).translations
        val defaultTranslations = (context.applicationContext as AgyliaApplication).defaultTranslations
        // Newlines are stripped from the lookup key.
        val text: String = text.toString().lowercase(Locale.ROOT).replace("\n", "");

        // The server's translations come first, the built-in defaults after them.
        if (!hasTranslation(translations, text)) {
            // The local text shadows the property, so this.text logs the original, untranslated
            // text.
            Log.v("TRANSLATION_MISSING", this.text.toString());
        } else {
            applyReplacement(translations, text)
            return
        }
        // A second log tag marks text missing from both maps.
        if (!applyReplacement(defaultTranslations, text)) {
            Log.v("REPLACEMENT_MISSING", this.text.toString());
        }
    }
}
