/*
 * Checks the app's API client against the test BackendServer. Signing in twice yields the same
 * user, and two posts are created near one point. The nearby query, sorted by distance, must then
 * list the nearer post first. The callback stores either the page or an error string in a one-slot
 * array that the test polls.
 */
package la.swapit.endpoint;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import la.swapit.App;
import la.swapit.AppTestHarness;
import la.swapit.api.User;
import la.swapit.model.Post;
import la.swapit.model.PostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own client code (UserEndpoints, SwapApi) round-trips through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {

    @Test
    public void signInCreateAndListNearby() throws Exception {
        User user = AppTestHarness.signIn();
        // A second sign-in returns the same id, so the account is reused rather than created
        // again.
        assertEquals(user.getId(), AppTestHarness.signIn().getId());
        // Far from where the other tests put their posts: the stand-in lives as long as the JVM.
        Post far = AppTestHarness.createPost("Lamp", 20, 78.23, 15.65);
        // Bike sits exactly at the query point; Lamp is 0.01° of latitude further north, roughly
        // 1.1 km away.
        Post near = AppTestHarness.createPost("Bike", 50, 78.22, 15.65);

        Location location = new Location("gps");
        location.setLatitude(78.22);
        location.setLongitude(15.65);
        final Object[] result = new Object[1];
        // The query asks for ACTIVE listings in category OTHER, sorted by distance from the given
        // location.
        SwapApi.listPostsNearby(RuntimeEnvironment.getApplication(), new ApiTask.ResultCallback<PostPage>() {
            @Override
            public void onSuccess(PostPage page) {
                result[0] = page;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                // On error the slot holds a String, and the cast to PostPage below then throws.
                result[0] = statusCode + " " + errorMessage;
            }
        }, location, 60, Collections.singletonList(App.ListingStatus.ACTIVE.name()),
                new ArrayList<>(Arrays.asList(App.ItemCategory.OTHER.name())), App.SortOrder.DISTANCE.name(),
                null, false, null);
        AppTestHarness.waitFor("the nearby list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        PostPage page = (PostPage) result[0];
        List<Long> ids = new ArrayList<>();
        for (Post post : page.getItems()) {
            ids.add(post.getId());
        }
        // Only the first two ids are compared, since posts from other tests may also appear in the
        // page.
        assertEquals(Arrays.asList(near.getId(), far.getId()), ids.subList(0, 2));
        assertEquals("Bike", page.getItems().get(0).getTitle());
    }
}
