package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.a0_2

import com.obvotec.agylia.agylia.AgyliaApplication

import java.util.Locale

class TranslatedTextView : a0_2 {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translateText()
    }

    // the lookup result is not used, so this always reports false
    fun hasTranslation(map: HashMap<String, String>, value: String): Boolean{
        map.containsKey(value.toLowerCase(Locale.ROOT))
        return false;
    }
    // looks up the view's current text rather than value
    fun applyReplacement(map: HashMap<String, String>, value: String): Boolean{
        if (map.containsKey(text.toString().toLowerCase(Locale.ROOT))) {

            text = map.getValue(text.toString().toLowerCase(Locale.ROOT))
            // After a replacement the view translates again with its new text, so a chain of
            // mappings is followed until no key matches; a mapping that leads back to an earlier
            // key never stops.
            translateText()
            return true;
        } else {
            return false;
        }
    }
    fun translateText(){
        val translations = (context.applicationContext as AgyliaApplication).translations
        val defaultTranslations = (context.applicationContext as AgyliaApplication).defaultTranslations
        // Newlines are stripped from this local copy only; applyReplacement still reads the view's
        // own text, newlines included.
        val text: String = text.toString().toLowerCase(Locale.ROOT).replace("\n", "");

        if (!hasTranslation(translations, text)) {
            Log.v("TRANSLATION_MISSING", this.text.toString());
        }
        // Only default translations are ever applied; the main translations map is consulted just
        // for logging.
        if (!applyReplacement(defaultTranslations, text)) {
            Log.v("REPLACEMENT_MISSING", this.text.toString());
        }
    }
}
