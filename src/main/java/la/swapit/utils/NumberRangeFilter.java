/*
 * Rejects an edit to a numeric field unless the resulting text fits the pattern, parses as a
 * double and lies between the two bounds.
 */
package la.swapit.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberRangeFilter implements InputFilter {

    private double maxValue;
    private double minValue;
    private int decimalPlaces;
    private Pattern pattern;

    public NumberRangeFilter(double minValue, double maxValue, int decimalPlaces) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.decimalPlaces = decimalPlaces;
        // Alternatives are a signed number with up to ten integer digits and up to decimalPlaces
        // fraction digits, empty text, or a lone dot; with 2 places, "-12.34" passes but "1.234"
        // does not.
        this.pattern = Pattern.compile("-?[0-9]{0,10}+((\\.[0-9]{0," + decimalPlaces + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String strFormat = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            // Builds the text after the edit, for example dest "12" with source "3" at 2 gives
            // "123".
            strFormat = strFormat.substring(0, dstart) + source.toString() + strFormat.substring(dstart, strFormat.length());
            double input = Double.parseDouble(strFormat);
            Matcher matcher = pattern.matcher(strFormat);
            if (!matcher.matches()) {
                return "";
            } else if (isInRange(minValue, maxValue, input)) {
                // Null keeps the edit and "" drops it, so with bounds 0 and 100 the edit giving
                // "123" is dropped.
                return null;
            }
        }
        catch(NumberFormatException nfe){ }
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        // The bounds may be given in either order.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}
