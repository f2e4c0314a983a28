package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import la.swapit.api.User;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Post;
import la.swapit.utils.CurrencyLocale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    /**
     * Job 7 (view a post's details): the feed's tap opens the post, which shows its title, price
     * and seller; for the owner, edit opens the post in CreatePostActivity (job 9).
     */
    @Test
    public void detailShowsPostAndOwnerCanEditIt() throws Exception {
        User user = AppTestHarness.signIn();
        Post post = AppTestHarness.createPost("Red bicycle", 12, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);

        // As PostListFragment's onPostClicked builds it
        App.getInstance().putItem(post);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_ID", post.getId());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();

        assertEquals("Red bicycle", ((TextView) detail.findViewById(R.id.post_title)).getText().toString());
        assertEquals(CurrencyLocale.getCurrencySymbol("EUR") + "12", ((TextView) detail.findViewById(R.id.post_price)).getText().toString());
        assertEquals(user.getName(), ((TextView) detail.findViewById(R.id.seller_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_chat).getVisibility());

        detail.findViewById(R.id.btn_edit).performClick();
        CreatePostActivity edit = AppTestHarness.nextActivity(detail, CreatePostActivity.class);
        assertEquals((long) post.getId(), edit.getIntent().getLongExtra("EXTRA_POST_ID", 0));
        assertEquals("Red bicycle", ((TextView) edit.findViewById(R.id.input_title)).getText().toString());
        assertTrue(((TextView) edit.findViewById(R.id.input_price)).getText().toString().equals("12"));
    }

    /**
     * Job 7: the owner's opening counts no visit, a visitor's counts one; translate shows the post
     * in the user's language; featuring is refused for an unpaid owner with the Premium dialog.
     */
    @Test
    public void visitorCountedTranslationShownFeatureNeedsPremium() throws Exception {
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("lamp.owner@example.com");
        Post post = AppTestHarness.createPost("Green lamp", 8, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("EXTRA_POST_ID", post.getId());
        PostDetailActivity own = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitForText(own, R.id.post_visits, "Visits: 0 (0 unique)");
        own.findViewById(R.id.btn_feature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(own.getSupportFragmentManager().findFragmentByTag("premium_dialog") instanceof PremiumFeatureDialog);
        assertNull(SwapApi.getService(own).getPost(post.getId()).execute().getFeaturedUntil());

        AppTestHarness.signIn("lamp.visitor@example.com");
        PostDetailActivity visit = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitForText(visit, R.id.post_visits, "Visits: 1 (1 unique)");
        assertEquals(View.GONE, visit.findViewById(R.id.btn_feature).getVisibility());
        visit.findViewById(R.id.btn_translate).performClick();
        waitForText(visit, R.id.post_translation, "Green lamp\nDescription of Green lamp");
    }

    private static void waitForText(final PostDetailActivity detail, final int viewId, final String text) {
        AppTestHarness.waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) detail.findViewById(viewId);
                return view.isShown() && text.equals(view.getText().toString());
            }
        });
    }
}
