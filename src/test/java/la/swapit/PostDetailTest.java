/*
 * Robolectric tests that drive PostDetailActivity through AppTestHarness. One device signs in as
 * the owner and a buyer in turn, and each switch decides whose requests the next clicks send.
 * Screens are built from an intent carrying EXTRA_POST_ID and load their data asynchronously, so
 * most checks poll with waitFor rather than asserting at once. The helpers open, comment,
 * showsComments and waitForText wrap these polls. Screens opened under one user stay alive after
 * another signs in, which lets a single test watch both sides of a post.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import la.swapit.api.User;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.PostCommentEvent;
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
     * The feed's tap opens the post, which shows its title, price
     * and seller; for the owner, edit opens the post in CreatePostActivity.
     */
    @Test
    public void detailShowsPostAndOwnerCanEditIt() throws Exception {
        // The returned User creates the post below, so the screen treats the viewer as the owner:
        // the seller name is this user's, chat is gone and edit is offered.
        User user = AppTestHarness.signIn();
        Post post = AppTestHarness.createPost("Red bicycle", 12, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);

        // As PostListFragment's onPostClicked builds it
        App.getInstance().putItem(post);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_ID", post.getId());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();

        assertEquals("Red bicycle", ((TextView) detail.findViewById(R.id.post_title)).getText().toString());
        // The price shows as the symbol followed by the whole number, e.g. the euro symbol then
        // "12", with no decimals.
        assertEquals(CurrencyLocale.getCurrencySymbol("EUR") + "12", ((TextView) detail.findViewById(R.id.post_price)).getText().toString());
        assertEquals(user.getName(), ((TextView) detail.findViewById(R.id.seller_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_chat).getVisibility());

        detail.findViewById(R.id.btn_edit).performClick();
        CreatePostActivity edit = AppTestHarness.nextActivity(detail, CreatePostActivity.class);
        assertEquals((long) post.getId(), edit.getIntent().getLongExtra("EXTRA_POST_ID", 0));
        assertEquals("Red bicycle", ((TextView) edit.findViewById(R.id.input_title)).getText().toString());
        // The edit form is prefilled from the post, so price 12 appears as "12", not "12.0".
        assertTrue(((TextView) edit.findViewById(R.id.input_price)).getText().toString().equals("12"));
    }

    /**
     * Comments by the owner and a buyer show on both
     * screens (the owner's reloads on the push's event); the buyer deletes his own.
     */
    @Test
    public void commentsOfTwoUsersShowOnBothScreensAndAuthorDeletes() throws Exception {
        // Distinct account emails keep this test's posts and comments apart from the other tests'
        // data.
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("pdt.owner7@example.com");
        Post post = AppTestHarness.createPost("PDT lamp", 5, 52.52, 13.405);
        PostDetailActivity ownerScreen = open(post);
        comment(ownerScreen, "PDT owner says hi");
        AppTestHarness.signIn("pdt.buyer7@example.com");
        PostDetailActivity buyerScreen = open(post);
        comment(buyerScreen, "PDT is it still there?");
        showsComments(buyerScreen, "PDT owner says hi", "PDT is it still there?");

        AppTestHarness.signIn("pdt.owner7@example.com");
        // Raises the same event a comment push produces, so the owner's open screen reloads and
        // picks up the buyer's comment.
        EventBus.getDefault().post(new PostCommentEvent(this, post.getId(), 0));
        showsComments(ownerScreen, "PDT owner says hi", "PDT is it still there?");
        // Delete is offered on one's own comment only
        ViewGroup ownerComments = (ViewGroup) ownerScreen.findViewById(R.id.comments_container);
        // Child 1 is the buyer's comment, the second one posted, so the owner must see no delete
        // button on it.
        assertEquals(View.GONE, ownerComments.getChildAt(1).findViewById(R.id.btn_delete).getVisibility());

        // The delete request must go out as the comment's author, so the buyer signs in again
        // first.
        AppTestHarness.signIn("pdt.buyer7@example.com");
        ((ViewGroup) buyerScreen.findViewById(R.id.comments_container)).getChildAt(1).findViewById(R.id.btn_delete).performClick();
        // showsComments also checks the child count, so this passes only once the deleted row is
        // really gone and one comment is left.
        showsComments(buyerScreen, "PDT owner says hi");
    }

    /**
     * A buyer's "interested" shows in the owner's grid; the owner marks him potential, which
     * the grid shows when loaded again from the stand-in; a tap opens his profile.
     */
    @Test
    public void buyersInterestShowsToOwnerWhoMarksIt() throws Exception {
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("pdt.owner8@example.com");
        Post post = AppTestHarness.createPost("PDT chair", 9, 52.52, 13.405);
        final User buyer = AppTestHarness.signIn("pdt.buyer8@example.com");
        final PostDetailActivity buyerScreen = open(post);
        final CheckBox interested = (CheckBox) buyerScreen.findViewById(R.id.check_interested);
        // Used again after the click, so the test moves on only when the box is shown and enabled
        // once more.
        Callable<Boolean> open = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return interested.isShown() && interested.isEnabled();
            }
        };
        AppTestHarness.waitFor("the interest box", open);
        interested.performClick();
        AppTestHarness.waitFor("the interest sent", open);

        AppTestHarness.signIn("pdt.owner8@example.com");
        final PostDetailActivity ownerScreen = open(post);
        final ViewGroup grid = (ViewGroup) ownerScreen.findViewById(R.id.requests_grid);
        AppTestHarness.waitFor("the requester", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one requester, and it must be the buyer, found by name.
                return grid.getChildCount() == 1 && AppTestHarness.visibleTexts(grid).contains(buyer.getName());
            }
        });
        final View item = grid.getChildAt(0);
        item.findViewById(R.id.check_potential).performClick();
        AppTestHarness.waitFor("the mark reloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The child must be a new view, not the one tapped, so a checkbox merely toggled
                // in place does not pass; only a rebuilt grid with the mark checked does.
                return grid.getChildCount() == 1 && grid.getChildAt(0) != item
                        && ((CheckBox) grid.getChildAt(0).findViewById(R.id.check_potential)).isChecked();
            }
        });
        grid.getChildAt(0).performClick();
        // Tapping the requester starts ProfileActivity for the buyer's id, read back from the
        // started intent.
        Intent profile = shadowOf(ownerScreen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals((long) buyer.getId(), profile.getLongExtra("EXTRA_USER_ID", 0));
    }

    /** The detail screen as a notification opens it (by id), once it shows the post. */
    private static PostDetailActivity open(final Post post) {
        // Only the id is passed, as from a notification, so the screen must fetch the post itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_ID", post.getId());
        final PostDetailActivity screen = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // Waits until the fetched title is shown, so callers get a screen whose post data has
        // loaded.
        AppTestHarness.waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return post.getTitle().equals(((TextView) screen.findViewById(R.id.post_title)).getText().toString());
            }
        });
        return screen;
    }

    /**
     * Types the text, presses send, then waits until the text is visible anywhere in the comment
     * list.
     */
    private static void comment(PostDetailActivity screen, final String text) {
        ((TextView) screen.findViewById(R.id.input_comment)).setText(text);
        screen.findViewById(R.id.btn_comment).performClick();
        final View list = screen.findViewById(R.id.comments_container);
        AppTestHarness.waitFor("the comment " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(list).contains(text);
            }
        });
    }

    /**
     * Requires an exact child count as well as every text, so an extra or a leftover row fails the
     * wait.
     */
    private static void showsComments(PostDetailActivity screen, final String... texts) {
        final ViewGroup list = (ViewGroup) screen.findViewById(R.id.comments_container);
        AppTestHarness.waitFor("the comments " + Arrays.toString(texts), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == texts.length && AppTestHarness.visibleTexts(list).containsAll(Arrays.asList(texts));
            }
        });
    }

    /**
     * The owner's opening counts no visit, a visitor's counts one; translate shows the post
     * in the user's language; featuring is refused for an unpaid owner with the Premium dialog.
     */
    @Test
    public void visitorCountedTranslationShownFeatureNeedsPremium() throws Exception {
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("lamp.owner@example.com");
        Post post = AppTestHarness.createPost("Green lamp", 8, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("EXTRA_POST_ID", post.getId());
        PostDetailActivity own = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // The owner's own opening adds no visit, so both counts stay 0.
        waitForText(own, R.id.post_visits, "Visits: 0 (0 unique)");
        own.findViewById(R.id.btn_feature).performClick();
        // Idling the main looper lets the dialog's fragment transaction commit before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(own.getSupportFragmentManager().findFragmentByTag("premium_dialog") instanceof PremiumFeatureDialog);
        // The post fetched from the API still has no featured end, so the refusal sent no feature
        // request.
        assertNull(SwapApi.getService(own).getPost(post.getId()).execute().getFeaturedUntil());

        AppTestHarness.signIn("lamp.visitor@example.com");
        // The same intent is reused; as the visitor's opening it raises both the total and the
        // unique count to 1.
        PostDetailActivity visit = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitForText(visit, R.id.post_visits, "Visits: 1 (1 unique)");
        assertEquals(View.GONE, visit.findViewById(R.id.btn_feature).getVisibility());
        visit.findViewById(R.id.btn_translate).performClick();
        // The translation shows the title, a newline, then the description.
        waitForText(visit, R.id.post_translation, "Green lamp\nDescription of Green lamp");
    }

    private static void waitForText(final PostDetailActivity detail, final int viewId, final String text) {
        // Polls until the view is shown and its text equals the expected string exactly, not
        // merely contains it.
        AppTestHarness.waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) detail.findViewById(viewId);
                return view.isShown() && text.equals(view.getText().toString());
            }
        });
    }
}
