package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.concurrent.Callable;

import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.model.Post;
import la.swapit.services.PostNotificationsSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostMessagesTest {

    private static final String BUYER = "buyer@example.com";

    /**
     * Job 34 (chat about a post): a buyer opens the chat from a seller's post and sends a message;
     * the service sends the queue with message/send, and the seller's own fetch of the threads
     * (message/histories) puts the message into the seller's thread.
     */
    @Test
    public void buyerMessageReachesSellersThreadAfterSync() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppTestHarness.signIn();
        final long sellerId = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_user_id", 0);
        Post post = AppTestHarness.createPost("Bicycle", 50, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        final long postId = post.getId();

        final long buyerId = AppTestHarness.signIn(BUYER).getId();
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(context, PostDetailActivity.class).putExtra("EXTRA_POST_ID", postId)).setup().get();
        AppTestHarness.waitFor("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.btn_chat).isShown();
            }
        });
        detail.findViewById(R.id.btn_chat).performClick();
        final PostMessagesActivity chat = AppTestHarness.nextActivity(detail, PostMessagesActivity.class);
        assertTrue(App.isPendingId(postId, buyerId));

        // The thread is there (its opening system row shows) and the buyer may make an offer.
        AppTestHarness.waitFor("the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                        && chat.findViewById(R.id.button_offer).isShown();
            }
        });
        ((EditText) chat.findViewById(R.id.input)).setText("Is it still available?");
        chat.findViewById(R.id.button_send).performClick();
        runService("la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE");
        AppTestHarness.waitFor("the sent message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(chat.findViewById(R.id.recycler_view)).contains("Is it still available?")
                        && messageState(postId, buyerId, "Is it still available?") == PostMessageDbAdapter.MessageState.SENT.getCode();
            }
        });
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        assertFalse(App.isPendingId(postId, buyerId));

        // The seller's device: its fetch of all threads replaces the local store.
        assertEquals(sellerId, (long) AppTestHarness.signIn(AppTestHarness.ACCOUNT).getId());
        PostNotificationsSyncService.startInitFetchAllMessages(context);
        runService("la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        AppTestHarness.waitFor("the seller's thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // SEEN, not the buyer's SENT: the row comes from the seller's fetch.
                return messageState(postId, buyerId, "Is it still available?") == PostMessageDbAdapter.MessageState.SEEN.getCode();
            }
        });
        assertEquals(buyerId, column(postId, buyerId, "Is it still available?", "sender_id"));
        assertEquals(PostMessageDbAdapter.MessageKind.USER_MESSAGE.getCode(), column(postId, buyerId, "Is it still available?", "type"));
    }

    /** Waits for the service intent with this action that the app starts, and runs it as the system would. */
    private static void runService(String action) {
        Robolectric.buildService(PostNotificationsSyncService.class, AppTestHarness.startedService(action)).create().startCommand(0, 1);
    }

    private static long messageState(long postId, long userId, String text) {
        return column(postId, userId, text, "state");
    }

    private static long column(long postId, long userId, String text, String column) {
        Cursor cursor = new PostMessageDbAdapter(RuntimeEnvironment.getApplication()).getMessagesByThread(postId, userId);
        try {
            while (cursor.moveToNext()) {
                if (text.equals(cursor.getString(cursor.getColumnIndex("message")))) {
                    return cursor.getLong(cursor.getColumnIndex(column));
                }
            }
            return -1;
        } finally {
            cursor.close();
        }
    }
}
