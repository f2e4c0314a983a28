/*
 * Robolectric tests that drive the post screens (create, duplicate, edit, profile management, the
 * sold notification, sharing to Facebook groups) against the in-process BackendServer that
 * AppTestHarness runs, and then check the limits and failure paths those flows rest on. Each test
 * signs in through AppTestHarness, seeds data, works the real activities through their views, and
 * polls with AppTestHarness.waitFor until asynchronous work lands. Results are read back through
 * SwapApi with the private Callback, which fills a one-element Object[] that await polls until it
 * is non-null. Profile checks go through recycler, which switches the ViewPager tab before each
 * read, so every tab helper also changes the visible tab.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;
import la.swapit.api.User;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.endpoint.ApiClientFactory;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.postapi.PostApi;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * View, create, edit, duplicate, manage, mark sold from a notification and share a
 * post, through the app's screens against the backend stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    /**
     * A photo picked from the gallery, title, description, price, currency and category
     * are posted and uploaded; the share screen opens, the post is on the owner's profile and
     * first in the nearby feed others get (the owner's own feed leaves out his posts), and the
     * share screen's Done shows it.
     */
    @Test
    public void createPostWithGalleryPhoto() throws Exception {
        // Sign-in comes first because the profile below is opened by this user's id. The
        // coordinates set here are the same ones nearbyForOthers queries with further down.
        User user = AppTestHarness.signIn();
        AppTestHarness.setLocation(1.3000, 103.8000);
        // openCreatePost clears the saved places before the screen opens, so the first location
        // row takes the device location. The empty Intent adds no extras.
        final CreatePostActivity create = openCreatePost(new Intent());
        pickPhotos(create, photo(create, "lamp.jpg"));
        fillAndLocate(create, "Blue lamp", "A reading lamp, works fine", "15");
        ((android.widget.Spinner) create.findViewById(R.id.spinner_currency_code)).setSelection(indexOf(R.array.currency_codes, "USD"));
        ((android.widget.Spinner) create.findViewById(R.id.spinner_categories)).setSelection(indexOf(R.array.categories_array_values, "FURNITURE"));
        // The two spinners above are set by position, looked up with indexOf in the array
        // resources holding the codes and values. press clicks the sell action view and returns
        // once the screen finishes or the title field is enabled again.
        press(create, R.id.action_sell);

        // The create screen ends and hands the share screen the new post's id and the
        // newly-created flag. The id is used to fetch the post as the backend stored it.
        SharePostActivity share = AppTestHarness.nextActivity(create, SharePostActivity.class);
        assertTrue(create.isFinishing());
        assertTrue(share.getIntent().getBooleanExtra("EXTRA_NEWLY_CREATED", false));
        // If the id extra is missing it reads as 0, and fetch then throws an AssertionError that
        // carries the status code it got.
        Post post = fetch(share.getIntent().getLongExtra("EXTRA_POST_ID", 0));
        assertEquals("Blue lamp", post.getTitle());
        // The price is a double, so a delta of 0 asks for an exact 15.
        assertEquals(15, post.getPrice(), 0);
        assertEquals("USD", post.getCurrencyCode());
        assertEquals("FURNITURE", post.getCategory());
        assertEquals(1, post.getOriginalImageUrls().size());
        // Tab 0 is the tab with the owner's active posts. tabTitles reads only the rows laid out
        // in it.
        assertTrue(tabTitles(openProfile(user.getId()).get(), 0).contains("Blue lamp"));
        // nearbyForOthers asks with the EVERYONE_ELSE seller filter, so the owner's post shows up
        // in it. Index 0 checks that the post is listed first.
        assertEquals("Blue lamp", nearbyForOthers(1.3000, 103.8000).get(0));
        share.findViewById(R.id.btn_done).performClick();
        final PostDetailActivity detail = AppTestHarness.nextActivity(share, PostDetailActivity.class);
        // The detail screen fills its title asynchronously, so this polls instead of reading the
        // view once.
        AppTestHarness.waitFor("the post's detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Blue lamp".equals(text(detail, R.id.post_title));
            }
        });
    }

    /**
     * On the owner's profile the action mode duplicates a post (a new post with its photo),
     * and edits the copy (the new title and price reach the backend).
     */
    @Test
    public void duplicateAndEditFromProfile() throws Exception {
        User user = AppTestHarness.signIn();
        // Seeds one post for the signed-in account at the harness's default coordinates, so row 0
        // of tab 0 has something to duplicate.
        AppTestHarness.server().seedPosts(AppTestHarness.ACCOUNT, 1, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        // The duplicate form waits for its home location row (see fillAndLocate), so the saved
        // places are cleared here as well.
        noSavedPlaces();
        ActivityController<ProfileActivity> controller = openProfile(user.getId());
        final ProfileActivity profile = controller.get();
        // shownPost always reads tab 0 and re-fetches the post from the backend, so the id and
        // title compared later are server values.
        Post original = shownPost(profile, 0);

        // A long press on the row opens the action mode, and its Duplicate item starts a
        // CreatePostActivity with the title already filled in.
        actionMenu(profile, row(profile, 0, 0)).performIdentifierAction(R.id.action_duplicate, 0);
        CreatePostActivity duplicate = AppTestHarness.nextActivity(profile, CreatePostActivity.class);
        assertEquals(original.getTitle(), text(duplicate, R.id.input_title));
        // Passing nulls keeps every prefilled field. Only the home location is waited for, so the
        // copy keeps the original's texts and photo.
        fillAndLocate(duplicate, null, null, null);
        press(duplicate, R.id.action_sell);
        SharePostActivity share = AppTestHarness.nextActivity(duplicate, SharePostActivity.class);
        final Post copy = fetch(share.getIntent().getLongExtra("EXTRA_POST_ID", 0));
        // A different id shows that a new post was created rather than the original being updated.
        assertNotEquals(original.getId(), copy.getId());
        assertEquals(original.getTitle(), copy.getTitle());
        assertEquals(1, copy.getOriginalImageUrls().size());

        // The pause and resume cycle gives the profile a chance to reload. The poll then expects
        // the copy in row 0.
        controller.pause().resume();
        AppTestHarness.waitFor("the copy on the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copy.getId().equals(shownPost(profile, 0).getId());
            }
        });
        // Row 0 is now the copy, so the edit below must change the copy and leave the original as
        // it was.
        actionMenu(profile, row(profile, 0, 0)).performIdentifierAction(R.id.action_edit, 0);
        CreatePostActivity edit = AppTestHarness.nextActivity(profile, CreatePostActivity.class);
        ((TextView) edit.findViewById(R.id.input_title)).setText("Seed item, edited");
        ((TextView) edit.findViewById(R.id.input_price)).setText("45");
        press(edit, R.id.action_update);
        // Update leaves this screen with a toast rather than moving to the share screen;
        // ShadowToast keeps the latest toast's text.
        assertEquals(edit.getString(R.string.toast_update_post_successful), ShadowToast.getTextOfLatestToast());
        Post edited = fetch(copy.getId());
        assertEquals("Seed item, edited", edited.getTitle());
        assertEquals(45, edited.getPrice(), 0);
        // The original's title is unchanged, which confirms the edit reached only the copy.
        assertEquals(original.getTitle(), fetch(original.getId()).getTitle());
    }

    /**
     * On the own profile a post is marked sold, active and inactive, then deleted after
     * DeletePostDialog; the backend follows each change and the tabs follow on return.
     */
    @Test
    public void manageListingsOnProfile() throws Exception {
        User user = AppTestHarness.signIn();
        // createPost gives a post in the ACTIVE state, which the profile shows in tab 0.
        final Post post = AppTestHarness.createPost("Garden table", 60, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        ActivityController<ProfileActivity> controller = openProfile(user.getId());
        ProfileActivity profile = controller.get();
        // The three arrays are read in parallel. Entry i is the state the action should set, the
        // action id, and the tab the post should then appear in. Tabs: 0 active, 1 sold, 2
        // inactive.
        String[] states = {"SOLD", "ACTIVE", "INACTIVE"};
        int[] actions = {R.id.action_sold, R.id.action_active, R.id.action_inactive};
        int[] tabs = {1, 0, 2};
        int tab = 0;
        // Trace: i=0 takes row 0 of tab 0 to SOLD, so it appears in tab 1; i=1 takes it from tab 1
        // back to ACTIVE in tab 0; i=2 takes it from tab 0 to INACTIVE in tab 2.
        for (int i = 0; i < states.length; i++) {
            Menu menu = actionMenu(profile, row(profile, tab, 0));
            // Delete must stay hidden for the active and sold rows visited here. It is only used
            // later, from tab 2.
            assertFalse(menu.findItem(R.id.action_delete).isVisible());
            menu.performIdentifierAction(actions[i], 0);
            // The backend state is confirmed before the reload, so the tab check reads fresh data.
            waitForState(post.getId(), states[i]);
            controller.pause().resume();
            waitForTab(profile, tabs[i], "Garden table");
            // At this point tab still holds the tab the post left, so this checks the post is gone
            // from there.
            assertFalse(tabTitles(profile, tab).contains("Garden table"));
            tab = tabs[i];
        }

        // The post now sits alone at row 0 of tab 2, the inactive tab.
        actionMenu(profile, row(profile, 2, 0)).performIdentifierAction(R.id.action_delete, 0);
        // The negative button cancels the delete, so the backend still reports INACTIVE.
        deleteDialog(profile).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("INACTIVE", fetch(post.getId()).getState());
        actionMenu(profile, row(profile, 2, 0)).performIdentifierAction(R.id.action_delete, 0);
        // A second long press reopens the dialog. The positive button deletes the post, and the
        // deletion is confirmed once fetching the post returns status 404.
        deleteDialog(profile).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestHarness.waitFor("the deletion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fetchError(post.getId()) == 404;
            }
        });
        // Reading tab 2 again reloads its recycler view, and the deleted title must be missing
        // from it.
        assertFalse(tabTitles(profile, 2).contains("Garden table"));
    }

    /**
     * The "not yet sold" push shows a notification whose "Mark sold" action marks the post
     * sold through BackgroundTaskService and takes the notification away.
     */
    @Test
    public void markSoldFromNotYetSoldNotification() throws Exception {
        AppTestHarness.signIn();
        // The post must exist first because its id and web URL go into the push payload.
        Post post = AppTestHarness.createPost("Old desk", 30, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        Context app = RuntimeEnvironment.getApplication();
        // The POST_ACTION payload names the NOT_YET_SOLD action and carries the post's id, title
        // and web URL.
        String data = "{\"type\":\"POST_ACTION\",\"content\":{\"action_type\":\"NOT_YET_SOLD\",\"post_id\":" + post.getId()
                + ",\"post_title\":\"Old desk\",\"post_web_url\":\"" + post.getWebUrl() + "\"}}";
        Bundle push = new Bundle();
        // The JSON travels URL-encoded under the "data" key of the bundle that becomes the
        // RemoteMessage.
        push.putString("data", URLEncoder.encode(data, "UTF-8"));
        receivePush(push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag and id together. For post 42 the tag is
        // "NOT_YET_SOLD42" and the id is that string's hashCode, so both must match what the
        // service posted.
        String tag = "NOT_YET_SOLD" + post.getId();
        Notification notification = shadowOf(notifications).getNotification(tag, tag.hashCode());
        assertEquals(app.getString(R.string.action_sold), notification.actions[0].title.toString());

        // Sends the PendingIntent of the first action. Idling the main looper lets the intent be
        // delivered.
        notification.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service;
        // Other services may have been started on the way, so recorded starts are skipped until
        // the BackgroundTaskService one is reached.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(BackgroundTaskService.class.getName()));
        // Robolectric only records started services and does not run them, so the service is built
        // with the recorded intent and given one start command by hand.
        Robolectric.buildService(BackgroundTaskService.class, service).create().startCommand(0, 1);
        waitForState(post.getId(), "SOLD");
        AppTestHarness.waitFor("the toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.toast_marked_sold).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Once the post is marked sold, the notification under the same tag and id must have been
        // cancelled.
        assertNull(shadowOf(notifications).getNotification(tag, tag.hashCode()));
    }

    /**
     * The share screen (from the post's detail) lists the user's Facebook groups with the
     * earlier share recorded on shares/add, and hands the chosen group and message on to
     * SharePostProcessActivity, which posts them to the group's feed on Facebook (the stand-in's)
     * and records that Facebook post as the app's share.
     */
    @Test
    public void shareToFacebookGroup() throws Exception {
        Post post = facebookUserWithPost();
        // Records an earlier share of this post to group 501. The share screen should then show a
        // "Shared on" line under that group.
        record(post, "FB_GROUP", "501", "Flea market");
        final SharePostActivity share = openShare(post);
        showGroups(share);
        ViewGroup groups = (ViewGroup) share.findViewById(R.id.container_fb_groups);
        // A row's visible texts are the group name, its member count and, when the group was
        // shared to before, a "Shared on" line. Flea market has only user 1001, so its count is 1.
        List<String> flea = AppTestHarness.visibleTexts(groups.getChildAt(0));
        assertEquals(Arrays.asList("Flea market", "1 members"), flea.subList(0, 2));
        assertTrue(flea.get(2).startsWith("Shared on "));
        // Neighbours has users 1001 and 1009, and no earlier share, so its row has just two texts.
        assertEquals(Arrays.asList("Neighbours", "2 members"), AppTestHarness.visibleTexts(groups.getChildAt(1)));

        ((CompoundButton) groups.getChildAt(1).findViewById(R.id.switch_btn)).setChecked(true);
        ((TextView) share.findViewById(R.id.input_message)).setText("Cheap lamp, pick up today");
        // The switch ticked above belongs to row 1, group 502. The share screen finishes once it
        // has started the processing screen.
        share.findViewById(R.id.btn_share).performClick();
        AppTestHarness.waitFor("the share", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.isFinishing();
            }
        });
        Intent process = shadowOf(share).getNextStartedActivity();
        assertEquals(SharePostProcessActivity.class.getName(), process.getComponent().getClassName());
        assertTrue(process.getBooleanExtra("EXTRA_SHARE_TO_FB_GROUPS", false));
        // The selected groups arrive as a map keyed by group id. Only 502 is chosen, so the key
        // set is exactly {"502"}.
        assertEquals(Collections.singleton("502"), ((Map<?, ?>) process.getSerializableExtra("EXTRA_SELECTED_FB_GROUP_IDS")).keySet());
        assertEquals("Cheap lamp, pick up today", process.getBundleExtra("EXTRA_SHARE_CONTENT").getString("message"));

        // setup runs create, start and resume, which lets the processing screen post to the group.
        // It finishes when that work is done.
        final SharePostProcessActivity processing = Robolectric.buildActivity(SharePostProcessActivity.class, process).setup().get();
        AppTestHarness.waitFor("the post on Facebook", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return processing.isFinishing();
            }
        });
        assertEquals(processing.getString(R.string.toast_share_successful), ShadowToast.getTextOfLatestToast());
        // Each entry of facebookPosts is a list whose item 0 the test uses as the Facebook post id
        // and whose items 1 and 2 are the message and the link.
        List<List<String>> feed = AppTestHarness.server().facebookPosts("502");
        assertEquals(Arrays.asList("Cheap lamp, pick up today", post.getWebUrl()), feed.get(0).subList(1, 3));
        Object[] shares = new Object[1];
        SwapApi.listShares(RuntimeEnvironment.getApplication(), new Callback<List<la.swapit.model.Notification>>(shares), post.getId());
        // Item 0 is the share recorded at the start, so the new share is item 1.
        la.swapit.model.Notification shared = ((List<la.swapit.model.Notification>) await("the shares", shares)).get(1);
        // The recorded share must name the group and carry the Facebook post id as its message id.
        assertEquals(Arrays.asList("FB_GROUP", "502", feed.get(0).get(0)), Arrays.asList(shared.getType(), shared.getTypeId(), shared.getMessageId()));
    }

    /**
     * The input limits and the free user's limits: a form with inputs missing lists them and
     * sends nothing; "@" is kept out of the title, the description stops at 280 characters, the
     * price takes whole numbers up to 99999999; a free user keeps 3 of 4 picked photos and is
     * then offered premium instead of the picker.
     */
    @Test
    public void inputAndFreeUserLimits() throws Exception {
        // With the account's purchases cleared, the user counts as free, which brings the 3-photo
        // cap and the premium offer tested at the end.
        BackendServer.clearPurchases(AppTestHarness.server(), AppTestHarness.ACCOUNT);
        User user = AppTestHarness.signIn();
        // The count taken before any press lets the test prove later that nothing was posted.
        int posts = ownPosts(user.getId());
        CreatePostActivity create = openCreatePost(new Intent());
        // Pressing sell on an empty form brings up the "missing_input" dialog instead of sending
        // anything.
        press(create, R.id.action_sell);
        DialogFragment missing = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("missing_input");
        // (The home location is missing too unless a location fix has come in yet.)
        List<String> shown = AppTestHarness.visibleTexts(missing.getDialog().getWindow().getDecorView());
        // Whether the location line is listed depends on timing. List.remove(Object) drops it when
        // present and does nothing otherwise, so the exact comparison below holds either way.
        shown.remove("- Location");
        assertEquals(Arrays.asList(create.getString(R.string.dialog_msg_incomplete_input), "- Photo", "- Title", "- Description",
                "- Price", "OK"), shown);
        assertFalse(create.isFinishing());
        assertEquals(posts, ownPosts(user.getId()));

        TextView title = (TextView) create.findViewById(R.id.input_title);
        // The title filter drops the "@" and keeps the rest, so "Lamp @home" becomes "Lamp home".
        title.setText("Lamp @home");
        assertEquals("Lamp home", title.getText().toString());
        TextView description = (TextView) create.findViewById(R.id.input_description);
        // A new char[300] is all '\0', and replace turns it into 300 'x' characters. The filter
        // keeps the first 280.
        description.setText(new String(new char[300]).replace('\0', 'x'));
        assertEquals(280, description.getText().length());
        TextView price = (TextView) create.findViewById(R.id.input_price);
        // Each input is rejected and the field keeps its previous empty value. "100000000" has
        // nine digits and is above 99999999, "12.5" is not a whole number, and "-3" is negative.
        for (String input : new String[]{"100000000", "12.5", "-3"}) {
            price.setText(input);
            assertEquals("", price.getText().toString());
        }
        price.setText("99999999");
        assertEquals("99999999", price.getText().toString());

        File photo = photo(create, "a.jpg");
        // Four files are picked, but a free user's container keeps 3, and the counter formats as 3
        // of 3.
        pickPhotos(create, photo, photo(create, "b.jpg"), photo(create, "c.jpg"), photo(create, "d.jpg"));
        assertEquals(3, ((ViewGroup) create.findViewById(R.id.photo_container)).getChildCount());
        assertEquals(create.getString(R.string.label_photo_counter, 3, 3), text(create, R.id.photo_counter));
        // A further tap with the set full shows "premium_dialog", and no picker activity is
        // started.
        create.findViewById(R.id.add_photo_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(create.getSupportFragmentManager().findFragmentByTag("premium_dialog") instanceof DialogFragment);
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    /**
     * The upload hash: when the upload route refuses the photos (its salt differs from the one the
     * app hashes with), the new post is deleted again and the form can be sent once more.
     */
    @Test
    public void refusedUploadDeletesTheNewPost() throws Exception {
        User user = AppTestHarness.signIn();
        BackendServer server = AppTestHarness.server();
        // Counting before sending proves below that the created post did not stay on the backend.
        int posts = ownPosts(user.getId());
        final CreatePostActivity create = openCreatePost(new Intent());
        pickPhotos(create, photo(create, "chair.jpg"));
        fillAndLocate(create, "Red chair", "Sturdy", "9");
        // With a different salt, the upload route refuses the hash the app computes, so the upload
        // fails after the post has been created.
        server.setHashSalt("another salt");
        try {
            press(create, R.id.action_sell);
        } finally {
            // The finally block puts the salt back even when press throws, so later tests in the
            // same server keep getting accepted uploads.
            server.setHashSalt("HASH_SALT_PLACEHOLDER");
        }
        // The upload error toast, the open form and the unchanged post count together show that
        // the new post was deleted again and the form can be sent once more.
        assertEquals(create.getString(R.string.toast_upload_img_error), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertTrue(create.findViewById(R.id.input_title).isEnabled());
        assertEquals(posts, ownPosts(user.getId()));
    }

    /**
     * A post deleted meanwhile: its detail, its edit form and its share screen
     * say it was not found and close.
     */
    @Test
    public void deletedPostClosesItsScreens() throws Exception {
        AppTestHarness.signIn();
        Post post = AppTestHarness.createPost("Gone soon", 5, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        // deletePost's result is Void. Callback stores Boolean.TRUE for a null success, which
        // gives await a non-null slot to stop on.
        final Object[] deleted = new Object[1];
        SwapApi.deletePost(RuntimeEnvironment.getApplication(), new Callback<Void>(deleted), post.getId());
        await("the deletion", deleted);
        Context app = RuntimeEnvironment.getApplication();
        // All three screens are opened with only the deleted post's id, and each must toast "not
        // found" and finish.
        for (Class<? extends Activity> screen : Arrays.asList(PostDetailActivity.class, CreatePostActivity.class, SharePostActivity.class)) {
            // Resetting the toasts makes sure the toast checked below comes from this screen and
            // not an earlier one.
            ShadowToast.reset();
            Intent intent = new Intent(app, screen).putExtra("EXTRA_POST_ID", post.getId());
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            AppTestHarness.waitFor("the closing of " + screen.getSimpleName(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
            assertEquals(app.getString(R.string.toast_post_not_found), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The rules: Share needs a target and a message (else the hint dialog shows and nothing
     * starts); choosing a group the post was already shared to asks first, and Cancel unticks it.
     */
    @Test
    public void shareNeedsTargetAndMessageAndAsksBeforeSharingAgain() throws Exception {
        Post post = facebookUserWithPost();
        record(post, "FB_GROUP", "501", "Flea market");
        final SharePostActivity share = openShare(post);
        // Sharing with no target and no message shows the "share_info" hint dialog, and no
        // activity is started.
        share.findViewById(R.id.btn_share).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(share.getSupportFragmentManager().findFragmentByTag("share_info") instanceof DialogFragment);
        assertNull(shadowOf(share).getNextStartedActivity());

        // Group 501 carries an earlier share, so ticking its switch raises the
        // "share_again_dialog" before the tick is kept.
        showGroups(share);
        CompoundButton flea = (CompoundButton) ((ViewGroup) share.findViewById(R.id.container_fb_groups)).getChildAt(0).findViewById(R.id.switch_btn);
        flea.setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment again = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag("share_again_dialog");
        ((android.support.v7.app.AlertDialog) again.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(flea.isChecked());
        // With the switch cleared there is still no target, so share starts nothing.
        share.findViewById(R.id.btn_share).performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    // ---- Helpers ----

    private static final class Callback<T> implements ApiTask.ResultCallback<T> {
        /**
         * The one-element slot is shared with await. It stays null until either callback runs, so
         * every call needs a fresh array.
         */
        private final Object[] result;

        Callback(Object[] result) {
            this.result = result;
        }

        @Override
        public void onSuccess(T value) {
            // A null result becomes Boolean.TRUE, so that a successful void call still ends the
            // wait. Other results, such as a Post, are stored as they are.
            result[0] = value == null ? Boolean.TRUE : value;
        }

        @Override
        public void onError(int statusCode, String errorMessage, Exception exception) {
            // A failure stores the boxed status code, such as 404. Callers tell success from
            // failure by the type they read back.
            result[0] = statusCode;
        }
    }

    /**
     * Polls until Callback has filled the slot and returns what it holds, which is a result,
     * Boolean.TRUE, or an Integer status.
     */
    private static Object await(String what, final Object[] result) {
        AppTestHarness.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /** The post as the backend holds it now. */
    private static Post fetch(long postId) {
        Object[] result = new Object[1];
        SwapApi.fetchPostById(RuntimeEnvironment.getApplication(), new Callback<Post>(result), postId);
        Object post = await("the post", result);
        // An Integer here means the fetch failed, and the assertion message shows that status
        // code.
        if (!(post instanceof Post)) {
            throw new AssertionError("Fetching post " + postId + " failed: " + post);
        }
        return (Post) post;
    }

    /** The status code fetching the post gives, 200 when it is there. */
    private static int fetchError(long postId) {
        Object[] result = new Object[1];
        SwapApi.fetchPostById(RuntimeEnvironment.getApplication(), new Callback<Post>(result), postId);
        Object answer = await("the post", result);
        // Any non-Integer answer is a fetched Post and is reported as 200.
        return answer instanceof Integer ? (Integer) answer : 200;
    }

    private static void waitForState(final long postId, final String state) {
        AppTestHarness.waitFor("state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Fetches the post again on every poll, so a state set by asynchronous work is
                // seen as soon as the backend holds it.
                return state.equals(fetch(postId).getState());
            }
        });
    }

    /** How many posts the user has on the backend. */
    private static int ownPosts(long userId) {
        Object[] result = new Object[1];
        // Asks for up to 1000 posts with no cursor, so this counts the first page only.
        SwapApi.fetchUserPosts(RuntimeEnvironment.getApplication(), new Callback<PostPage>(result), userId, 1000, null);
        List<Post> items = ((PostPage) await("the user's posts", result)).getItems();
        // A page with no items list counts as 0.
        return items == null ? 0 : items.size();
    }

    private static int indexOf(int arrayRes, String value) {
        // Returns -1 when the value is not in the array.
        return Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(arrayRes)).indexOf(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A device with no places saved yet: the sell screen's home row then takes the device location. */
    private static void noSavedPlaces() {
        // toBlocking().lastOrDefault waits for the replace to complete, so the empty place list is
        // stored before any screen reads it.
        new UserAccountDBAdapter(RuntimeEnvironment.getApplication()).replaceLocations(new ArrayList<Location2>()).toBlocking().lastOrDefault(null);
    }

    private static CreatePostActivity openCreatePost(Intent extras) {
        noSavedPlaces();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtras(extras);
        return Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
    }

    /** A JPEG file, as a gallery would hold it. */
    private static File photo(Context context, String name) throws Exception {
        // Writes a 64 by 48 RGB JPEG into the cache directory. A new BufferedImage is all black,
        // which is enough for an upload.
        File file = new File(context.getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Taps "add photo", chooses the library, and hands back the picker's result with these files. */
    private static void pickPhotos(final CreatePostActivity create, File... files) {
        // The photo count before the pick lets the wait below notice the first new photo.
        final int before = ((ViewGroup) create.findViewById(R.id.photo_container)).getChildCount();
        create.findViewById(R.id.add_photo_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Item 1 of the chooser dialog is the library choice. The picker intent it starts is what
        // the result is returned against.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent picker = shadowOf(create).getNextStartedActivity();
        // The first file goes both in the data URI and as the clip's first item. The remaining
        // files are added to the ClipData, which is how a multi-select picker returns them.
        Intent result = new Intent().setData(Uri.fromFile(files[0]));
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        result.setClipData(clip);
        // receiveResult calls onActivityResult with RESULT_OK, as the picker would.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, result);
        AppTestHarness.waitFor("the picked photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the count grows by at least one, so it does not check that
                // every file was kept.
                return ((ViewGroup) create.findViewById(R.id.photo_container)).getChildCount() > before;
            }
        });
    }

    /**
     * Types the texts (null keeps a field) and waits until a location fix of the fused provider,
     * which sends one every few seconds, has filled in the home location.
     */
    private static void fillAndLocate(final CreatePostActivity create, String title, String description, String price) {
        String[] texts = {title, description, price};
        int[] ids = {R.id.input_title, R.id.input_description, R.id.input_price};
        for (int i = 0; i < ids.length; i++) {
            // A null text leaves that field as it is, which lets duplicate keep its prefilled
            // values.
            if (texts[i] != null) {
                ((TextView) create.findViewById(ids[i])).setText(texts[i]);
            }
        }
        // The last known GPS location is read once and reused on each poll.
        final Location fix = ((android.location.LocationManager) create.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        // Child 0 of the location container is the home row, and its switch turns on once a
        // location has been taken.
        final CompoundButton home = (CompoundButton) ((ViewGroup) create.findViewById(R.id.location_container)).getChildAt(0).findViewById(R.id.switch_btn);
        AppTestHarness.waitFor("the home location", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Feeding the same location on every poll drives the screen without waiting for
                // the fused provider's own updates.
                create.onLocationChanged(fix);
                return home.isChecked();
            }
        });
    }

    /** Presses the toolbar action (sell or update) and waits for the screen to close or the form to open again. */
    private static void press(final CreatePostActivity create, int action) {
        ((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(action).getActionView().performClick();
        // The screen either finishes on success or enables its title field again once an error has
        // been handled. The main looper is idled afterwards so any pending toasts and dialogs are
        // processed.
        AppTestHarness.waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing() || create.findViewById(R.id.input_title).isEnabled();
            }
        });        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The titles of the nearby feed as the backend sends it to another device (the app's PostApi client, as SwapApi.listPostsNearby asks). */
    private static List<String> nearbyForOthers(double latitude, double longitude) throws Exception {
        // Builds the app's PostApi client directly, with no request initializer, so the request
        // runs as another device's would.
        PostApi.Builder builder = new PostApi.Builder(AndroidHttp.newCompatibleTransport(), App.getJsonFactory(), null);
        // The generated method takes longitude before latitude. The EVERYONE_ELSE filter is what
        // the other devices' nearby feed asks with.
        PostPage page = ApiClientFactory.configureRequest(builder).build().requests().listPostsByLocation(longitude, latitude)
                .setSellerFilter(App.Audience.EVERYONE_ELSE.name()).execute();
        List<String> titles = new ArrayList<>();
        for (Post post : page.getItems()) {
            titles.add(post.getTitle());
        }
        return titles;
    }

    /** The profile as a user row or the drawer opens it, with its posts loaded. */
    private static ActivityController<ProfileActivity> openProfile(long userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_USER_ID", userId);
        final ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        AppTestHarness.waitFor("the profile's posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The profile counts as loaded once tab 0 shows at least one row.
                return recycler(controller.get(), 0).getChildCount() > 0;
            }
        });
        return controller;
    }

    /** The post list of a profile tab, shown. */
    private static android.support.v7.widget.RecyclerView recycler(ProfileActivity profile, int tab) {
        ((ViewPager) profile.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager's view id and the
        // position, so this finds the fragment for the given tab.
        Fragment fragment = profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        return (android.support.v7.widget.RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    /** The post the profile tab shows in this row, as the backend holds it. */
    private static Post shownPost(ProfileActivity profile, int position) {
        android.support.v7.widget.RecyclerView list = recycler(profile, 0);
        // Position is a child index among the laid-out rows, not an adapter position. The holder's
        // post is re-fetched so the caller gets backend values.
        return fetch(((ProfilePostsFragment.PostViewHolder) list.getChildViewHolder(list.getChildAt(position))).post.getId());
    }

    private static View row(ProfileActivity profile, int tab, int position) {
        // Returns null if the tab has no laid-out row at that position.
        return recycler(profile, tab).getChildAt(position);
    }

    private static List<String> tabTitles(ProfileActivity profile, int tab) {
        // Only laid-out rows are read, so rows scrolled out of view are not listed.
        ViewGroup list = recycler(profile, tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.post_title)).getText().toString());
        }
        return titles;
    }

    private static void waitForTab(final ProfileActivity profile, final int tab, final String title) {
        AppTestHarness.waitFor(title + " in tab " + tab, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabTitles(profile, tab).contains(title);
            }
        });
    }

    /** Long-presses the row and gives the menu of the action mode that opens. */
    private static Menu actionMenu(ProfileActivity profile, View row) {
        // A long click starts the action mode, and idling lets its bar be laid out.
        row.performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup bar = (ViewGroup) profile.findViewById(R.id.action_mode_bar);
        // The menu is taken from the first ActionMenuView child of the action mode bar.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        throw new AssertionError("No action mode");
    }

    private static AlertDialog deleteDialog(ProfileActivity profile) {
        // Idling first lets the dialog fragment committed by the delete action be attached before
        // it is looked up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("deletePostDialog")).getDialog();
    }

    /** Hands a push message to the app's messaging service on a worker thread, as FCM does. */
    private static void receivePush(Bundle push) {
        // create() runs the service's onCreate before the message is delivered.
        final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        final RemoteMessage message = new RemoteMessage(push);
        // FCM calls onMessageReceived off the main thread, so the message is handled on a worker
        // thread here too.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(message);
            }
        });
        thread.start();
        AppTestHarness.waitFor("the push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The push counts as handled once the worker thread has ended.
                return !thread.isAlive();
            }
        });
    }

    /**
     * Signs in a user Facebook knows (member of "Flea market" alone and of "Neighbours" with one
     * other), logged in to Facebook with publish permission, who has a post.
     */
    private static Post facebookUserWithPost() throws Exception {
        AppTestHarness.signIn();
        BackendServer server = AppTestHarness.server();
        // Ties the signed-in account to Facebook user 1001, the id the token below carries.
        server.facebookUser(AppTestHarness.ACCOUNT, "1001", "Tester");
        server.facebookGroup("1001", "501", "Flea market");
        server.facebookGroup("1001", "502", "Neighbours");
        // User 1009 joins group 502 so that Neighbours counts two members while Flea market counts
        // one.
        server.facebookGroup("1009", "502", null);
        // The token belongs to user 1001, includes publish_actions, and expires one hour (3600000
        // ms) from now, so it is still current during the test.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id),
                "1001", Arrays.asList("public_profile", "publish_actions"), null, null, new Date(System.currentTimeMillis() + 3600000), null));
        return AppTestHarness.createPost("Old lamp", 8, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
    }

    /** Turns "share in groups" on and waits for the two groups, the first with its earlier share. */
    private static void showGroups(final SharePostActivity share) {
        ((CompoundButton) share.findViewById(R.id.switch_fb_groups_btn)).setChecked(true);
        AppTestHarness.waitFor("the groups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup groups = (ViewGroup) share.findViewById(R.id.container_fb_groups);
                // Two rows, with three texts in row 0, means the groups have loaded together with
                // the earlier share on Flea market.
                return groups.getChildCount() == 2 && AppTestHarness.visibleTexts(groups.getChildAt(0)).size() == 3;
            }
        });
    }

    /** Records a share on the backend as SharePostProcessActivity does once Facebook has posted it. */
    private static void record(Post post, String type, String typeId, String typeName) {
        Object[] result = new Object[1];
        // The Facebook post id is built as "1001_" plus the post id, with 1001 as the poster.
        SwapApi.addShare(RuntimeEnvironment.getApplication(), new Callback<la.swapit.model.Notification>(result), post.getId(),
                "1001", "1001_" + post.getId(), type, typeId, typeName);
        // A Notification must come back. An Integer status here would mean the record failed.
        assertTrue(await("the share record", result) instanceof la.swapit.model.Notification);
    }

    /** The share screen, opened from the post's detail screen. */
    private static SharePostActivity openShare(Post post) {
        // The post is put into the App instance before the detail screen opens, which then shows
        // it by its id.
        App.getInstance().putItem(post);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("EXTRA_POST_ID", post.getId());
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // The detail screen's share button starts SharePostActivity, which nextActivity takes and
        // returns.
        detail.findViewById(R.id.btn_share).performClick();
        return AppTestHarness.nextActivity(detail, SharePostActivity.class);
    }
}
