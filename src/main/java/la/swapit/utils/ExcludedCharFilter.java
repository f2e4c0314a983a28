/*
 * Removes every character listed in the constructor's string from text as it is typed into a
 * field, and keeps the input's styling spans when the input has them.
 */
package la.swapit.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class ExcludedCharFilter implements InputFilter {

    /**
     * Placed verbatim inside a regex character class, so its characters are read with
     * character-class syntax.
     */
    private String excludedChars;
    public ExcludedCharFilter(String excludedChars) {
        this.excludedChars = excludedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filteredSource = null;

        if (source != null) {
            // Only the inserted range start..end is filtered; for example, excluded "#@" and typed
            // "a#b" give "ab".
            String text = source.toString().substring(start, end).replaceAll("[" + excludedChars + "]", "");

            // TextUtils.copySpansFrom (used below) requires that we construct a Spannable,
            // hence this extra check
            if (source instanceof Spanned) {
                SpannableString spannable = new SpannableString(text);
                TextUtils.copySpansFrom((Spanned) source, start, start + text.length(), null, spannable, 0);
                filteredSource = spannable;
            } else {
                filteredSource = text;
            }
        }
        // Null for a null source, which tells the framework to accept the input unchanged.
        return filteredSource;
    }

}
