/*
 * Runs the app's first start end to end under Robolectric. AppTestHarness prepares the device and
 * the backend, and three posts are seeded at the device's location. The launcher activity is
 * built, and the test follows it into MainActivity. It then checks the stored sign-in preferences,
 * taps the nearby tile on the home grid and polls until the list shows the seeded posts in order,
 * each with a distance in meters.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Sign in and browse nearby: the launcher signs the device account in and
     * opens the home screen, whose "Nearby" tile lists the posts around the device, nearest first.
     */
    @Test
    public void startSignsInAndListsPostsNearby() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        AppTestHarness.setLocation(48.8566, 2.3522);
        // The posts sit at exactly the device's coordinates, and the assertions below expect them
        // listed as Seed item 1 to 3 in that order.
        server.seedPosts("paris.seller@example.com", 3, 48.8566, 2.3522);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        final MainActivity main = AppTestHarness.nextActivity(splash, MainActivity.class);
        // The launcher finishes itself once it has handed over to MainActivity.
        assertTrue(splash.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(AppTestHarness.ACCOUNT, prefs.getString("key_user_email", null));
        // Zero is the fallback value, so a nonzero id shows that sign-in stored one.
        assertNotEquals(0L, prefs.getLong("key_user_id", 0L));

        ViewGroup grid = (ViewGroup) main.findViewById(R.id.quick_select_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Tiles are matched by their title text rather than their position, and every tile
            // carrying the nearby label is clicked.
            if (main.getString(R.string.label_quick_select_nearby).equals(((TextView) tile.findViewById(R.id.title)).getText().toString())) {
                tile.performClick();
            }
        }
        // The list loads asynchronously, so the test polls until at least three rows exist before
        // it reads them.
        AppTestHarness.waitFor("the posts nearby", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.shownPosts(main).size() >= 3;
            }
        });
        List<String> posts = AppTestHarness.shownPosts(main);
        for (int i = 0; i < 3; i++) {
            // Each row reads like "Seed item 2 · … m": the title, a separator, then a distance
            // ending in the short meter unit. The whole list is the failure message.
            assertTrue(posts.toString(), posts.get(i).startsWith("Seed item " + (i + 1) + " · "));
            assertTrue(posts.toString(), posts.get(i).endsWith(" " + main.getString(R.string.unit_meter_short)));
        }
    }
}
