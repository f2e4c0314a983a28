/*
 * Robolectric tests drive the alerts screen, the location rows of CreatePostActivity and the
 * background location upload. They check each result both in the backend account, read with the
 * app's own client, and in the device database, comparing places as strings of the form "TYPE
 * CONTEXT lat,lng". The RxJava computation scheduler is swapped for the immediate one before each
 * test and restored after it. Location tests need a fixed order: nextStart finds the
 * LocationService start, runService runs it up to its provider request, and only then can moveTo
 * deliver a reading and run its handler on the test thread.
 */
package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import la.swapit.api.Place;
import la.swapit.api.SearchAlert;
import la.swapit.api.UserAccount;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.model.Location2;
import la.swapit.services.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import shadows.ShadowFusedLocationApi;

/**
 * Every test here starts from a signed-in account or a fresh device set up by AppTestHarness. The
 * tests share the process-wide device stores, so a test that needs an empty list clears it first.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertJobsTest {

    /** The app's database work (Rx on the computation scheduler) runs where it is subscribed, in step with the screen. */
    @Before
    public void runDatabaseWorkInStep() {
        // The hook is consulted whenever RxJava hands out its computation scheduler, so it affects
        // all code that uses that scheduler while this test runs.
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                // The default scheduler passed in is ignored. Work subscribed on the immediate
                // scheduler runs inline on the subscribing thread, so the assertions after a click
                // see finished database writes instead of racing a background thread.
                return Schedulers.immediate();
            }
        });
    }

    @After
    public void resetSchedulers() {
        // Removes the computation-scheduler hook so later test classes in the same process get
        // RxJava's normal threading back.
        RxJavaHooks.reset();
    }

    /**
     * The drawer's "alerts" screen adds a search term, lists it and deletes it again; the
     * stand-in holds the same; a blank term can't be sent.
     */
    @Test
    public void addListAndDeleteKeywordAlert() throws Exception {
        // The alerts screen and the backend calls in serverAlerts both need a signed-in account.
        AppTestHarness.signIn();
        // The device's alert store is one for the process (the whole suite): start from none, not other classes' synced alerts.
        new UserAccountDBAdapter(RuntimeEnvironment.getApplication()).replaceAlerts(new ArrayList<SearchAlert>()).subscribe();
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and bound before the lookups below.
        final SwapitAlertsActivity activity = Robolectric.buildActivity(SwapitAlertsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SwapitAlertsActivity.class)).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        EditText input = (EditText) activity.findViewById(R.id.input_alert);
        // With an empty input the add button starts disabled.
        assertFalse(activity.findViewById(R.id.btn_add).isEnabled());
        // Typing a term and then clearing it checks that the button follows every text change, not
        // only its initial state.
        input.setText("vintage bicycle");
        input.setText("");
        assertFalse("a blank term can't be sent", activity.findViewById(R.id.btn_add).isEnabled());
        input.setText("vintage bicycle");
        // The click sends the term, and the waitFor below polls until the list shows it.
        activity.findViewById(R.id.btn_add).performClick();
        AppTestHarness.waitFor("the new alert in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestHarness.visibleTexts(list).contains("vintage bicycle");
            }
        });
        // serverAlerts is read only after the row appears, so the send has completed; the failure
        // message prints the backend's current terms.
        assertTrue(serverAlerts().toString(), serverAlerts().contains("vintage bicycle"));
        // After a successful add the input is emptied for the next term.
        assertEquals("", input.getText().toString());

        // Child 0 is the only row, because the device alert store was emptied at the start of the
        // test.
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AppTestHarness.waitFor("the alert gone from the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 0;
            }
        });
        assertFalse(serverAlerts().toString(), serverAlerts().contains("vintage bicycle"));
        // With the last alert deleted, the screen shows its empty view instead of a blank list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * While posting, the user adds the work place through the place picker; the editor
     * previews it on a map, and Done saves it on the stand-in and on the device.
     */
    @Test
    public void addSavedWorkPlaceWhilePosting() throws Exception {
        AppTestHarness.signIn();
        final CreatePostActivity activity = Robolectric.buildActivity(CreatePostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class)).setup().get();
        // The rows are used by index: 0 is home, 1 is work, 2 is the meet-up place and 3 is the
        // post's current place.
        final ViewGroup rows = (ViewGroup) activity.findViewById(R.id.location_container);

        // The work row's icon opens the "edit_user_location" editor, which pickPlace then looks
        // up.
        rows.getChildAt(1).findViewById(R.id.icon_btn).performClick();
        DialogFragment editor = pickPlace(activity, 1.3001, 103.8002, "Office Tower");
        // LatLng prints as "lat/lng: (lat,lng)", so the list's string form shows the single
        // preview marker at the picked point.
        assertEquals("[lat/lng: (1.3001,103.8002)]", markers(editor.getView()).toString());
        editor.getView().findViewById(R.id.btn_positive).performClick();

        // The place must reach both the backend and the device database; the two waits are
        // separate so a timeout names the store that is behind.
        AppTestHarness.waitFor("the work place on the stand-in", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverPlaces().contains("USER WORK 1.3001,103.8002");
            }
        });
        AppTestHarness.waitFor("the work place on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return devicePlaces().contains("USER WORK 1.3001,103.8002");
            }
        });
        // Drains the main looper so all work still pending from the first save finishes before the
        // row is clicked again.
        shadowOf(Looper.getMainLooper()).idle();

        // Editing it again: the notice first, then the editor previews the saved place.
        rows.getChildAt(1).findViewById(R.id.icon_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_change_notice");
        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment editor2 = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_user_location");
        assertEquals("[lat/lng: (1.3001,103.8002)]", markers(editor2.getView()).toString());
        // pickPlace finds the same open editor by its tag; its return value is not needed because
        // editor2 already refers to it.
        pickPlace(activity, 1.3105, 103.8201, "New Office");
        assertEquals("[lat/lng: (1.3105,103.8201)]", markers(editor2.getView()).toString());
        editor2.getView().findViewById(R.id.btn_positive).performClick();
        // The old coordinates must be gone from both stores, which shows that moving the place
        // replaces the saved one instead of adding a second.
        AppTestHarness.waitFor("the moved work place on the stand-in and the device", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverPlaces().contains("USER WORK 1.3105,103.8201") && !serverPlaces().contains("USER WORK 1.3001,103.8002")
                        && devicePlaces().contains("USER WORK 1.3105,103.8201") && !devicePlaces().contains("USER WORK 1.3001,103.8002");
            }
        });
    }

    /**
     * Location types: without a saved home the home row takes the device location; a
     * meet-up place is saved on the stand-in as a POST place, the current place of a post stays on
     * its row; all are chosen for the post once set. An editor closed without a place switches its
     * row off again.
     */
    @Test
    public void locationTypes_meetupSavedCurrentKeptOnRow() throws Exception {
        AppTestHarness.signIn();
        // The device's saved places are emptied so that the home row has no saved home and must
        // show the current-location label.
        new UserAccountDBAdapter(RuntimeEnvironment.getApplication()).replaceLocations(new ArrayList<Location2>()).subscribe();
        final CreatePostActivity activity = Robolectric.buildActivity(CreatePostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class)).setup().get();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.location_container);
        assertTrue(AppTestHarness.visibleTexts(rows.getChildAt(0)).contains(activity.getString(R.string.label_current_location)));
        SwitchCompat meetup = (SwitchCompat) rows.getChildAt(2).findViewById(R.id.switch_btn);
        meetup.setChecked(true);
        // Switching on the meet-up row opens its editor as a dialog fragment; the looper is
        // drained so the fragment exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_user_location"))
                .getView().findViewById(R.id.btn_negative).performClick();
        // Cancelling the editor without a place switches the row off again.
        assertFalse(meetup.isChecked());

        meetup.setChecked(true);
        // The second attempt switches the row on, picks a place and confirms it with Done.
        pickPlace(activity, 1.2801, 103.8501, "Market").getView().findViewById(R.id.btn_positive).performClick();
        AppTestHarness.waitFor("the meet-up place on the stand-in", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverPlaces().contains("POST MEETUP 1.2801,103.8501");
            }
        });
        ((SwitchCompat) rows.getChildAt(3).findViewById(R.id.switch_btn)).setChecked(true);
        // The current-place row gets its own editor; after Done, its subtitle shows the picked
        // place's name.
        pickPlace(activity, 1.2701, 103.8401, "Here").getView().findViewById(R.id.btn_positive).performClick();
        assertEquals("Here", ((TextView) rows.getChildAt(3).findViewById(R.id.subtitle)).getText().toString());
        // This is checked right away, without waiting: the current place is kept on its row, while
        // the meet-up place went to the backend as a POST place.
        assertFalse(serverPlaces().toString(), serverPlaces().contains("POST CURRENT 1.2701,103.8401"));

        // The list is filled inside the polled check and cleared on each poll, so it holds only
        // the last read when the wait ends.
        final List<String> chosen = new ArrayList<>();
        // The saved meet-up place comes back onto its row when the device's places reload
        AppTestHarness.waitFor("the three chosen places", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                chosen.clear();
                for (Location2 place : activity.getListController().getSelectedLocations()) {
                    chosen.add(place.getType() + " " + place.getContext() + " " + place.getLatitude() + "," + place.getLongitude());
                }
                // The wait ends once home, meet-up and current places are all selected; the
                // meet-up place returns only after the device's places reload.
                return chosen.size() == 3;
            }
        });
        // Order matters: home, then meet-up, then current. Doubles print in their shortest form,
        // so 103.8520 appears as 103.852.
        assertEquals("[USER HOME 1.2905,103.852, POST MEETUP 1.2801,103.8501, POST CURRENT 1.2701,103.8401]", chosen.toString());
    }

    /**
     * After the start's sign-in, with new-post notifications on (the default), the
     * location service asks the fused provider for updates; a fix it delivers is uploaded as the
     * user's current place.
     */
    @Test
    public void startStartsBackgroundLocationUpload() throws Exception {
        // Only the device is set up here: the splash screen performs the sign-in itself.
        AppTestHarness.setUpDevice();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash screen's sign-in ends by starting MainActivity; this waits for that
        // hand-over.
        AppTestHarness.nextActivity(splash, MainActivity.class);
        // nextStart skips other services' starts until it reaches LocationService, and runService
        // asserts that the intent is the START action.
        runService(nextStart(LocationService.class));

        // A reading delivered after the request reaches the backend as the user's CURRENT place.
        moveTo(1.3521, 103.8198);
        assertTrue(serverPlaces().toString(), serverPlaces().contains("USER CURRENT 1.3521,103.8198"));
    }

    /**
     * The rules: after boot the receiver restarts the updates; a move under 30 m from
     * the last uploaded place sends nothing, 30 m or more is uploaded; with new-post notifications
     * off a fix is not uploaded and the updates are stopped.
     */
    @Test
    public void locationUpload_bootRestartsAndOnlyMovesOf30mAreSent() throws Exception {
        AppTestHarness.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast is delivered through the main looper, so draining it runs the
        // receiver, which starts LocationService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runService(nextStart(LocationService.class));

        moveTo(1.2900, 103.8500);
        // 1.2900 is concatenated as a double, so the expected string reads 1.29.
        assertTrue(serverPlaces().toString(), serverPlaces().contains("USER CURRENT 1.29,103.85"));
        // One degree of latitude is about 111,320 m, so adding 20 / 111320.0 degrees moves about
        // 20 m north, under the 30 m threshold. The stored place is therefore still the first one.
        moveTo(1.2900 + 20 / 111320.0, 103.8500);
        assertTrue(serverPlaces().toString(), serverPlaces().contains("USER CURRENT 1.29,103.85"));
        // 40 / 111320.0 degrees is about 40 m, enough to upload. The expected string is built from
        // the same double expression so that its printed digits match.
        moveTo(1.2900 + 40 / 111320.0, 103.8500);
        assertTrue(serverPlaces().toString(), serverPlaces().contains("USER CURRENT " + (1.2900 + 40 / 111320.0) + ",103.85"));

        // commit() writes synchronously, so the next reading's handler already sees new-post
        // notifications turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(App.showNotificationsKey, false).commit();
        // 1.35 is several kilometres from the last upload, so only the preference can hold this
        // reading back.
        moveTo(1.3500, 103.8500);
        assertFalse(serverPlaces().toString(), serverPlaces().contains("USER CURRENT 1.35,103.85"));
        // With notifications off, the handler starts the service again with the STOP action.
        assertEquals("la.swapit.utils.action.STOP_LOCATION_UPDATES", nextStart(LocationService.class).getAction());
    }

    /** The next start of this service (other services the libraries start are passed over). */
    private static Intent nextStart(Class<?> service) {
        // Each call drains the shadow's queue of started services, so the starts it skips are gone
        // for later calls as well.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !new ComponentName(RuntimeEnvironment.getApplication(), service).equals(started.getComponent()));
        return started;
    }

    /** Runs a started LocationService command up to its request to the fused provider. */
    private static void runService(Intent intent) {
        // Only a START command is expected here; any other action fails the test before the
        // service is built.
        assertEquals("la.swapit.utils.action.START_LOCATION_UPDATES", intent.getAction());
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        // Drains the main looper so the service's request to the fused provider is registered
        // before moveTo delivers a reading.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fused provider delivers a fix; the update handler it starts runs. */
    private static void moveTo(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The delivery must reach at least one receiver; a count of zero means no update request
        // was registered.
        assertTrue(ShadowFusedLocationApi.deliverLocation(location) > 0);
        // Delivering the reading starts the UpdateHandler service with the location in its intent.
        Intent delivered = nextStart(LocationService.UpdateHandler.class);
        // What the IntentService's worker thread does with the intent, here on the test thread.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(LocationService.UpdateHandler.class, delivered).create().get(),
                "onHandleIntent", ClassParameter.from(Intent.class, delivered));
    }

    /** Opens the editor's place picker and hands back its result as the picker would. */
    private static DialogFragment pickPlace(CreatePostActivity activity, double latitude, double longitude, String name) {
        // The editor is a dialog fragment added through the main looper, so the looper is drained
        // before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment editor = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_user_location");
        View pick = editor.getView().findViewById(R.id.pick_location_btn);
        (pick.getVisibility() == View.VISIBLE ? pick : editor.getView().findViewById(R.id.map_view_btn)).performClick();
        // The picker must have been started for a result; its intent is reused below so that the
        // result matches that request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        // The result is built from the picker's extra keys, as the picker would return it, and is
        // delivered to the activity's result handler.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_PLACE_NAME, name)
                .putExtra(PlacePicker.EXTRA_PLACE_LATITUDE, latitude)
                .putExtra(PlacePicker.EXTRA_PLACE_LONGITUDE, longitude));
        // Drains the looper so the editor applies the picked place and redraws its preview before
        // the caller reads the markers.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The markers the map preview under this view shows. */
    private static List<LatLng> markers(View view) {
        // The positions are filled only when the map-ready callback runs, which happens while the
        // looper is drained; before that the list is empty.
        final List<LatLng> positions = new ArrayList<>();
        MapView map = findMapView(view);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                for (Marker marker : googleMap.getMarkers()) {
                    positions.add(marker.getPosition());
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return positions;
    }

    /**
     * Depth-first search that returns the first MapView in child order, or null when there is
     * none; for a view that is not a ViewGroup the loop body never runs.
     */
    private static MapView findMapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = findMapView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the account through the app's own endpoint client and formats each place as "TYPE
     * CONTEXT lat,lng"; an account with no places gives an empty list.
     */
    private static List<String> serverPlaces() throws Exception {
        UserAccount account = UserEndpoints.getClient(RuntimeEnvironment.getApplication()).getAccount().execute();
        List<String> places = new ArrayList<>();
        if (account.getLocations() != null) {
            for (Place place : account.getLocations()) {
                places.add(place.getType() + " " + place.getContext() + " " + place.getLatitude() + "," + place.getLongitude());
            }
        }
        return places;
    }

    /**
     * Takes the first emission of the device database query, blocking until it arrives, and
     * formats it like serverPlaces so the two can be compared.
     */
    private static List<String> devicePlaces() {
        List<String> places = new ArrayList<>();
        for (Location2 place : new UserAccountDBAdapter(RuntimeEnvironment.getApplication()).getLocations().toBlocking().first()) {
            places.add(place.getType() + " " + place.getContext() + " " + place.getLatitude() + "," + place.getLongitude());
        }
        return places;
    }

    /**
     * Returns the account's search terms in backend order, or an empty list when the account has
     * no alerts.
     */
    private static List<String> serverAlerts() throws Exception {
        UserAccount account = UserEndpoints.getClient(RuntimeEnvironment.getApplication()).getAccount().execute();
        List<String> terms = new ArrayList<>();
        if (account.getAlerts() != null) {
            for (SearchAlert alert : account.getAlerts()) {
                terms.add(alert.getSearchTerm());
            }
        }
        return terms;
    }
}
