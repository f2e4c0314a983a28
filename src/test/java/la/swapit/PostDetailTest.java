package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import la.swapit.api.User;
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
}
