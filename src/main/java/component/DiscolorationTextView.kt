/*
 * Builds a SpannableString, colours the first occurrence of each key, then shows the result.
 */
package component

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView

/** TextView that shows a text with two key words (the agreement links) in another colour. */
class DiscolorationTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    fun setDiscolorText(text: String, key1: String, key2: String, color: Int) {
        val span = SpannableString(text)
        for (key in arrayOf(key1, key2)) {
            // Only the first match is coloured, and a key that is not found is skipped. For
            // example, key "B" in "See A and B" starts at 10 and colours 10 to 11.
            val start = text.indexOf(key)
            if (start >= 0) span.setSpan(ForegroundColorSpan(color), start, start + key.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(span)
    }
}
