/*
 * Drives the chat screens under Robolectric from end to end. The first test has a buyer open a
 * chat from a post, send a message and run the sync service so the queued message goes out, then
 * signs back in as the seller and runs the full-thread fetch to check the stored row. The second
 * test sends a message through the API client and checks that tapping it on the seller's side
 * shows its translation. Both read the local message store through AppTestHarness.messageColumn,
 * wrapped here by messageState, and find rows on screen through row. The order of the signIn calls
 * decides whose device each step plays.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.concurrent.Callable;

import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Post;
import la.swapit.services.PostNotificationsSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostMessagesTest {

    /**
     * E-mail of the second account: the buyer, distinct from the default account that creates the
     * post.
     */
    private static final String BUYER = "buyer@example.com";

    /**
     * A buyer opens the chat from a seller's post and sends a message;
     * the service sends the queue with message/send, and the seller's own fetch of the threads
     * (message/histories) puts the message into the seller's thread.
     */
    @Test
    public void buyerMessageReachesSellersThreadAfterSync() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppTestHarness.signIn();
        // The seller's id is read from the preference the app keeps after the first signIn. Later,
        // when the test switches back to the default account, the id signIn returns is compared
        // with it.
        final long sellerId = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_user_id", 0);
        Post post = AppTestHarness.createPost("Bicycle", 50, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        final long postId = post.getId();

        // The buyer signs in only after the post exists, so the one who opens the chat is not the
        // post's owner. The buyer's id and postId together name the thread in every later lookup.
        final long buyerId = AppTestHarness.signIn(BUYER).getId();
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(context, PostDetailActivity.class).putExtra("EXTRA_POST_ID", postId)).setup().get();
        // The click below must reach a shown chat button, so the test waits until the detail
        // screen has loaded the post and displays it.
        AppTestHarness.waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.btn_chat).isShown();
            }
        });
        detail.findViewById(R.id.btn_chat).performClick();
        // nextActivity yields the chat activity the click started. While that activity is resumed,
        // App reports this post and buyer pair as the visible chat.
        final PostMessagesActivity chat = AppTestHarness.nextActivity(detail, PostMessagesActivity.class);
        assertTrue(App.isVisibleChat(postId, buyerId));

        // The thread is there (its opening system row shows) and the buyer may make an offer.
        AppTestHarness.waitFor("the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the thread loads. Requiring at least one row (the
                // opening system row) and a shown offer button means the typing and sending below
                // act on a loaded thread.
                RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && chat.findViewById(R.id.button_offer).isShown();
            }
        });
        ((EditText) chat.findViewById(R.id.input)).setText("Is it still available?");
        // The click alone does not deliver the message. Running the service with the pending-queue
        // action is what sends it, after which the stored state turns to SENT.
        chat.findViewById(R.id.button_send).performClick();
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE");
        // Both the row on screen and the stored state are checked, since the text showing says
        // nothing about whether the stored row reached SENT.
        AppTestHarness.waitFor("the sent message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(chat.findViewById(R.id.recycler_view)).contains("Is it still available?")
                        && messageState(postId, buyerId, "Is it still available?") == PostMessageDbAdapter.MessageState.SENT.getCode();
            }
        });
        // Pausing the chat through the instrumentation must clear the visible-chat mark before the
        // device switches to the seller.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        assertFalse(App.isVisibleChat(postId, buyerId));

        // The seller's device: its fetch of all threads replaces the local store.
        assertEquals(sellerId, (long) AppTestHarness.signIn(AppTestHarness.ACCOUNT).getId());
        // The fetch is started and then its action is run, so the seller's store is rebuilt before
        // the wait below. The row is looked up by the same postId and buyerId pair as on the
        // buyer's side.
        PostNotificationsSyncService.startInitFetchAllMessages(context);
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        AppTestHarness.waitFor("the seller's thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // SEEN, not the buyer's SENT: the row comes from the seller's fetch.
                return messageState(postId, buyerId, "Is it still available?") == PostMessageDbAdapter.MessageState.SEEN.getCode();
            }
        });
        // The rebuilt row must still name the buyer as sender and carry the user-message kind, not
        // the kind of the thread's system rows.
        assertEquals(buyerId, AppTestHarness.messageColumn(postId, buyerId, "Is it still available?", "sender_id"));
        assertEquals(PostMessageDbAdapter.MessageKind.USER_MESSAGE.getCode(), AppTestHarness.messageColumn(postId, buyerId, "Is it still available?", "type"));
    }

    /**
     * The seller taps the buyer's message in the chat; its translation (message/translate)
     * is kept in the chat store and shows under the message.
     */
    @Test
    public void translatedMessageShowsItsTranslation() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("lamp.seller@example.com");
        final long postId = AppTestHarness.createPost("Desk lamp", 9, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE).getId();
        final long buyerId = AppTestHarness.signIn("lamp.buyer@example.com").getId();
        // The buyer's message is sent directly through the API client and executed in place, so it
        // is on the server before the seller's device fetches. No chat screen takes part on the
        // buyer's side.
        SwapApi.getService(context).sendMessage(buyerId, "Ist sie noch da?", postId).execute();

        // The seller's device fetches the threads, then opens the chat with the buyer.
        AppTestHarness.signIn("lamp.seller@example.com");
        PostNotificationsSyncService.startInitFetchAllMessages(context);
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        // The chat is opened directly with the post and user extras, the pair that names the
        // thread.
        final PostMessagesActivity chat = Robolectric.buildActivity(PostMessagesActivity.class, new Intent(context, PostMessagesActivity.class)
                .putExtra("EXTRA_POST_ID", postId).putExtra("EXTRA_USER_ID", buyerId)).setup().get();
        final RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        AppTestHarness.waitFor("the buyer's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows are found by their message text, because positions in the list depend on
                // what else the thread holds, such as its opening system row.
                return row(list, "Ist sie noch da?") != null;
            }
        });
        // Before any tap the translation view is GONE, so seeing it shown later proves the tap
        // caused it.
        assertEquals(View.GONE, row(list, "Ist sie noch da?").findViewById(R.id.translation).getVisibility());
        row(list, "Ist sie noch da?").findViewById(R.id.message).performClick();
        AppTestHarness.waitFor("the translation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView translation = (TextView) row(list, "Ist sie noch da?").findViewById(R.id.translation);
                // The check passes only once the translation view is both shown and filled with
                // the expected string, which here is the message text itself.
                return translation.isShown() && "Ist sie noch da?".equals(translation.getText().toString());
            }
        });
    }

    /** The shown row of the message with this text, or null. */
    private static View row(RecyclerView list, String text) {
        // Only attached children are scanned, so a row scrolled off screen is not found and yields
        // null. Each child is expected to contain a message view.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.message)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the stored state code of the message with this text in the thread of postId and
     * userId. Callers compare it with MessageState codes.
     */
    private static long messageState(long postId, long userId, String text) {
        return AppTestHarness.messageColumn(postId, userId, text, "state");
    }
}
