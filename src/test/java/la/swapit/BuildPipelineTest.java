/*
 * Checks that the build produced usable generated resources and library classes: NumberRangeFilter
 * rejects or accepts text typed after "99", and the app name resolves through R under Robolectric.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.SpannableString;

import la.swapit.utils.NumberRangeFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build pipeline: aapt's R and resource apk, AAR classes, Robolectric on sdk 35. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildPipelineTest {

    @Test
    public void priceFilterAcceptsOnlyValuesInRange() {
        NumberRangeFilter filter = new NumberRangeFilter(0, 1000, 2);
        SpannableString dest = new SpannableString("99");
        // The edit is appended after "99": "9" makes 999, which passes as null (keep the input),
        // while "99" makes 9999 and ".123" makes 99.123, which are refused with an empty
        // replacement.
        assertNull(filter.filter("9", 0, 1, dest, 2, 2));
        assertEquals("", filter.filter("99", 0, 2, dest, 2, 2));
        assertEquals("", filter.filter(".123", 0, 4, dest, 2, 2));
        assertEquals("Swapit", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
