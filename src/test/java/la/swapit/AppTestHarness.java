package la.swapit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import la.swapit.api.User;
import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The shared set-up of the tests: the backend stand-in (started once per JVM, on a free port of
 * the loopback address), the app pointed at it, a device with a Google account and a location,
 * and helpers that wait for the app's asynchronous work on the main looper.
 */
public final class AppTestHarness {

    /** The device's Google account; the backend stand-in knows the user by this e-mail. */
    public static final String ACCOUNT = "tester@example.com";
    /** The device location set by setUpDevice. */
    public static final double LATITUDE = 1.2905, LONGITUDE = 103.8520;

    private static BackendServer server;

    private AppTestHarness() {
    }

    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            server = BackendServer.start(0);
        }
        return server;
    }

    /**
     * Points every address setting of the app at the stand-in, adds the Google account to the
     * device (and as the app's chosen account), grants the location permission and sets the
     * device location. The beta sign-up is passed; nobody is signed in yet.
     */
    public static BackendServer setUpDevice() throws IOException {
        return setUpDevice(ACCOUNT);
    }

    /** setUpDevice with this Google account. */
    public static BackendServer setUpDevice(String account) throws IOException {
        BackendServer backend = server();
        Application app = RuntimeEnvironment.getApplication();
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        String host = "http://" + loopback + ":" + backend.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_backend_root_url", backend.getRootUrl())
                .putString("key_app_update_host", host)
                .putString("key_url_shortener_host", host)
                .putString("key_geoip_host", host)
                .putString("key_mailing_list_host", host)
                .putString("key_ping_address", loopback)
                .putString("key_google_account_name", account)
                // a user who already passed the beta sign-up (SubscribeActivity): the start opens MainActivity
                .putBoolean("key_beta_subscription_confirmed", true)
                .commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        resetClients();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(LATITUDE, LONGITUDE);
        return backend;
    }

    /** setUpDevice, then the sign-in the start screen does (UserEndpoints.signIn). */
    public static User signIn() throws IOException {
        setUpDevice();
        return signIn(ACCOUNT);
    }

    /**
     * The device's chosen Google account becomes this one (added to the device if new, with fresh
     * API clients, as after a new start), signed in as the start screen does.
     */
    public static User signIn(String account) throws IOException {
        server();
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_google_account_name", account).commit();
        resetClients();
        final Object[] result = new Object[1];
        UserEndpoints.signIn(context, new ApiTask.ResultCallback<User>() {
            @Override
            public void onSuccess(User user) {
                result[0] = user;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                result[0] = new AssertionError("Sign-in failed: " + statusCode + " " + errorMessage, exception);
            }
        }, AppUtils.getUniqueId(context), CurrencyLocale.getLanguageOrDefault("en"));
        return (User) await("sign-in of " + account, result);
    }

    /** The app keeps its API clients (and their account) for the process: a new account needs new ones. */
    private static void resetClients() {
        try {
            // AsyncTasks run one at a time: once this one has run, the work queued before it is done,
            // so none of it builds a client of the last account after the reset
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute().get(20, TimeUnit.SECONDS);
            for (Field client : new Field[]{SwapApi.class.getDeclaredField("service"), UserEndpoints.class.getDeclaredField("client")}) {
                client.setAccessible(true);
                client.set(null, null);
            }
            // Made at once: work still running from an earlier test then finds them and makes none
            // for its own (earlier) account.
            UserEndpoints.getClient(RuntimeEnvironment.getApplication());
            SwapApi.getService(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last known location the device reports (read by the fused location stand-in). */
    public static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Creates a post of the signed-in user at this place, through SwapApi.createPost. */
    public static Post createPost(String title, double price, double latitude, double longitude) {
        List<Location2> locations = Collections.singletonList(new Location2().setType(App.OwnerType.POST.name())
                .setContext(App.LocationType.CURRENT.name()).setLatitude(latitude).setLongitude(longitude));
        final Object[] result = new Object[1];
        SwapApi.createPost(RuntimeEnvironment.getApplication(), new ApiTask.ResultCallback<Post>() {
            @Override
            public void onSuccess(Post post) {
                result[0] = post;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                result[0] = new AssertionError("Create post failed: " + statusCode + " " + errorMessage, exception);
            }
        }, title, price, "EUR", "Description of " + title, App.ItemCondition.USED, App.ItemCategory.OTHER,
                new ArrayList<String>(), "en", new ArrayList<>(locations));
        return (Post) await("post creation", result);
    }

    /** Waits for the activity that this one starts, and runs it up to resumed and visible. */
    public static <T extends Activity> T nextActivity(final Activity from, Class<T> activityClass) {
        final Intent[] started = new Intent[1];
        waitFor("the start of " + activityClass.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        if (!activityClass.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("Started " + started[0].getComponent().getClassName() + " instead of " + activityClass.getName());
        }
        return Robolectric.buildActivity(activityClass, started[0]).setup().get();
    }

    /** Waits for the app to start a service with this action (skipping the ones started before it). */
    public static Intent startedService(final String action) {
        final Intent[] started = new Intent[1];
        waitFor("the start of " + action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (action.equals(intent.getAction())) {
                        started[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return started[0];
    }

    /** Waits for the app to start the service of this action, and runs it as the system would. */
    public static void runService(Class<? extends Service> service, String action) {
        Robolectric.buildService(service, startedService(action)).create().startCommand(0, 1);
    }

    /** A column of the stored chat message with this text in the post's thread with the user, or -1. */
    public static long messageColumn(long postId, long userId, String text, String column) {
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

    /** Go Premium, once the premium screen shows its products: the product selection dialog. */
    public static Dialog premiumSelection(final PremiumSubscriptionActivity premium) {
        waitFor("the products", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return premium.findViewById(R.id.btn_premium).getVisibility() == View.VISIBLE;
            }
        });
        premium.findViewById(R.id.btn_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) premium.getSupportFragmentManager().findFragmentByTag("dialog_premium_selection")).getDialog();
    }

    /** The statics of these classes start over, as in a new process of the app. */
    public static void resetStatics(Class<?>... types) throws IllegalAccessException {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /** Runs the main looper (and lets background tasks run) until the condition holds, up to 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object await(String what, final Object[] result) {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return result[0];
    }

    /** The posts the list on screen shows, as "title · price · distance". */
    public static List<String> shownPosts(Activity activity) {
        List<String> posts = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.posts_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item.findViewById(R.id.post_title) != null) {
                posts.add(((TextView) item.findViewById(R.id.post_title)).getText() + " · "
                        + ((TextView) item.findViewById(R.id.post_price)).getText() + " · "
                        + ((TextView) item.findViewById(R.id.post_distance)).getText());
            }
        }
        return posts;
    }

    /** The texts of the shown TextViews under this view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
