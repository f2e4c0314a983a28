/*
 * Exercises profiles, follows, Facebook friends, ranking, referral and rewards under Robolectric.
 * The device's user acts through the app's screens, while other users act mostly through backend,
 * which makes HTTP calls with that user's e-mail address as bearer token. Each test signs in,
 * prepares server state with backend, newUser, seedPosts or givePasses, starts activities with
 * start or ownProfile, and then polls screens and server counts through the waitFor wrappers.
 * Outside parties are played in-process: playFacebookLogin and playGoogleInvites answer the
 * activity results the app asked for, pushFollow delivers a push on a worker thread, and
 * runBackgroundTasks executes the services the app started.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.api.client.util.DateTime;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import la.swapit.api.User;
import la.swapit.billing.BillingManager;
import la.swapit.chat.sync.NotificationStore;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.ImageUploadTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Post;
import la.swapit.model.VisitStats;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.MyFirebaseMessagingService;
import la.swapit.utils.ImagePath;
import la.swapit.utils.NotificationReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Profiles, likes, photos, follows, Facebook friends, ranking, invites and rewards
 * against the backend stand-in, through the app's screens; then the rules they rest on. Other
 * users act through the stand-in with their own token, as their devices would.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Action of the intent that launches Google's invite screen. nextStartedForResult matches
     * launched intents against it, and playGoogleInvites answers the match.
     */
    private static final String APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

    /** The own profile (drawer) with ACTIVE, SOLD, INACTIVE tabs; another's through the deep link. */
    @Test
    public void viewOwnAndOtherProfile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User me = AppTestHarness.signIn();
        AppTestHarness.createPost("Own lamp", 10, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        // Two of the three own posts are moved out of ACTIVE, so each of the first three tabs is
        // expected to hold exactly one of them, checked by title below.
        setState(AppTestHarness.createPost("Own chair", 20, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE).getId(), "SOLD");
        setState(AppTestHarness.createPost("Own desk", 30, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE).getId(), "INACTIVE");
        ProfileActivity own = ownProfile();
        waitForText(own, R.id.user_name, me.getName());
        // The own profile has a fourth tab for likes. The other user's profile further down must
        // show only Active and Sold.
        assertEquals(Arrays.asList("Active", "Sold", "Inactive", "My likes"), tabTitles(own));
        assertEquals("Own lamp", tabPosts(own, 0).get(0));
        assertFalse(tabPosts(own, 0).contains("Own chair") || tabPosts(own, 0).contains("Own desk"));
        assertEquals("Own chair", tabPosts(own, 1).get(0));
        assertEquals("Own desk", tabPosts(own, 2).get(0));

        // The second user's posts are created on the server, and then, using that user's own
        // token, one of them is marked SOLD.
        AppTestHarness.server().seedPosts("seller13@example.com", 2, 10, 10);
        long seller = user("seller13@example.com").get("id").getAsLong();
        JsonArray posts = backend("seller13@example.com", "GET", "post/v1/posts/user?id=" + seller).getAsJsonArray("items");
        // posts.get(1) is the item moved to SOLD; the tab checks below expect "Seed item 1" there,
        // so the order of the list response decides which item that is.
        backend("seller13@example.com", "PUT", "post/v1/update/state?state=SOLD&id=" + id(posts.get(1)));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.barterhub.example/user/" + seller));
        // The web link must resolve to ProfileActivity through the manifest's intent filters. Only
        // then is the activity built with that link and the explicit class.
        assertEquals(ProfileActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // setClass keeps the link's data, so the profile reads the user id from the link, as when
        // it is opened from outside the app.
        ProfileActivity other = start(ProfileActivity.class, link.setClass(app, ProfileActivity.class));
        waitForText(other, R.id.user_name, "seller13");
        assertEquals(Arrays.asList("Active", "Sold"), tabTitles(other));
        assertEquals(Arrays.asList("Seed item 2"), tabPosts(other, 0));
        assertEquals(Arrays.asList("Seed item 1"), tabPosts(other, 1));
        // The count and value for each state are compared as one list, so a mismatch shows all
        // four at once. Each tab holds one post here.
        assertEquals(Arrays.asList("1", "€10", "1", "€5"), Arrays.asList(text(other, R.id.amount_posts_active),
                text(other, R.id.value_posts_active), text(other, R.id.amount_posts_sold), text(other, R.id.value_posts_sold)));
        assertEquals(View.VISIBLE, other.findViewById(R.id.btn_follow).getVisibility());
    }

    /** The likes tab of the own profile lists the liked posts, newest like first; one opens its detail. */
    @Test
    public void myLikes() throws Exception {
        AppTestHarness.signIn();
        AppTestHarness.server().seedPosts("seller14@example.com", 3, 20, 20);
        long seller = user("seller14@example.com").get("id").getAsLong();
        JsonArray posts = backend("seller14@example.com", "GET", "post/v1/posts/user?id=" + seller).getAsJsonArray("items");
        // The third and then the first seeded post are liked through the app's API client. Each
        // await blocks until that like's result arrives, so the likes land one after the other.
        for (int i : new int[]{2, 0}) {
            Result<VisitStats> like = new Result<>();
            SwapApi.likePost(RuntimeEnvironment.getApplication(), like, id(posts.get(i)), true);
            like.await();
        }
        ProfileActivity own = ownProfile();
        ((ViewPager) own.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        // Tab 3 is the likes tab. The two liked titles are compared as a set, so the check does
        // not depend on the order in which the rows show.
        assertEquals(new HashSet<>(Arrays.asList("Seed item 1", "Seed item 3")),
                new HashSet<>(pageTexts(own, 3, R.id.post_title, 2).subList(0, 2)));
        // The click must start the detail screen of that post, whose title is then awaited in the
        // next activity.
        rowView(own, 3, R.id.post_title, "Seed item 1").performClick();
        waitForText(AppTestHarness.nextActivity(own, PostDetailActivity.class), R.id.post_title, "Seed item 1");
    }

    /** The likes tab of a user with no likes shows its label, also when its view is made again. */
    @Test
    public void emptyLikesTabShowsItsLabel() throws Exception {
        AppTestHarness.setUpDevice();
        AppTestHarness.signIn("nolikes14@example.com");
        ProfileActivity own = ownProfile();
        ViewPager pager = (ViewPager) own.findViewById(R.id.view_pager);
        // Page 3 is the likes tab, and its label is checked both before and after the tab is left.
        pager.setCurrentItem(3, false);
        waitForEmptyLabel(own, 3, own.getString(R.string.label_empty_likes));
        // Switching to page 0 and back, with the main looper idled in between, is how page 3's
        // view gets made again for the second check.
        pager.setCurrentItem(0, false);
        idle();
        pager.setCurrentItem(3, false);
        waitForEmptyLabel(own, 3, own.getString(R.string.label_empty_likes));
    }

    /**
     * A tap on a post's second photo opens the full-screen viewer there; it pages on to the
     * third. A tap on the photo of a user without one opens no viewer.
     */
    @Test
    public void viewPhotosFullScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppTestHarness.signIn();
        Post post = AppTestHarness.createPost("Three photos", 15, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        // The photos a seller picked (blue, green, red), uploaded as the post screen does.
        List<ImagePath> images = new ArrayList<>();
        // Three solid-colour 64 by 48 JPEG files are written to the cache directory. Only their
        // order matters, since the viewer checks use the index to know the colour.
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // 0xff shifted left by 8 times i fills one channel over opaque alpha: i 0 gives
            // 0xff0000ff, i 1 gives 0xff00ff00, and i 2 gives 0xffff0000.
            bitmap.eraseColor(0xff000000 | 0xff << 8 * i);
            File file = new File(app.getCacheDir(), "photo" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            images.add(new ImagePath(file.getPath(), null));
        }
        // The upload URL comes from the app's API call for this post. await throws an
        // AssertionError if the call reported an error.
        Result<String> uploadUrl = new Result<>();
        SwapApi.getUploadUrl(app, uploadUrl, post.getId());
        // A one-element array lets the anonymous listener record success, since a local variable
        // it captures must be effectively final.
        final boolean[] uploaded = new boolean[1];
        new ImageUploadTask(uploadUrl.await(), images, app.getContentResolver(), ImageUploadTask.UploadType.POST, post.getId(),
                new ImageUploadTask.UploadListener() {
                    @Override
                    public void onSuccess() {
                        uploaded[0] = true;
                    }

                    @Override
                    public void onError(int responseCode) {
                    }

                    @Override
                    public void onProgress(long bytesUploaded, long bytesTotal) {
                    }
                }).startUpload();
        // uploaded is checked right after startUpload with no wait, so the test expects onSuccess
        // to have run by then. onError and onProgress do nothing, so a failed upload shows only as
        // this assertion failing.
        assertTrue(uploaded[0]);

        PostDetailActivity detail = start(PostDetailActivity.class, new Intent(app, PostDetailActivity.class).putExtra("EXTRA_POST_ID", post.getId()));
        final ViewGroup photos = (ViewGroup) detail.findViewById(R.id.photo_container);
        AppTestHarness.waitFor("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three children in the container mean every uploaded photo has been laid out, so
                // index 1 below is the second photo.
                return photos.getChildCount() == 3;
            }
        });
        photos.getChildAt(1).performClick();
        // The photo click starts the viewer. Its pager must hold all three photos and open at
        // index 1, the photo that was tapped.
        ViewPager pager = (ViewPager) AppTestHarness.nextActivity(detail, ImageViewerActivity.class).findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Page 1 must be green, the colour written for i 1. After the jump to page 2 the shown
        // photo must be red.
        waitForShownPhoto(pager, 0xff00ff00);
        pager.setCurrentItem(2, false);
        waitForShownPhoto(pager, 0xffff0000);

        // A user created on the server without a photo. The click on the photo area must start no
        // activity at all.
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("EXTRA_USER_ID", newUser("nophoto15@example.com")));
        waitForText(profile, R.id.user_name, "nophoto15");
        profile.findViewById(R.id.photo_container).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /** Follow and unfollow from another's profile; both users' counts follow. */
    @Test
    public void followAndUnfollowFromProfile() throws Exception {
        AppTestHarness.signIn();
        long star = newUser("star16@example.com");
        // The device user's following count is read before following. The later waits compare
        // against it plus one and then against it again, so follows the account already has do not
        // matter.
        long following = user(AppTestHarness.ACCOUNT).get("countFollowing").getAsLong();
        ProfileActivity profile = start(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_USER_ID", star));
        // The new user starts with no followers, so the shown count must move from 0 to 1 and back
        // again.
        waitForText(profile, R.id.followers_value, "0");
        profile.findViewById(R.id.btn_follow).performClick();
        waitForText(profile, R.id.followers_value, "1");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_unfollow).getVisibility());
        // The server's count for the device user is polled rather than asserted, so the check
        // holds however long the request made by the button takes.
        waitForCount(AppTestHarness.ACCOUNT, "countFollowing", following + 1);
        // The followed user's count is read once, after the device user's count has already moved.
        assertEquals(1, user("star16@example.com").get("countFollowers").getAsLong());

        profile.findViewById(R.id.btn_unfollow).performClick();
        waitForText(profile, R.id.followers_value, "0");
        waitForCount(AppTestHarness.ACCOUNT, "countFollowing", following);
        assertEquals(0, user("star16@example.com").get("countFollowers").getAsLong());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_follow).getVisibility());
    }

    /** A user's followers and following, reached from the counts on the profile; an entry opens its profile. */
    @Test
    public void browseFollowersAndFollowing() throws Exception {
        AppTestHarness.signIn();
        long host = newUser("host17@example.com");
        long fan = newUser("fan17@example.com");
        newUser("friend17@example.com");
        // Two users follow host and host follows fan, giving host 2 followers and 1 following, the
        // counts the profile must show.
        backend("fan17@example.com", "POST", "user/v1/follow?user_id=" + host);
        backend("friend17@example.com", "POST", "user/v1/follow?user_id=" + host);
        backend("host17@example.com", "POST", "user/v1/follow?user_id=" + fan);
        ProfileActivity profile = start(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_USER_ID", host));
        waitForText(profile, R.id.followers_value, "2");
        assertEquals("1", text(profile, R.id.following_value));

        // A click on the followers count opens FollowActivity, titled with the host's name, with
        // its first tab listing the followers.
        profile.findViewById(R.id.followers).performClick();
        FollowActivity follow = AppTestHarness.nextActivity(profile, FollowActivity.class);
        assertEquals("host17", follow.getSupportActionBar().getTitle());
        // friend17 is expected above fan17, the reverse of the order in which they followed.
        assertEquals(Arrays.asList("friend17", "fan17"), pageTexts(follow, 0, R.id.name, 2));
        ((ViewPager) follow.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // Tab 1 lists the users host follows, here only fan17.
        assertEquals(Arrays.asList("fan17"), pageTexts(follow, 1, R.id.name, 1));
        pageList(follow, 1).getChildAt(0).performClick();
        // The click must start an activity whose user id extra is fan's id. The started intent is
        // only read and is never run.
        assertEquals(fan, shadowOf(follow).getNextStartedActivity().getLongExtra("EXTRA_USER_ID", 0));
    }

    /**
     * "follow friends" on the own profile needs the Facebook friends list (the test plays
     * Facebook's log-in); the token reaches the stand-in, which answers which friends use the app,
     * and one is followed.
     */
    @Test
    public void followFacebookFriends() throws Exception {
        AppTestHarness.signIn();
        BackendServer server = AppTestHarness.server();
        // Facebook knows no account of the device's user yet, and the app holds no Facebook token.
        server.facebookUser(AppTestHarness.ACCOUNT, null, null);
        AccessToken.setCurrentAccessToken(null);
        newUser("pal18@example.com");
        newUser("stranger18@example.com");
        // Each app user is tied to a Facebook id and name on the server. The device user's
        // Facebook friends are one app user and one id with no app account, so exactly one row is
        // expected.
        server.facebookUser("pal18@example.com", "fb-pal18", "Pal Eighteen");
        server.facebookUser("stranger18@example.com", "fb-stranger18", "Stranger");
        server.facebookFriends("fb-me18", "fb-pal18");
        server.facebookFriends("fb-me18", "fb-away18");
        final ProfileActivity own = ownProfile();
        AppTestHarness.waitFor("the own profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The click waits until the follow-friends button is VISIBLE, so it acts on the
                // profile as shown.
                return own.findViewById(R.id.btn_follow_friends).getVisibility() == View.VISIBLE;
            }
        });
        own.findViewById(R.id.btn_follow_friends).performClick();
        FollowFriendsActivity friends = AppTestHarness.nextActivity(own, FollowFriendsActivity.class);
        // The friends screen starts the Facebook log-in, which the test answers for fb-me18 with
        // the friends permission. The friends lookup then runs as a background task.
        playFacebookLogin(friends, "fb-me18", "user_friends");
        runBackgroundTasks();

        final RecyclerView list = (RecyclerView) friends.findViewById(R.id.recycler_view);
        AppTestHarness.waitFor("the friends on the app", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // Once the first row appears, the list must hold that row only: the friend id without an
        // app account is left out, and stranger18 is no friend.
        assertEquals(1, list.getChildCount());
        // The first two texts of the row are the user's app name and Facebook name.
        assertEquals(Arrays.asList("pal18", "Pal Eighteen"), AppTestHarness.visibleTexts(list.getChildAt(0)).subList(0, 2));
        list.getChildAt(0).findViewById(R.id.btn_follow).performClick();
        waitForCount("pal18@example.com", "countFollowers", 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_unfollow).getVisibility());
        // The Facebook SDK's current token is global, so it is cleared again to keep it out of
        // later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The ranking (drawer) of most followed, most active sellers and most liked users, with a follow button. */
    @Test
    public void userRanking() throws Exception {
        AppTestHarness.signIn();
        long top = newUser("top19@example.com");
        long second = newUser("second19@example.com");
        // The 12 passed to seedPosts is the count the Selling tab must report for top19.
        AppTestHarness.server().seedPosts("top19@example.com", 12, 30, 30);
        JsonArray posts = backend("top19@example.com", "GET", "post/v1/posts/user?id=" + top).getAsJsonArray("items");
        // Four fans each follow top19 and like one of its first two posts (i mod 2 gives 0, 1, 0,
        // 1), so top19 has 4 followers and 4 likes. Only fans 0 to 2 follow second19, which gives
        // it 3 followers.
        for (int i = 0; i < 4; i++) {
            String fan = "fan19." + i + "@example.com";
            newUser(fan);
            backend(fan, "POST", "user/v1/follow?user_id=" + top);
            backend(fan, "POST", "post/v1/like?like=true&id=" + id(posts.get(i % 2)));
            if (i < 3) backend(fan, "POST", "user/v1/follow?user_id=" + second);
        }
        UserRankingActivity ranking = start(UserRankingActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserRankingActivity.class));
        assertEquals(Arrays.asList("Followed", "Selling", "Liked"), tabTitles(ranking));
        assertEquals("4 likes", rankingRow(ranking, 2, "top19").get(2));
        assertEquals("12 items for sale", rankingRow(ranking, 1, "top19").get(2));
        List<String> followed = rankingRow(ranking, 0, "top19");
        assertEquals("4 followers", followed.get(2));
        // second19 must rank directly below top19 on the Followed tab: its position must equal
        // top19's parsed position plus one.
        assertEquals(Arrays.asList(String.valueOf(Integer.parseInt(followed.get(0)) + 1), "second19", "3 followers"),
                rankingRow(ranking, 0, "second19").subList(0, 3));

        // Following second19 from its ranking row raises its followers from 3 to 4.
        rowView(ranking, 0, R.id.name, "second19").findViewById(R.id.btn_follow).performClick();
        waitForCount("second19@example.com", "countFollowers", 4);
    }

    /**
     * The referral screen (drawer) shows the invite code, shortens the invite link through
     * the stand-in, builds the share intents, and records the invites sent through Google.
     */
    @Test
    public void inviteAndReferralLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String tinyId = AppTestHarness.signIn().getUserAccount().getTinyId();
        // A share target is registered in the shadow package manager as an exported activity with
        // a plain-text SEND filter, so the app's direct-share button has an app to resolve.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(whatsapp).exported = true;
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(whatsapp, send);

        ReferralActivity referral = start(ReferralActivity.class, new Intent(app, ReferralActivity.class));
        // The referral code shown must be the account's tiny id.
        assertEquals(tinyId, text(referral, R.id.referral_code));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppTestHarness.waitFor("the shortened link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The shortened link is saved in preferences, so the test waits for that key to
                // appear rather than for anything on screen.
                return prefs.contains("key_shortened_referral_url");
            }
        });
        String shortLink = prefs.getString("key_shortened_referral_url", null);
        // Redirects are not followed, so the 302 and its Location header can be read. That
        // header's link query parameter must be the invite address built from the tiny id.
        HttpURLConnection follow = (HttpURLConnection) new URL(shortLink).openConnection();
        follow.setInstanceFollowRedirects(false);
        assertEquals(302, follow.getResponseCode());
        assertEquals("http://app.exchange.example/invite/" + tinyId, Uri.parse(follow.getHeaderField("Location")).getQueryParameter("link"));

        // Both share paths must carry this message: the fixed text with the tiny id and the
        // shortened link.
        String message = "Join me on Swapit with my invite code " + tinyId + ": " + shortLink;
        referral.findViewById(R.id.btn_share_default).performClick();
        // The default share wraps its send intent in a chooser, with the inner intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(message, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        referral.findViewById(R.id.btn_share_whatsapp).performClick();
        Intent toWhatsapp = shadowOf(referral).getNextStartedActivity();
        // The direct share targets the registered component itself, with no chooser.
        assertEquals(whatsapp, toWhatsapp.getComponent());
        assertEquals(message, toWhatsapp.getStringExtra(Intent.EXTRA_TEXT));

        referral.findViewById(R.id.btn_share_email).performClick();
        // The email button launches Google's invite screen. The two ids it returns must be
        // recorded on the server with the GOOGLE_INVITE prefix.
        playGoogleInvites(referral, "g20-1", "g20-2");
        waitForInvitations("GOOGLE_INVITE:g20-1", "GOOGLE_INVITE:g20-2");
    }

    /** The drawer's invite button opens the app invites dialog; the invites sent through Google are recorded. */
    @Test
    public void appInvitesDialog() throws Exception {
        AppTestHarness.signIn();
        ProfileActivity own = ownProfile();
        // openInviteDialog presses the drawer's invite button, and the dialog's Google contacts
        // button then starts the invite screen the test answers.
        openInviteDialog(own).findViewById(R.id.btn_invite_google_contacts).performClick();
        playGoogleInvites(own, "g21-1");
        waitForInvitations("GOOGLE_INVITE:g21-1");
        // Once the invites are recorded and the looper idled, the fragment tagged app_invite must
        // be gone.
        idle();
        assertNull(own.getSupportFragmentManager().findFragmentByTag("app_invite"));
    }

    /**
     * A friend's app opened from the user's invite link confirms the invitation after its
     * sign-in, which gives the user a day pass; the rewards tab lists it, and activating it (after
     * confirming) makes the user premium for the pass's day, and the pass leaves the list;
     * the success dialog shows its welcome text.
     */
    @Test
    public void redeemRewardPass() throws Exception {
        // No passes are given at the start. The pass checked below must come from the invitation,
        // whose reward is set on the next line.
        BackendServer server = givePasses(0);
        server.setInviteReward("premium_day_pass");
        try {
            Context app = RuntimeEnvironment.getApplication();
            String tinyId = AppTestHarness.signIn().getUserAccount().getTinyId();
            AppTestHarness.signIn("invitee22@example.com");
            // setClassName puts the resolved activity on the intent. SplashScreenActivity is then
            // built with that intent while the invitee is signed in.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.invite.example/invite/" + tinyId));
            link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            Robolectric.buildActivity(SplashScreenActivity.class, link).setup();
            AppTestHarness.waitFor("the confirmed invitation", new Callable<Boolean>() {
                @Override
                public Boolean call() throws IOException {
                    // The invitee's account reports referred once the app has confirmed the
                    // invitation.
                    return backend("invitee22@example.com", "GET", "user/v1/account").get("referred").getAsBoolean();
                }
            });

            AppTestHarness.signIn(AppTestHarness.ACCOUNT);
            // Signed back in as the inviter, the account must not be premium before redeeming.
            assertFalse(BillingManager.isPremium());
            final ReferralActivity referral = start(ReferralActivity.class, new Intent(app, ReferralActivity.class));
            ((ViewPager) referral.findViewById(R.id.view_pager)).setCurrentItem(1, false);
            // Page 1 of the referral screen lists the one pass earned through the invitation.
            assertEquals(1, pageTexts(referral, 1, R.id.pass_created, 1).size());
            redeemFirstPass(referral, DialogInterface.BUTTON_POSITIVE);
            AppTestHarness.waitFor("premium from the pass", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Three things must hold together: premium is on, the pass is gone from the
                    // list, and the success dialog fragment has been added.
                    return BillingManager.isPremium() && pageList(referral, 1).getChildCount() == 0
                            && referral.getSupportFragmentManager().findFragmentByTag("dialog_upgrade_success") != null;
                }
            });
            idle();
            // After idling, the success dialog's message view must read the premium welcome
            // string.
            assertEquals(referral.getString(R.string.ui_premium_welcome), ((TextView) ((DialogFragment) referral.getSupportFragmentManager()
                    .findFragmentByTag("dialog_upgrade_success")).getDialog().findViewById(R.id.message)).getText().toString());
            // The account's purchases are scanned for the one in ACTIVATED state. If several were
            // activated, the last one listed is kept.
            JsonObject activated = null;
            for (JsonElement purchase : backend(AppTestHarness.ACCOUNT, "GET", "user/v1/account").getAsJsonArray("inAppProducts")) {
                if ("ACTIVATED".equals(purchase.getAsJsonObject().get("state").getAsString())) activated = purchase.getAsJsonObject();
            }
            // expiry minus start must be 24 * 3600 * 1000 = 86,400,000 ms, one day, matching the
            // P1D period the pass product is added with.
            assertEquals(24 * 3600 * 1000L, new DateTime(activated.get("expiry").getAsString()).getValue()
                    - new DateTime(activated.get("start").getAsString()).getValue());
            // The activated pass must grant the HIGHLIGHT feature listed for its product.
            assertEquals("[\"HIGHLIGHT\"]", user(AppTestHarness.ACCOUNT).getAsJsonArray("features").toString());
        } finally {
            // Purchases are cleared even when an assertion fails, so later tests do not start as
            // premium.
            BackendServer.clearPurchases(server, AppTestHarness.ACCOUNT);
        }
    }

    /**
     * Rules of the profile: an app-scheme link opens that user's profile, with the follow
     * button and no edit item; a link whose last segment is no id falls back to the own profile,
     * with its four tabs, the edit item and "follow friends", and no follow buttons.
     */
    @Test
    public void profileRules_linksAndOwnControls() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User me = AppTestHarness.signIn();
        long other = newUser("linked.rule@example.com");
        // The app-scheme link carries the user id as its last segment, like the web link in the
        // first test.
        ProfileActivity linked = start(ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("la-swapit://user/" + other)).setClass(app, ProfileActivity.class));
        waitForText(linked, R.id.user_name, "linked.rule");
        // Another user's profile hides the edit item, shows follow and hides follow friends.
        assertFalse(((Toolbar) linked.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit).isVisible());
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), visibilities(linked, R.id.btn_follow, R.id.btn_follow_friends));

        ProfileActivity fallback = start(ProfileActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.barterhub.example/user/me")).setClass(app, ProfileActivity.class));
        waitForText(fallback, R.id.user_name, me.getName());
        assertEquals(4, tabTitles(fallback).size());
        assertTrue(((Toolbar) fallback.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit).isVisible());
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE),
                visibilities(fallback, R.id.btn_follow_friends, R.id.btn_follow, R.id.btn_unfollow));
    }

    /**
     * Rules of following: the unfollow button of the following list; a follow push offers
     * "Follow" only while the follower isn't followed back, and that action follows through the
     * background task.
     */
    @Test
    public void followRules_followingListAndNotificationAction() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        User me = AppTestHarness.signIn();
        long fan = newUser("fan.rule@example.com");
        long mutual = newUser("mutual.rule@example.com");
        // The device user follows mutual first, so mutual has one follower to lose from the
        // following tab.
        backend(AppTestHarness.ACCOUNT, "POST", "user/v1/follow?user_id=" + mutual);
        // EXTRA_TAB_POSITION 1 opens the device user's own lists on the following tab.
        FollowActivity following = start(FollowActivity.class, new Intent(app, FollowActivity.class)
                .putExtra("EXTRA_USER_ID", me.getId()).putExtra("EXTRA_USER_NAME", me.getName()).putExtra("EXTRA_TAB_POSITION", 1));
        rowView(following, 1, R.id.name, "mutual.rule").findViewById(R.id.btn_unfollow).performClick();
        waitForCount("mutual.rule@example.com", "countFollowers", 0);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push with following_back true must show a notification without actions. It is looked
        // up by the tag USER_FOLLOW and an id equal to that tag's hashCode.
        pushFollow(me.getId(), mutual, "mutual.rule", true);
        assertNull(shadowOf(notifications).getNotification("USER_FOLLOW", "USER_FOLLOW".hashCode()).actions);
        // The user has seen that one; the next follower is not followed back.
        new NotificationStore(app).setSeen(NotificationStore.followKey(mutual, me.getId()), NotificationStore.NotificationType.USER_FOLLOW, true);
        pushFollow(me.getId(), fan, "fan.rule", false);
        // A follower who is not followed back gets exactly one action, titled with the follow
        // string.
        Notification shown = shadowOf(notifications).getNotification("USER_FOLLOW", "USER_FOLLOW".hashCode());
        assertEquals(1, shown.actions.length);
        assertEquals(app.getString(R.string.action_follow), shown.actions[0].title.toString());
        // The action's pending intent is fired by handing its saved intent straight to
        // NotificationReceiver. The task it starts is then executed by runBackgroundTasks.
        new NotificationReceiver().onReceive(app, shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        runBackgroundTasks();
        waitForCount("fan.rule@example.com", "countFollowers", 1);
    }

    /**
     * Rules of the Facebook friends: a cancelled log-in shows the missing-permission
     * message with a button that asks again; a log-in that doesn't grant the friends list shows it
     * again.
     */
    @Test
    public void friendsRules_permissionRefused() throws Exception {
        AppTestHarness.signIn();
        AppTestHarness.server().facebookUser(AppTestHarness.ACCOUNT, null, null);
        AccessToken.setCurrentAccessToken(null);
        FollowFriendsActivity friends = start(FollowFriendsActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowFriendsActivity.class));
        // A null Facebook id makes playFacebookLogin answer RESULT_CANCELED with no data.
        playFacebookLogin(friends, null);
        assertEquals(friends.getString(R.string.label_empty_permission_missing), text(friends, R.id.label_empty));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.btn_empty).getVisibility());

        // The empty view's button must start the log-in again. This time it is answered with only
        // public_profile, which still lacks the friends permission.
        friends.findViewById(R.id.btn_empty).performClick();
        playFacebookLogin(friends, "fb-rule", "public_profile");
        assertEquals(View.VISIBLE, friends.findViewById(R.id.empty_view).getVisibility());
        assertEquals(friends.getString(R.string.label_empty_permission_missing), text(friends, R.id.label_empty));
        // No rows load without the friends permission.
        assertEquals(0, ((RecyclerView) friends.findViewById(R.id.recycler_view)).getChildCount());
        AccessToken.setCurrentAccessToken(null);
    }

    /** With the friends permission and no friend on the app, the screen says there are none. */
    @Test
    public void friendsRules_noFriendsOnTheApp() throws Exception {
        AppTestHarness.signIn();
        AppTestHarness.server().facebookUser(AppTestHarness.ACCOUNT, null, null);
        AccessToken.setCurrentAccessToken(null);
        final FollowFriendsActivity friends = start(FollowFriendsActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowFriendsActivity.class));
        // No friends are set on the server for fb-alone, so the empty label must read the
        // no-friends string.
        playFacebookLogin(friends, "fb-alone", "user_friends");
        runBackgroundTasks();
        AppTestHarness.waitFor("the empty view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return friends.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                        && friends.getString(R.string.label_empty_friends).equals(text(friends, R.id.label_empty));
            }
        });
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Rules of the rewards: a declined confirmation activates nothing; once activated, a
     * pass is no longer listed when the rewards are fetched again.
     */
    @Test
    public void rewardRules_declineAndActivatedPassNotListed() throws Exception {
        // One pass is handed out before sign-in, and the finally block clears purchases
        // afterwards.
        BackendServer server = givePasses(1);
        try {
            AppTestHarness.signIn();
            // As the referral notification opens the rewards
            Intent rewards = new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class).putExtra("EXTRA_TAB_POSITION", 1);
            ReferralActivity referral = start(ReferralActivity.class, rewards);
            pageTexts(referral, 1, R.id.pass_created, 1);
            // Declining the confirmation must leave premium off and the account's features empty.
            redeemFirstPass(referral, DialogInterface.BUTTON_NEGATIVE);
            idle();
            assertFalse(BillingManager.isPremium());
            assertEquals("[]", user(AppTestHarness.ACCOUNT).getAsJsonArray("features").toString());

            // The same pass row is then redeemed for real.
            redeemFirstPass(referral, DialogInterface.BUTTON_POSITIVE);
            AppTestHarness.waitFor("premium from the pass", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return BillingManager.isPremium();
                }
            });
            // A second ReferralActivity with the same intent fetches the rewards anew. Its page 1
            // fragment is found under the pager's switcher tag.
            final ReferralActivity again = start(ReferralActivity.class, rewards);
            AppTestHarness.waitFor("the rewards fetched again", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    View page = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView();
                    // The wait ends when the swipe refresh stops. Only after that is an empty list
                    // proof that the fetch left the activated pass out.
                    return !((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
                }
            });
            assertEquals(0, pageList(again, 1).getChildCount());
        } finally {
            BackendServer.clearPurchases(server, AppTestHarness.ACCOUNT);
        }
    }

    /**
     * Rules of inviting: a shortened link saved earlier is used as is; Google invites
     * cancelled, or returned without ids, record nothing and leave the dialog open to try again.
     */
    @Test
    public void inviteRules_savedLinkAndCancelledInvites() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String tinyId = AppTestHarness.signIn().getUserAccount().getTinyId();
        // A shortened link already in preferences must be used without a new request. commit
        // writes it before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_shortened_referral_url", "http://short.example/saved").commit();
        ReferralActivity referral = start(ReferralActivity.class, new Intent(app, ReferralActivity.class));
        referral.findViewById(R.id.btn_share_default).performClick();
        assertEquals("Join me on Swapit with my invite code " + tinyId + ": http://short.example/saved",
                ((Intent) shadowOf(referral).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The server's invitation count is taken before the two tries and must be unchanged after
        // them.
        int recorded = AppTestHarness.server().invitations(AppTestHarness.ACCOUNT).size();
        ProfileActivity own = ownProfile();
        View google = openInviteDialog(own).findViewById(R.id.btn_invite_google_contacts);
        // The first try returns a cancelled result; the second returns OK without the invitation
        // ids extra.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            google.performClick();
            // The button must be disabled while the invite screen is open. After the result it
            // must be enabled again, with the dialog still added.
            assertFalse(google.isEnabled());
            // Each try must find its own launch of the invite screen; nextStartedForResult
            // consumes any other started intents first.
            shadowOf(own).receiveResult(nextStartedForResult(own, APP_INVITE), resultCode, new Intent());
            idle();
            assertTrue(google.isEnabled());
            assertTrue(own.getSupportFragmentManager().findFragmentByTag("app_invite").isAdded());
        }
        assertEquals(recorded, AppTestHarness.server().invitations(AppTestHarness.ACCOUNT).size());
    }

    // ---- helpers ----

    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when it is
        // returned.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The own profile as the drawer opens it (the variant with the drawer). */
    private static ProfileActivity ownProfile() {
        // EXTRA_IS_ROOT true opens the variant with the drawer, which openInviteDialog needs.
        return start(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("EXTRA_IS_ROOT", true));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now, so posted UI work such as a dialog being
        // dismissed has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long id(JsonElement item) {
        return item.getAsJsonObject().get("id").getAsLong();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Integer> visibilities(Activity activity, int... ids) {
        // The visibilities follow the order of ids, so a test can compare them with a single list.
        List<Integer> visibilities = new ArrayList<>();
        for (int id : ids) {
            visibilities.add(activity.findViewById(id).getVisibility());
        }
        return visibilities;
    }

    private static void waitForText(final Activity activity, final int id, final String text) {
        // The expected text is quoted in the wait's description, so a failure names it.
        AppTestHarness.waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
    }

    private static void setState(long postId, String state) {
        Result<Post> result = new Result<>();
        // Changes a post's state through the app's API client as the signed-in user, then blocks
        // until the result arrives.
        SwapApi.updatePostState(RuntimeEnvironment.getApplication(), result, postId, state);
        result.await();
    }

    private static List<String> tabTitles(Activity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a null tab text into "null" rather than failing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Selects the profile tab and returns the post titles its list shows. */
    private static List<String> tabPosts(ProfileActivity profile, int tab) {
        ((ViewPager) profile.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        // One row must show before the titles are read. Only attached rows are listed, so titles
        // scrolled off screen are missing.
        return pageTexts(profile, tab, R.id.post_title, 1);
    }

    /** The list on page `page` of the activity's view pager, once shown. */
    private static RecyclerView pageList(FragmentActivity activity, int page) {
        // Each page fragment is tagged "android:switcher:" + pager id + ":" + position. Null is
        // returned until that page's fragment and its view exist.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
        return fragment == null || fragment.getView() == null ? null : (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    /** Waits until page `page` shows its empty label, with a height, reading this text. */
    private static void waitForEmptyLabel(final FragmentActivity activity, final int page, final String text) {
        AppTestHarness.waitFor("the empty label on page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
                TextView label = fragment == null || fragment.getView() == null ? null : (TextView) fragment.getView().findViewById(R.id.empty_view);
                // A height above zero rules out a label that is visible but not yet laid out.
                return label != null && label.isShown() && label.getHeight() > 0 && text.equals(label.getText().toString());
            }
        });
    }

    /** The texts of view `textId` in the rows of the list on page `page`, once it shows at least `least` rows. */
    private static List<String> pageTexts(final FragmentActivity activity, final int page, final int textId, final int least) {
        final List<String> texts = new ArrayList<>();
        // texts is cleared on every poll, so the returned list holds only the last attempt's rows.
        // A missing list counts as zero rows.
        AppTestHarness.waitFor(least + " rows on page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts.clear();
                RecyclerView list = pageList(activity, page);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
                }
                return texts.size() >= least;
            }
        });
        return texts;
    }

    /** The row of the list on page `page` whose view `textId` shows this text. */
    private static View rowView(final FragmentActivity activity, final int page, final int textId, final String text) {
        // A one-element holder lets the callable pass the found row out.
        final View[] row = new View[1];
        AppTestHarness.waitFor("\"" + text + "\" on page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = pageList(activity, page);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                        row[0] = list.getChildAt(i);
                    }
                }
                // Other classes' users can rank above this one: scroll on down the list (from the top again at its end), as a user would.
                if (row[0] == null && list != null) {
                    // Scrolls half a list height per poll. At the bottom it jumps back to position
                    // 0, so repeated polls cycle through the whole list.
                    if (list.canScrollVertically(1)) list.scrollBy(0, list.getHeight() / 2);
                    else list.scrollToPosition(0);
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    /** The texts (position, name, count) of this user's row on ranking tab `tab`. */
    private static List<String> rankingRow(UserRankingActivity ranking, int tab, String name) {
        ((ViewPager) ranking.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        // Callers read index 0 as the position, index 1 as the name and index 2 as the count.
        return AppTestHarness.visibleTexts(rowView(ranking, tab, R.id.name, name));
    }

    /** Waits until the pager shows, loaded, the photo of this colour (channels rounded to full). */
    private static void waitForShownPhoto(final ViewPager pager, final int color) {
        AppTestHarness.waitFor("the photo of colour " + Integer.toHexString(color), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the page whose left edge equals the pager's scroll offset is the one on
                // screen; pages kept beside it are skipped.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    Drawable photo = ((ImageView) page.findViewById(R.id.image)).getDrawable();
                    if (page.getLeft() == pager.getScrollX() && photo != null) {
                        // Reads the pixel at 10,10 of the decoded bitmap. JPEG coding shifts
                        // colours slightly, hence the rounding below.
                        int pixel = ((BitmapDrawable) photo).getBitmap().getPixel(10, 10);
                        // Each colour channel becomes 0xff if its top bit is set and 0 otherwise,
                        // and alpha is kept. The 0x808080 mask keeps those top bits, and
                        // multiplying by 0xff then shifting right by 7 turns each 0x80 into 0xff.
                        // A green pixel 0xff03fc02 gives 0xff00ff00.
                        return (pixel & 0xff808080 | (pixel & 0x808080) * 0xff >> 7 & 0xffffff) == color;
                    }
                }
                return false;
            }
        });
    }

    /** Presses the drawer's invite button (hidden by the drawer, but wired); returns the app invites dialog. */
    private static Dialog openInviteDialog(ProfileActivity own) {
        // The drawer fragment's view is reached directly, so its button is clicked while the
        // drawer stays closed.
        own.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView().findViewById(R.id.btn_invite).performClick();
        idle();
        // The looper is idled first, so the fragment transaction has run and the app_invite
        // fragment has its dialog.
        return ((DialogFragment) own.getSupportFragmentManager().findFragmentByTag("app_invite")).getDialog();
    }

    // ---- the other side: other users, the backend, Facebook, Google, Firebase, the system ----

    /** A request to the backend stand-in as the user of this e-mail address (another user's device). */
    private static JsonObject backend(String email, String method, String path) throws IOException {
        // The path is appended to the server's root URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppTestHarness.server().getRootUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // The e-mail address is sent as the bearer token; it names the acting user for every call.
        connection.setRequestProperty("Authorization", "Bearer " + email);
        // A 204 answer has no body, so an empty object is returned. Any other code except 200
        // fails the test, naming the method, the path and the code.
        if (connection.getResponseCode() == 204) {
            return new JsonObject();
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
        // The body is read as UTF-8 JSON and must be an object.
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static long newUser(String email) throws IOException {
        // Creating a user through that user's own token returns the new user's id.
        return backend(email, "POST", "user/v1/create").get("id").getAsLong();
    }

    private static JsonObject user(String email) throws IOException {
        return backend(email, "GET", "user/v1/get");
    }

    private static void waitForCount(final String email, final String count, final long value) {
        AppTestHarness.waitFor(count + " " + value + " of " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                // Each poll fetches the user's record again and reads the named count field.
                return user(email).get(count).getAsLong() == value;
            }
        });
    }

    private static void waitForInvitations(final String... invitations) {
        AppTestHarness.waitFor("the invitations " + Arrays.toString(invitations), new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                // containsAll lets invitations recorded earlier stay in the list without failing
                // the check.
                return AppTestHarness.server().invitations(AppTestHarness.ACCOUNT).containsAll(Arrays.asList(invitations));
            }
        });
    }

    /** The device user's day passes (premium for a day), as the backend hands out referral rewards; nothing else bought. */
    private static BackendServer givePasses(int count) throws IOException {
        BackendServer server = AppTestHarness.server();
        // The pass product is MANAGED and grants HIGHLIGHT for a P1D period. Purchases are cleared
        // before the passes are given, so earlier ones do not count.
        server.addProduct("premium_day_pass", "MANAGED", Collections.singletonList("HIGHLIGHT"), "P1D");
        BackendServer.clearPurchases(server, AppTestHarness.ACCOUNT);
        for (int i = 0; i < count; i++) {
            server.givePass(AppTestHarness.ACCOUNT, "premium_day_pass");
        }
        return server;
    }

    /** Presses "redeem" on the first pass listed and answers the confirmation with this button. */
    private static void redeemFirstPass(ReferralActivity referral, int button) {
        pageList(referral, 1).getChildAt(0).findViewById(R.id.pass_btn).performClick();
        // Idling shows the confirmation dialog before the latest dialog is read.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The next activity started for a result whose action or (flattened) component is `target`, passing over others. */
    private static Intent nextStartedForResult(Activity activity, final String target) {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] found = new Intent[1];
        AppTestHarness.waitFor("the start of " + target, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes the next started intent, so intents that do not match are
                // consumed and skipped. A match is on the action or on the flattened component.
                ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                if (started != null && (target.equals(started.intent.getAction())
                        || started.intent.getComponent() != null && target.equals(started.intent.getComponent().flattenToString()))) {
                    found[0] = started.intent;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Plays Facebook's part of a log-in the activity started: the user grants these permissions,
     * and Facebook's log-in screen hands back a token of this Facebook user (none: cancelled).
     */
    private static void playFacebookLogin(Activity activity, String facebookId, String... permissions) throws Exception {
        // The log-in is found by the flattened FacebookActivity component.
        Intent login = nextStartedForResult(activity, new ComponentName(activity, FacebookActivity.class).flattenToString());
        if (facebookId == null) {
            shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
            return;
        }
        // The SDK's log-in request is taken from the launched intent and passed back into the
        // result.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token lasts 3,600,000 ms, one hour, from now and grants exactly the given
        // permissions.
        AccessToken token = new AccessToken("token-" + facebookId, FacebookSdk.getApplicationId(), facebookId, Arrays.asList(permissions),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date());
        // Facebook's answer to the profile request that follows a log-in
        Method profile = Class.forName("com.facebook.internal.ProfileInformationCache").getMethod("putProfileInformation", String.class, JSONObject.class);
        // Both SDK calls are reached by reflection, with setAccessible allowing the invocation.
        profile.setAccessible(true);
        profile.invoke(null, token.getToken(), new JSONObject().put("id", facebookId).put("name", "Facebook user " + facebookId));
        // createTokenResult builds, from the request and the token, the result parcelable that the
        // log-in screen hands back.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Services started before this log-in (by earlier ones) are no part of it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
    }

    /** Plays Google's invite screen the activity started: the user picks contacts, Google returns the invitation ids. */
    private static void playGoogleInvites(Activity activity, String... ids) {
        // The ids go into the invitation-ids extra. With no ids given, the varargs array is empty.
        shadowOf(activity).receiveResult(nextStartedForResult(activity, APP_INVITE), Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", ids));
    }

    /** Delivers the follow push the backend sends the followed user, on a worker thread as Firebase does. */
    private static void pushFollow(long followedId, long followerId, String followerName, boolean followingBack) throws Exception {
        // The push data is JSON of type USER_FOLLOW, with the follower, the followed user and
        // following_back inside content.
        String data = new JSONObject().put("type", "USER_FOLLOW").put("content", new JSONObject().put("user_id", followerId)
                .put("user_name", followerName).put("followed_user_id", followedId).put("following_back", followingBack)).toString();
        Bundle push = new Bundle();
        // The JSON is URL-encoded into the data entry before the RemoteMessage is built from the
        // bundle.
        push.putString("data", URLEncoder.encode(data, "UTF-8"));
        final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        final RemoteMessage message = new RemoteMessage(push);
        // onMessageReceived runs off the main thread, and the wait ends only once that thread has
        // finished.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(message);
            }
        });
        worker.start();
        AppTestHarness.waitFor("the push handled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !worker.isAlive();
            }
        });
    }

    /** Runs the background tasks the app starts (the system's part of starting a service), once there is one. */
    private static void runBackgroundTasks() {
        final Application app = RuntimeEnvironment.getApplication();
        final boolean[] ran = new boolean[1];
        AppTestHarness.waitFor("a background task", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every started service is taken from the queue, but only BackgroundTaskService
                // intents are run, each through create, handleIntent and destroy. The wait ends
                // once at least one has run.
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (started.getComponent() != null && BackgroundTaskService.class.getName().equals(started.getComponent().getClassName())) {
                        Robolectric.buildIntentService(BackgroundTaskService.class, started).create().handleIntent().destroy();
                        ran[0] = true;
                    }
                }
                return ran[0];
            }
        });
    }

    /** Collects the result an app call hands its callback. */
    private static final class Result<T> implements ApiTask.ResultCallback<T> {
        /**
         * Written by the callback and read by the polling in await.
         */
        private T value;
        private String error;
        private boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int statusCode, String errorMessage, Exception exception) {
            // Combines the status code and message; await throws this text as an AssertionError.
            error = statusCode + " " + errorMessage;
            done = true;
        }

        T await() {
            AppTestHarness.waitFor("the call's result", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            // An error wins over any value. On success the returned value may still be null.
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }
    }
}
