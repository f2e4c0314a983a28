/*
 * Robolectric tests cover chat offers, the two inboxes, push handling, tray actions, device
 * registration and alarm reminders, then the rules: per-kind preferences, message states and
 * pending-queue backoff. Most pushes come from the kinds table, whose rows give each push type its
 * preference key, tray tag, stored type, JSON content and stored key. push delivers one through
 * MyFirebaseMessagingService on a worker thread and waits for it to end. Results are read from the
 * tray through the NotificationManager shadow, from NotificationStore through stored, and from the
 * chat database through AppTestHarness.messageColumn. Each test gives kinds its own id base.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import backend.BackendServer;
import la.swapit.api.Follow;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.dialogs.PriceInputDialog;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Post;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.ConnectivityService;
import la.swapit.services.MyFirebaseInstanceIDService;
import la.swapit.services.MyFirebaseMessagingService;
import la.swapit.services.PostNotificationsSyncService;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PromotionReceiver;
import la.swapit.utils.TaskSchedulerReceiver;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The offer in a chat, the two inboxes, pushes, tray actions, device
 * registration and local reminders; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * These are the accounts the tests sign in as to act as the other party: buyers of a post, or
     * followers of the user.
     */
    private static final String BUYER = "notificationjobstest.buyer@example.com";
    private static final String BUYER2 = "notificationjobstest.buyer2@example.com";
    private static final String FAN = "notificationjobstest.fan@example.com";
    /**
     * Every post created in these tests is placed at this point.
     */
    private static final double LAT = -33.8688, LNG = 151.2093;

    /**
     * One day in milliseconds, 86,400,000; alarm offsets are divided by it and rounded to whole
     * days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /** The EventBus events the pushes post. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** The buyer makes an offer through PriceInputDialog; the offer goes out as a message. */
    @Test
    public void offerInChat() throws Exception {
        // The default account signs in first and creates the post as its seller.
        AppTestHarness.signIn();
        final long postId = AppTestHarness.createPost("NJT Lamp", 80, LAT, LNG).getId();
        // Signing in as the buyer leaves the buyer signed in, so the chat opens from the buyer's
        // side with the post and buyer ids.
        final long buyerId = AppTestHarness.signIn(BUYER).getId();
        final PostMessagesActivity chat = Robolectric.buildActivity(PostMessagesActivity.class, new Intent(context, PostMessagesActivity.class)
                .putExtra("EXTRA_POST_ID", postId).putExtra("EXTRA_USER_ID", buyerId)).setup().get();
        // The offer button is shown only once the chat has loaded, so the test polls for it
        // instead of clicking at once.
        AppTestHarness.waitFor("the offer button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(R.id.button_offer).isShown();
            }
        });
        chat.findViewById(R.id.button_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offer dialog is found by its fragment tag after the looper has run the click.
        AlertDialog dialog = (AlertDialog) ((PriceInputDialog) chat.getSupportFragmentManager().findFragmentByTag("make_offer")).getDialog();
        EditText input = (EditText) dialog.findViewById(R.id.input);
        // The input is prefilled with the post's price of 80.
        assertEquals("80", input.getText().toString());
        input.setText("65");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected message is built the way the app should word it: the offer text with the
        // EUR symbol followed by 65.
        final String offer = chat.getString(R.string.text_message_offer, CurrencyLocale.getCurrencySymbol("EUR") + 65);
        // Runs the pending-queue check, which sends the queued offer message to the backend.
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE");
        AppTestHarness.waitFor("the sent offer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The offer must be both marked SENT in the chat database and visible in the chat
                // list.
                return AppTestHarness.messageColumn(postId, buyerId, offer, "state") == PostMessageDbAdapter.MessageState.SENT.getCode()
                        && AppTestHarness.visibleTexts(chat.findViewById(R.id.recycler_view)).contains(offer);
            }
        });
    }

    /**
     * After the start's first fetch of the threads, the inbox lists them from the local
     * store; a pushed message shows there unread and in the tray until "mark all seen"; a thread
     * opens its chat.
     */
    @Test
    public void messageThreadsInbox() throws Exception {
        // The default account is the seller; its id is the post owner in the pushed message below.
        final long me = AppTestHarness.signIn().getId();
        final long postId = AppTestHarness.createPost("NJT Inbox chair", 40, LAT, LNG).getId();
        // buyerSays leaves the buyer signed in, so the next line switches back to the seller.
        final long buyerId = buyerSays(BUYER, postId, "NJT is the chair free?");
        // The seller's device starts (the harness switches the device account back first).
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        // The splash screen runs its start-up for the seller's device before the fetch below.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Runs the initial fetch of all message threads into the local store, which the inbox
        // reads.
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");

        final NotificationsActivity inbox = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class)).setup().get();
        // The message threads tab is found among the activity's fragments by its class.
        final RecyclerView threads = list(inbox, MessageThreadsFragment.class);
        AppTestHarness.waitFor("the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A thread row shows both the post title and the last message.
                return AppTestHarness.visibleTexts(threads).containsAll(Arrays.asList("NJT Inbox chair", "NJT is the chair free?"));
            }
        });
        // A push from the buyer with a new message id; it should appear in the thread and in the
        // tray.
        push("POST_USER_MESSAGE", message(me, postId, buyerId, 9000001, buyerId, "NJT hello?"));
        AppTestHarness.waitFor("the new message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(threads).contains("NJT hello?");
            }
        });
        // The tray holds a notification for the new message.
        assertNotNull(notification("POST_USER_MESSAGE"));

        // The menu action marks every message seen and clears the tray.
        shadowOf(inbox).clickMenuItem(R.id.action_mark_all_seen);
        AppTestHarness.waitFor("all seen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the database state and the tray are checked, because "mark all seen" must
                // change both.
                return AppTestHarness.messageColumn(postId, buyerId, "NJT hello?", "state") == PostMessageDbAdapter.MessageState.SEEN.getCode()
                        && notification("POST_USER_MESSAGE") == null;
            }
        });
        // Clicking the only thread row opens the chat for that post and buyer.
        threads.getChildAt(0).performClick();
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(PostMessagesActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the post and buyer ids, so the chat opens on the right thread.
        assertEquals(postId, chat.getLongExtra("EXTRA_POST_ID", 0));
        assertEquals(buyerId, chat.getLongExtra("EXTRA_USER_ID", 0));
    }

    /** A message the device missed, named by a later push as the previous one, is synced into the stored thread. */
    @Test
    public void missedMessageSyncsIntoItsThread() throws Exception {
        final long me = AppTestHarness.signIn().getId();
        final long postId = AppTestHarness.createPost("NJT Missed stool", 25, LAT, LNG).getId();
        final long buyerId = buyerSays(BUYER, postId, "NJT is the stool free?");
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        AppTestHarness.waitFor("the stored thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until a row exists for the first message; messageColumn gives -1 when
                // there is none.
                return AppTestHarness.messageColumn(postId, buyerId, "NJT is the stool free?", "state") != -1;
            }
        });
        // This second message is sent through the backend only; no push reaches the device, so the
        // device never stores it.
        buyerSays(BUYER, postId, "NJT still there?");
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        // The later push carries a prev_message_id that names an earlier message the device does
        // not have.
        push("POST_USER_MESSAGE", message(me, postId, buyerId, 9000003, buyerId, "NJT hello again").put("prev_message_id", 9000002));
        // Opening the inbox while the missed message is outstanding; the sync check below is run
        // explicitly.
        Robolectric.buildActivity(NotificationsActivity.class, new Intent(context, NotificationsActivity.class)).setup();
        // The thread check compares the stored threads with the backend and fetches the messages
        // they lack.
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.CHECK_ALL_MESSAGE_THREADS_IN_SYNC");
        AppTestHarness.waitFor("the missed message in its thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The missed message now has a row in the device's thread.
                return AppTestHarness.messageColumn(postId, buyerId, "NJT still there?", "state") != -1;
            }
        });
    }

    /**
     * The seller opens "messages" on the own post and sees the thread of each buyer; a
     * thread opens the chat with that buyer.
     */
    @Test
    public void sellerThreadsOfOnePost() throws Exception {
        AppTestHarness.signIn();
        final long postId = AppTestHarness.createPost("NJT Seller desk", 120, LAT, LNG).getId();
        // Two buyers write about the same post, so the seller's view must list two threads; the
        // second buyer's id is kept.
        buyerSays(BUYER, postId, "NJT desk still there?");
        long second = buyerSays(BUYER2, postId, "NJT would you take 100?");
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        // The initial fetch is both requested through the service's own starter and then run by
        // the harness.
        PostNotificationsSyncService.startInitFetchAllMessages(context);
        AppTestHarness.runService(PostNotificationsSyncService.class, "la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");

        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(context, PostDetailActivity.class).putExtra("EXTRA_POST_ID", postId)).setup().get();
        AppTestHarness.waitFor("the owner actions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The messages button is shown only to the post's owner, once the post has loaded.
                return detail.findViewById(R.id.btn_messages).isShown();
            }
        });
        detail.findViewById(R.id.btn_messages).performClick();
        // Clicking the messages button starts SellerMessageThreadsActivity, which nextActivity
        // builds from the started intent.
        final SellerMessageThreadsActivity sellerView = AppTestHarness.nextActivity(detail, SellerMessageThreadsActivity.class);
        final RecyclerView threads = (RecyclerView) sellerView.findViewById(R.id.recycler_view);
        AppTestHarness.waitFor("both threads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until both threads and the post title are shown; the header is filled from
                // the post.
                return AppTestHarness.visibleTexts(threads).containsAll(Arrays.asList("NJT desk still there?", "NJT would you take 100?"))
                        && ((TextView) sellerView.findViewById(R.id.post_title)).getText().toString().equals("NJT Seller desk");
            }
        });
        // Exactly two threads: one for each buyer, none duplicated.
        assertEquals(2, threads.getChildCount());
        // The subtitle is the EUR symbol followed by the price of 120.
        assertEquals(CurrencyLocale.getCurrencySymbol("EUR") + "120", ((TextView) sellerView.findViewById(R.id.post_subtitle)).getText().toString());
        // The row order is not fixed, so the second buyer's row is found by its message text.
        for (int i = 0; i < threads.getChildCount(); i++) {
            if (AppTestHarness.visibleTexts(threads.getChildAt(i)).contains("NJT would you take 100?")) {
                threads.getChildAt(i).performClick();
            }
        }
        Intent chat = shadowOf(sellerView).getNextStartedActivity();
        assertEquals(PostMessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(postId, chat.getLongExtra("EXTRA_POST_ID", 0));
        // The chat opens with the second buyer, the one whose thread was clicked.
        assertEquals(second, chat.getLongExtra("EXTRA_USER_ID", 0));
    }

    /**
     * The general inbox lists the items the pushes stored; each opens its target (a post,
     * the chat with a requester, a profile, a platform message's URL); "mark all seen" marks them
     * all and clears the tray.
     */
    @Test
    public void generalNotificationsInbox() throws Exception {
        long me = AppTestHarness.signIn().getId();
        // With base 4000, rows 0, 3, 8 and 10 are a new post (post 4001), a request (post 4004 by
        // user 4005), a follow (user 4009) and a platform message (id 4011).
        Object[][] kinds = kinds(me, 4000);
        for (int kind : new int[]{0, 3, 8, 10}) {
            push((String) kinds[kind][0], (JSONObject) kinds[kind][4]);
        }
        final NotificationsActivity inbox = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent(context, NotificationsActivity.class).putExtra("EXTRA_TAB_POSITION", 1)).setup().get();
        final RecyclerView items = list(inbox, NotificationsFragment.class);
        AppTestHarness.waitFor("the items", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The four pushed items, and only those, are listed.
                return items.getChildCount() == 4;
            }
        });
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.getChildAt(i).performClick();
            Intent target = shadowOf(inbox).getNextStartedActivity();
            // An item that opens an activity is recorded as its class name with the post and user
            // extras; an item that opens a URL has no component and is recorded by its data
            // string.
            opened.add(target.getComponent() != null ? target.getComponent().getShortClassName() + " " + target.getExtras().get("EXTRA_POST_ID")
                    + " " + target.getExtras().get("EXTRA_USER_ID") : target.getDataString());
        }
        // Sorting makes the check independent of the order in which the list shows the items.
        Collections.sort(opened);
        // Traced from the pushes: new post 4001 opens its detail, the request on 4004 opens the
        // chat with requester 4005, the follow opens profile 4009, and the platform message opens
        // its action URL.
        assertEquals(Arrays.asList(".PostDetailActivity 4001 null", ".PostMessagesActivity 4004 4005", ".ProfileActivity null 4009",
                "http://127.0.0.1/news"), opened);
        // Opening the platform message marked it seen (1) in the store.
        assertEquals(Integer.valueOf(1), stored().get("PLATFORM_MESSAGE:4011"));

        shadowOf(inbox).clickMenuItem(R.id.action_mark_all_seen);
        AppTestHarness.waitFor("all seen and the tray cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // No stored item may remain unseen (0), and the tray must be empty.
                return !stored().containsValue(0) && shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 0;
            }
        });
    }

    /**
     * Every kind of push the service handles, as the host delivers it (a RemoteMessage from
     * a Bundle, off the main thread): its tray notification, its stored item and its side effect.
     */
    @Test
    public void pushesShowStoreAndAct() throws Exception {
        long me = AppTestHarness.signIn().getId();
        // The test registers itself so that onEvent records every EventBus event the pushes post.
        EventBus.getDefault().register(this);
        for (Object[] kind : kinds(me, 1000)) {
            push((String) kind[0], (JSONObject) kind[4]);
            // Kinds with no tray tag (the chat invite, the account merge and the payment update)
            // post no notification to check.
            if (kind[2] != null) {
                assertNotNull((String) kind[2], notification((String) kind[2]));
            }
        }
        // Once all pushes are in, every kind that stores an item has it under
        // "STORED_TYPE:unique_id", unseen (0).
        for (Object[] kind : kinds(me, 1000)) {
            if (kind[3] != null) {
                assertEquals((String) kind[2], Integer.valueOf(0), stored().get(kind[3] + ":" + kind[5]));
            }
        }
        // A comment whose two ids run together as another's do is stored beside it.
        int items = stored().size();
        push("POST_UPDATE", obj("update_type", "COMMENT", "post_id", 100, "post_title", "NJT", "post_user_id", me,
                "comment_id", 47, "comment_text", "Too", "comment_user_id", 1005, "comment_user_name", "Rob"));
        assertEquals(items + 1, stored().size());
        // Chat: the invite made the thread, the message is in it, unread; a chat on one's own post
        // counts as having posted an item.
        assertEquals(PostMessageDbAdapter.MessageState.RECEIVED.getCode(), AppTestHarness.messageColumn(1012, 1013, "NJT hello", "state"));
        // The chat invite named the user as the post owner, which counts as having posted an item.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_has_item_posted", false));
        // Account side effects: a merged account is synced and its messages fetched again; a
        // finished payment refreshes the wallet.
        AppTestHarness.startedService("la.swapit.utils.action.SYNC_USER_ACCOUNT");
        AppTestHarness.startedService("la.swapit.utils.action.INIT_FETCH_ALL_MESSAGES");
        AppTestHarness.startedService("la.swapit.utils.action.UPDATE_PAYMENT_WALLET_BALANCE");
        // An unrequest takes the stored request away.
        push("POST_UPDATE", obj("update_type", "UNREQUEST", "post_id", 1004, "post_title", "NJT", "request_user_id", 1005,
                "request_user_name", "Rob"));
        assertNull(stored().get("POST_REQUEST:" + NotificationStore.requestKey(1004, 1005)));
        // The test unregisters before reading the list, so no later event is recorded during the
        // check.
        EventBus.getDefault().unregister(this);
        // These are the simple class names of the events that onEvent recorded.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("PostEvent", "PostCommentEvent", "PostRequestEvent", "PaymentUpdateEvent")));
        // Settings changed elsewhere are saved here.
        push("USER_ACCOUNT", obj("user_id", me, "update_type", "SETTINGS", "location_proximity", 5000,
                "new_post_notification_enabled", false, "newsletter_enabled", false));
        // The proximity is saved as the string "5000", matching how the preference is read.
        assertEquals("5000", PreferenceManager.getDefaultSharedPreferences(context).getString(App.newPostProximityKey, null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(App.showNotificationsKey, true));
    }

    /** EventBus subscriber. */
    public void onEvent(Object event) {
        // With an Object parameter, this subscriber receives every event type posted to the
        // default bus.
        events.add(event.getClass().getSimpleName());
    }

    /**
     * The actions in the tray: mark sold and share (a not-yet-sold reminder), follow one (a
     * friend who joined) or all (new followers), open a platform message's URL, and a dismissal
     * marks the item seen.
     */
    @Test
    public void trayActions() throws Exception {
        // A fresh device is set up, then three accounts sign in in turn; the last one, FAN, stays
        // signed in as the user.
        AppTestHarness.setUpDevice();
        final long first = AppTestHarness.signIn(BUYER).getId();
        final long second = AppTestHarness.signIn(BUYER2).getId();
        final long me = AppTestHarness.signIn(FAN).getId();
        final Post post = AppTestHarness.createPost("NJT Unsold lamp", 30, LAT, LNG);
        // A not-yet-sold reminder for the user's own post; its tray notification carries the
        // mark-sold and share actions.
        push("POST_ACTION", obj("action_type", "NOT_YET_SOLD", "post_id", post.getId(), "post_title", post.getTitle(), "post_web_url", "http://127.0.0.1/p/1"));
        Notification.Action[] actions = notification("NOT_YET_SOLD" + post.getId()).actions;
        // Action 1 is share: it opens a chooser whose text is the title, a newline and the post's
        // web URL.
        fire(actions[1].actionIntent);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("NJT Unsold lamp\nhttp://127.0.0.1/p/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Either action removes the tray notification and marks the stored item seen (1).
        assertNull(notification("NOT_YET_SOLD" + post.getId()));
        assertEquals(Integer.valueOf(1), stored().get("POST_NOT_YET_SOLD:" + post.getId()));
        // Action 0 is mark sold: it queues the POST_MARK_SOLD task, which the harness then runs.
        fire(actions[0].actionIntent);
        AppTestHarness.runService(BackgroundTaskService.class, "la.swapit.utils.action.POST_MARK_SOLD");
        AppTestHarness.waitFor("the post sold", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The backend's state for the post must become SOLD.
                return App.ListingStatus.SOLD.name().equals(SwapApi.getService(context).getPost(post.getId()).execute().getState());
            }
        });

        push("FRIEND_JOINED", obj("user_id", first, "user_name", "First", "social_platform_id", 1, "social_platform_name", "Facebook"));
        // The friend-joined notification's first action follows that one friend through the
        // FOLLOW_USERS task.
        fire(notification("FRIEND_JOINED" + first).actions[0].actionIntent);
        AppTestHarness.runService(BackgroundTaskService.class, "la.swapit.utils.action.FOLLOW_USERS");
        waitForFollowing(me, first);
        // Two follow pushes share the single "USER_FOLLOW" tray notification, whose action follows
        // all new followers.
        for (long follower : new long[]{first, second}) {
            push("USER_FOLLOW", obj("user_id", follower, "user_name", "Follower " + follower, "followed_user_id", me));
        }
        fire(notification("USER_FOLLOW").actions[0].actionIntent);
        AppTestHarness.runService(BackgroundTaskService.class, "la.swapit.utils.action.FOLLOW_USERS");
        // The set must now be exactly the first and the second account.
        waitForFollowing(me, first, second);
        // The follow items are marked seen once the follow-all action has run.
        assertEquals(Integer.valueOf(1), stored().get("USER_FOLLOW:" + NotificationStore.followKey(second, me)));

        push("PLATFORM_MESSAGE", obj("message_id", 77, "message", "NJT sale", "action_url", "http://127.0.0.1/sale"));
        // The content intent opens the action URL, marks the message seen and removes it from the
        // tray.
        fire(notification("PLATFORM_MESSAGE77").contentIntent);
        assertEquals("http://127.0.0.1/sale", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(Integer.valueOf(1), stored().get("PLATFORM_MESSAGE:77"));
        assertNull(notification("PLATFORM_MESSAGE77"));

        push("SWAPIT_ALERT", post(78, first));
        // The delete intent runs when the notification is dismissed, and only marks the stored
        // alert seen.
        fire(notification("SWAPIT_ALERT78").deleteIntent);
        assertEquals(Integer.valueOf(1), stored().get("SWAPIT_ALERT:78"));
    }

    /**
     * A token refresh before any user exists waits (marked pending); the start's sign-in
     * then registers the device with notification/register.
     */
    @Test
    public void deviceRegistration() throws Exception {
        // setUpDevice returns the backend server, which records each account's push registration.
        BackendServer server = AppTestHarness.setUpDevice();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A token refresh before any user exists only sets the pending flag; no token is stored
        // yet.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertTrue(prefs.getBoolean("key_gcm_register_reg_id", false));
        assertNull(prefs.getString("key_gcm_reg_id", null));

        // The default account is prepared first, and the splash start signs it in, which runs the
        // pending registration.
        AppTestHarness.signIn(AppTestHarness.ACCOUNT);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final String token = FirebaseInstanceId.getInstance().getToken();
        AppTestHarness.waitFor("the registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored token must equal the one the messaging library hands out.
                return token.equals(prefs.getString("key_gcm_reg_id", null));
            }
        });
        // The server receives the token, the platform "ANDROID" and the device's locale tag.
        assertEquals(Arrays.asList(token, "ANDROID", CurrencyLocale.localeTag()), server.pushRegistration(AppTestHarness.ACCOUNT));
    }

    /**
     * The post-your-first-item reminder is scheduled 6 days ahead, shows a notification
     * that opens CreatePostActivity when it fires, and is scheduled again 12 days ahead.
     */
    @Test
    public void postItemReminder() throws Exception {
        AppTestHarness.signIn();
        // Offsets are measured from this moment, so the reminders' times are compared in whole
        // days from the test's start.
        long now = System.currentTimeMillis();
        // A boot broadcast makes the receiver schedule the reminder alarm.
        new TaskSchedulerReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Rounding to whole days absorbs the milliseconds between now and the scheduling; a
        // trigger 6 days minus a few milliseconds ahead still counts as 6.
        assertEquals(6, Math.round((alarm.triggerAtTime - now) / (double) DAY));

        fire(alarm.operation);
        // The reminder is posted untagged, with the hash of its action string as its id.
        Notification reminder = notification(null, "la.swapit.SHOW_NOTIFICATION_POST_ITEM_REMINDER".hashCode());
        assertEquals(context.getString(R.string.notification_title_post_item_reminder), reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CreatePostActivity.class.getName(), target(reminder.contentIntent).getComponent().getClassName());
        // Firing it schedules the next reminder, 12 days from the test's start.
        assertEquals(12, Math.round((alarms().peekNextScheduledAlarm().triggerAtTime - now) / (double) DAY));
    }

    /**
     * Before the promotion date, its reminders are scheduled 3 and 1 days ahead of it and,
     * when they fire, show a notification that opens SplashScreenActivity. (The device clock is set
     * to June 2016 for the receiver.)
     */
    @Test
    @Config(instrumentedPackages = "la.swapit.utils.PromotionReceiver")
    public void promotionReminders() throws Exception {
        // The clock is set ahead of App.releaseDateJul2016 so that both reminder times still lie
        // in the future for the receiver.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2016, Calendar.JUNE, 20).getTimeInMillis());
        new PromotionReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly two alarms are expected, one for each reminder.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Days between each alarm and the promotion date, rounded; 3 for one alarm and 1 for
            // the other.
            long daysLeft = Math.round((App.releaseDateJul2016.getTime() - alarm.triggerAtTime) / (double) DAY);
            fire(alarm.operation);
            // The notification id is the hash of the action string with the day count appended, so
            // each reminder has its own id.
            Notification promo = notification(null, ("la.swapit.SHOW_PROMO_NOTIFICATION" + daysLeft).hashCode());
            // The title is the one-day string when one day is left, and otherwise the general
            // string formatted with the day count.
            assertEquals(daysLeft == 1 ? context.getString(R.string.notification_title_promo_invite_1d)
                    : context.getString(R.string.notification_title_promo_invite, daysLeft), promo.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(SplashScreenActivity.class.getName(), target(promo.contentIntent).getComponent().getClassName());
        }
    }

    /**
     * Rules, per-kind preferences: a kind whose preference is off is stored as seen and
     * shows nothing (new posts off also stops the location updates that feed them); kinds without
     * a preference still show.
     */
    @Test
    public void pushPreferencesOffShowNothing() throws Exception {
        long me = AppTestHarness.signIn().getId();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Every kind that has a preference key gets it turned off; rows with a null key keep their
        // defaults.
        for (Object[] kind : kinds(me, 2000)) {
            if (kind[1] != null) {
                editor.putBoolean((String) kind[1], false);
            }
        }
        // commit() writes synchronously, so the preferences are set before the first push is
        // handled.
        editor.commit();
        for (Object[] kind : kinds(me, 2000)) {
            push((String) kind[0], (JSONObject) kind[4]);
        }
        for (Object[] kind : kinds(me, 2000)) {
            if (kind[2] != null) {
                // A tray notification appears exactly when the kind has no preference.
                assertEquals((String) kind[2], kind[1] == null, notification((String) kind[2]) != null);
            }
            if (kind[3] != null) {
                // An item whose preference is off is stored already seen (1); an item with no
                // preference is stored unseen (0).
                assertEquals((String) kind[2], Integer.valueOf(kind[1] == null ? 0 : 1), stored().get(kind[3] + ":" + kind[5]));
            }
        }
        // The NEW_POST row turned App.showNotificationsKey off, which also stops the location
        // updates.
        AppTestHarness.startedService("la.swapit.utils.action.STOP_LOCATION_UPDATES");
    }

    /**
     * Rules, message states: a message from the other party is RECEIVED and shown;
     * the echo of one's own queued message replaces the CREATED copy with a SENT one; with the chat
     * open its messages arrive SEEN and show nothing, and opening it marks the received ones seen.
     */
    @Test
    public void messageStates() throws Exception {
        long me = AppTestHarness.signIn().getId();
        Object[][] kinds = kinds(me, 3000);
        // With base 3000, the invite creates the thread for post 3012 and buyer 3013, and message
        // 3014 from the buyer arrives in it.
        push("CHAT_INVITE", (JSONObject) kinds[11][4]);
        push("POST_USER_MESSAGE", (JSONObject) kinds[12][4]);
        assertEquals(PostMessageDbAdapter.MessageState.RECEIVED.getCode(), AppTestHarness.messageColumn(3012, 3013, "NJT hello", "state"));
        assertNotNull(notification("POST_USER_MESSAGE"));

        PostMessageDbAdapter db = new PostMessageDbAdapter(context);
        // A message the user queued: stored as CREATED and counted as pending until its echo
        // arrives.
        db.createPendingMessage(3012, 3013, me, "NJT deal", System.currentTimeMillis()).toBlocking().single();
        assertEquals(PostMessageDbAdapter.MessageState.CREATED.getCode(), AppTestHarness.messageColumn(3012, 3013, "NJT deal", "state"));
        // The echo comes back from the backend as message 3020 with the user as sender and the
        // same text.
        push("POST_USER_MESSAGE", message(me, 3012, 3013, 3020, me, "NJT deal"));
        assertEquals(PostMessageDbAdapter.MessageState.SENT.getCode(), AppTestHarness.messageColumn(3012, 3013, "NJT deal", "state"));
        // The echo replaced the CREATED row instead of adding a second copy, so the queue is
        // empty.
        assertEquals(0, db.countPendingMessages());

        PostMessagesActivity chat = Robolectric.buildActivity(PostMessagesActivity.class, new Intent(context, PostMessagesActivity.class)
                .putExtra("EXTRA_POST_ID", 3012L).putExtra("EXTRA_USER_ID", 3013L)).setup().get();
        // Opening the chat marks the received message seen and clears its tray notification.
        AppTestHarness.waitFor("the thread seen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.messageColumn(3012, 3013, "NJT hello", "state") == PostMessageDbAdapter.MessageState.SEEN.getCode()
                        && notification("POST_USER_MESSAGE") == null;
            }
        });
        // While the chat is shown, a message from the buyer is stored SEEN and posts nothing.
        push("POST_USER_MESSAGE", message(me, 3012, 3013, 3021, 3013, "NJT still there?"));
        assertEquals(PostMessageDbAdapter.MessageState.SEEN.getCode(), AppTestHarness.messageColumn(3012, 3013, "NJT still there?", "state"));
        assertNull(notification("POST_USER_MESSAGE"));
        // Pausing the chat makes it count as closed again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        push("POST_USER_MESSAGE", message(me, 3012, 3013, 3022, 3013, "NJT hello?"));
        // A message that arrives after the pause is RECEIVED and shows in the tray again.
        assertEquals(PostMessageDbAdapter.MessageState.RECEIVED.getCode(), AppTestHarness.messageColumn(3012, 3013, "NJT hello?", "state"));
        assertNotNull(notification("POST_USER_MESSAGE"));
    }

    /**
     * Rules, the pending queue: a send that fails is retried by an alarm 5 s later, each
     * retry doubling the wait; offline, the connectivity watch takes over; a rejected message (400)
     * leaves the queue with no retry.
     */
    @Test
    public void pendingQueueBackoff() throws Exception {
        final long me = AppTestHarness.signIn().getId();
        long mine = AppTestHarness.createPost("NJT queue", 5, LAT, LNG).getId();
        final PostMessageDbAdapter db = new PostMessageDbAdapter(context);
        // The chat store lives as long as the JVM: rows other tests left queued are not this test's.
        for (PostMessageDbAdapter.PendingMessage left : db.getPendingMessages()) {
            db.deleteMessage(left.rowId);
        }
        // On one's own post as its buyer: the backend rejects it. Each thread is a minute older than
        // its message: a thread's first message and a pending one made in the same millisecond share an id.
        long now = System.currentTimeMillis();
        // A thread on the user's own post, with the user as its buyer, so the backend rejects the
        // message sent in it.
        db.createPost(me, mine, "NJT queue", null, me, "Me", null, me, "Me", null, now - 60000, null).toBlocking().single();
        db.createPendingMessage(mine, me, me, "NJT to myself", now).toBlocking().single();
        // The queue must hold exactly this one row before the service runs.
        assertEquals(1, db.countPendingMessages());
        final PostNotificationsSyncService rejecting = Robolectric.buildService(PostNotificationsSyncService.class, queueIntent(1)).create().startCommand(0, 1).get();
        // Its run goes on after the row leaves (the retry check): wait for its end, before the next row is queued.
        AppTestHarness.waitFor("the rejection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the row leaves the queue before the run's retry
                // check ends, and stopping itself marks that end.
                return db.countPendingMessages() == 0 && shadowOf(rejecting).isStoppedBySelf();
            }
        });
        // No retry alarm means the rejected message leaves the queue for good.
        assertNull(alarms().peekNextScheduledAlarm());

        // About a post the backend doesn't know: the send fails and is retried.
        now = System.currentTimeMillis();
        // Post 3999999 does not exist on the backend, so sending the message fails and is retried.
        db.createPost(me, 3999999, "NJT gone", null, 5, "Owner", null, me, "Me", null, now - 60000, null).toBlocking().single();
        db.createPendingMessage(3999999, me, me, "NJT lost", now).toBlocking().single();
        assertEquals(1, db.countPendingMessages());
        Intent retry = queueIntent(1);
        // The multiplier takes the values 1, 2 and 4. Each run schedules an alarm about 5, 10 and
        // then 20 seconds ahead, and puts the doubled multiplier, 2, 4 and then 8, into the
        // alarm's intent.
        for (int multiplier = 1; multiplier <= 4; multiplier *= 2) {
            long before = System.currentTimeMillis();
            Robolectric.buildService(PostNotificationsSyncService.class, retry).create().startCommand(0, 1);
            AppTestHarness.waitFor("the retry alarm", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return alarms().peekNextScheduledAlarm() != null;
                }
            });
            // getNextScheduledAlarm removes the alarm, so the next round waits for a new one.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            // The trigger must lie between the run's start plus the wait and the current time plus
            // the wait.
            assertTrue(alarm.triggerAtTime >= before + multiplier * 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + multiplier * 5000);
            // The alarm's saved intent becomes the next run's intent, so the multiplier carries
            // over.
            retry = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(multiplier * 2, retry.getIntExtra("la.swapit.utils.extra.BACKOFF_MULTIPLIER", 0));
        }
        // Failed sends keep the message in the queue.
        assertEquals(1, db.countPendingMessages());

        // With no active network, the run does not schedule a retry alarm.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildService(PostNotificationsSyncService.class, retry).create().startCommand(0, 1);
        // The connectivity watch takes over the retries while the device is offline.
        AppTestHarness.startedService(ConnectivityService.ACTION_START_CONNECTIVITY_WATCH);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    // ---- helpers ----

    /**
     * The kinds of push: type, preference key, tray tag, stored type and content, and the stored
     * item's key. Ids start at n; the signed-in user is me.
     */
    private static Object[][] kinds(long me, long n) throws Exception {
        // The columns are: 0 the push type, 1 the preference key, 2 the tray tag, 3 the stored
        // type, 4 the JSON content and 5 the stored unique id. A null means that kind has none. An
        // id made of two parts joins them with "-", for example 2004-7 for comment 7 on post 2004.
        return new Object[][]{
                {"NEW_POST", App.showNotificationsKey, "NEW_POST", "NEW_POST", post(n + 1, n + 2), String.valueOf(n + 1)},
                {"POST_UPDATE", App.postSubscriptionNotificationsKey, "CONTENT_UPDATE" + (n + 3), "POST_SOLD",
                        post(n + 3, n + 2).put("update_type", "CONTENT_UPDATE").put("post_state_changed", "SOLD"), String.valueOf(n + 3)},
                {"POST_UPDATE", App.postSubscriptionNotificationsKey, "COMMENT", "POST_COMMENT", obj("update_type", "COMMENT",
                        "post_id", n + 4, "post_title", "NJT", "post_user_id", me, "comment_id", 7, "comment_text", "Nice",
                        "comment_user_id", n + 5, "comment_user_name", "Rob"), (n + 4) + "-7"},
                {"POST_UPDATE", App.postRequestNotificationsKey, "REQUEST", "POST_REQUEST", obj("update_type", "REQUEST",
                        "post_id", n + 4, "post_title", "NJT", "request_user_id", n + 5, "request_user_name", "Rob",
                        "request_date", System.currentTimeMillis()), (n + 4) + "-" + (n + 5)},
                {"POST_UPDATE", App.postLikeNotificationsKey, "LIKE" + (n + 5), "POST_LIKE", obj("update_type", "LIKE",
                        "post_id", n + 4, "post_title", "NJT", "post_user_id", me, "post_web_url", "http://127.0.0.1/p",
                        "like_user_id", n + 5, "like_user_name", "Rob"), (n + 4) + "-" + (n + 5)},
                {"POST_UPDATE", App.postSubscriptionNotificationsKey, "COMPETING_INTEREST" + (n + 6), "COMPETING_INTEREST",
                        obj("update_type", "COMPETING_INTEREST", "post_id", n + 6, "post_title", "NJT", "post_user_id", n + 2,
                                "request_user_id", n + 5, "request_user_name", "Rob"), (n + 6) + "-" + (n + 5)},
                {"POST_ACTION", App.postSoldReminderKey, "NOT_YET_SOLD" + (n + 7), "POST_NOT_YET_SOLD", obj("action_type", "NOT_YET_SOLD",
                        "post_id", n + 7, "post_title", "NJT mine", "post_web_url", "http://127.0.0.1/p/" + (n + 7)), String.valueOf(n + 7)},
                {"SWAPIT_ALERT", null, "SWAPIT_ALERT" + (n + 8), "SWAPIT_ALERT", post(n + 8, n + 2), String.valueOf(n + 8)},
                {"USER_FOLLOW", App.userFollowNotificationsKey, "USER_FOLLOW", "USER_FOLLOW", obj("user_id", n + 9, "user_name", "Fay",
                        "followed_user_id", me), (n + 9) + "-" + me},
                {"FRIEND_JOINED", null, "FRIEND_JOINED" + (n + 10), "FRIEND_JOINED", obj("user_id", n + 10, "user_name", "Gus",
                        "social_platform_id", 1, "social_platform_name", "Facebook"), String.valueOf(n + 10)},
                {"PLATFORM_MESSAGE", App.platformMessageNotificationsKey, "PLATFORM_MESSAGE" + (n + 11), "PLATFORM_MESSAGE",
                        obj("message_id", n + 11, "message", "NJT <b>news</b>", "action_url", "http://127.0.0.1/news"), String.valueOf(n + 11)},
                {"CHAT_INVITE", null, null, null, obj("post_id", n + 12, "post_title", "NJT chat", "post_owner_id", me,
                        "post_owner_name", "Me", "post_user_id", n + 13, "post_user_name", "Hal", "created", System.currentTimeMillis()), null},
                {"POST_USER_MESSAGE", App.postChatNotificationsKey, "POST_USER_MESSAGE", null, message(me, n + 12, n + 13, n + 14, n + 13, "NJT hello"), null},
                {"USER_ACCOUNT", null, "REFERRAL" + (n + 15), null, obj("user_id", me, "update_type", "REFERRAL", "referred_user_id", n + 15,
                        "referred_user_name", "Ivy"), null},
                {"USER_ACCOUNT", null, null, null, obj("user_id", me, "update_type", "ACCOUNT_MERGED"), null},
                {"PAYMENT_UPDATE", null, null, null, obj("payment_id", n + 16, "state", "CHARGED", "action", "RELEASE",
                        "post_id", n + 4, "post_user_id", n + 5, "post_owner_id", me), null},
        };
    }

    /**
     * A post body with a fixed title prefix, a price of 25 EUR and the given owner.
     */
    private static JSONObject post(long postId, long userId) throws Exception {
        return obj("post_id", postId, "post_title", "NJT " + postId, "post_price", 25, "post_currency_code", "EUR",
                "post_user_id", userId, "post_user_name", "Sam");
    }

    /**
     * The arguments alternate key and value. Keys must be Strings, and an odd count throws on the
     * last key.
     */
    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** Delivers a push as the host does: a RemoteMessage from a Bundle, on a worker thread. */
    private static void push(String type, JSONObject content) throws Exception {
        // The push is built the way the host delivers it: a "from" field and a URL-encoded JSON
        // "data" field that holds the type and the content.
        final Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("data", URLEncoder.encode(new JSONObject().put("type", type).put("content", content).toString(), "UTF-8"));
        // A new service instance is created for each push.
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message is handled off the main thread, as the host does, and the wait below lasts
        // until the thread ends, so the push is fully handled before the caller asserts.
        final Thread host = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(new RemoteMessage(bundle));
            }
        });
        host.start();
        AppTestHarness.waitFor("the push " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !host.isAlive();
            }
        });
    }

    /** The tray notification of this tag (a referral's is posted untagged), or null. */
    private static Notification notification(String tag) {
        // The id is always the hash of the full tag, but a referral's notification is looked up
        // with a null tag.
        return notification(tag.startsWith("REFERRAL") ? null : tag, tag.hashCode());
    }

    /** The stored items, "TYPE:unique_id" to seen. */
    private static Map<String, Integer> stored() {
        // Keys are the stored type's name and the unique id joined by ":", and values are the seen
        // flag (0 or 1); two rows with the same key would leave only the last one.
        Map<String, Integer> items = new HashMap<>();
        Cursor cursor = new NotificationStore(RuntimeEnvironment.getApplication()).queryAll();
        while (cursor.moveToNext()) {
            items.put(NotificationStore.NotificationType.fromCode(cursor.getInt(cursor.getColumnIndex("type"))) + ":"
                    + cursor.getString(cursor.getColumnIndex("unique_id")), cursor.getInt(cursor.getColumnIndex("seen")));
        }
        cursor.close();
        return items;
    }

    /** A buyer's message about a post, sent with the app's client (as the chat's queue sends it). */
    private long buyerSays(String account, long postId, String text) throws Exception {
        // The buyer stays signed in after this; callers sign in again as the account they need
        // next.
        long buyerId = AppTestHarness.signIn(account).getId();
        SwapApi.getService(context).sendMessage(buyerId, text, postId).execute();
        return buyerId;
    }

    /** The list of the inbox tab that this fragment shows. */
    private static RecyclerView list(NotificationsActivity inbox, Class<?> tab) {
        // Returns the list of the first fragment that is an instance of the tab's class, and fails
        // the test if there is none.
        for (Fragment fragment : inbox.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("No tab " + tab.getSimpleName());
    }

    /** Waits until the user follows exactly these users on the backend (read with the app's client). */
    private void waitForFollowing(final long userId, Long... users) {
        // The comparison is set equality: an extra or a missing follow keeps the wait going. A
        // null item list counts as no follows.
        final Set<Long> expected = new HashSet<>(Arrays.asList(users));
        AppTestHarness.waitFor("the follows " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Set<Long> followed = new HashSet<>();
                List<Follow> follows = UserEndpoints.getClient(context).listFollowing(userId).execute().getItems();
                for (int i = 0; follows != null && i < follows.size(); i++) {
                    followed.add(follows.get(i).getFollowedUserId());
                }
                return followed.equals(expected);
            }
        });
        // The service's toast of the follows comes last, so that it shows within this test
        AppTestHarness.waitFor("the follows' toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.toast_user_followed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ShadowToast.reset();
    }

    private Intent queueIntent(int multiplier) {
        // The intent that runs the pending-queue check with the given backoff multiplier, as the
        // retry alarms carry it.
        return new Intent(context, PostNotificationsSyncService.class).setAction("la.swapit.utils.action.CHECK_PENDING_MESSAGE_QUEUE")
                .putExtra("la.swapit.utils.extra.BACKOFF_MULTIPLIER", multiplier);
    }

    private static JSONObject message(long owner, long postId, long buyerId, long messageId, long senderId, String text) throws Exception {
        // A message from a user, created now, on the given post and thread; the sender id decides
        // whether it is the user's own echo or the other party's message.
        return obj("post_id", postId, "post_owner_id", owner, "post_user_id", buyerId, "message_id", messageId, "sender", "USER",
                "sender_id", senderId, "created", System.currentTimeMillis(), "type", "DEFAULT", "message", text);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends a broadcast PendingIntent (an alarm, a tray action) as the system does, and lets it run. */
    private static void fire(PendingIntent intent) throws Exception {
        // The PendingIntent is sent, then the main looper is drained so the broadcast receiver
        // runs before the caller asserts.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity a notification's content intent opens (the last of its stack). */
    private static Intent target(PendingIntent intent) {
        // A content intent may launch a stack of activities; the last one is the one shown.
        Intent[] intents = shadowOf(intent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static Notification notification(String tag, int id) {
        // Returns null when no notification with this tag and id is in the tray.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }
}
