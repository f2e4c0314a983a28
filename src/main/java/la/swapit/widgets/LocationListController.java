/*
 * Builds one switch row per offered location inside the given container and tracks which locations
 * the user has switched on. Each row is keyed by a request code counted up from requestCodeBase,
 * and the locations map, the rows map and the selectedLocations array (indexed by code minus
 * requestCodeBase) all share that key. The rows are refreshed from the local repository stream,
 * and the two nested dialogs report edits back through the hosting activity's LocationListHost
 * into setLocation, which stores the location in the row or sends it to the server first.
 * saveState and restoreState carry the list and the switch states across recreation, and the
 * constructor must get the same saved bundle so the rows exist before restoreState sets their
 * switches. The ids of the selected locations are written to default shared preferences, so the
 * next initial load can switch those rows on again.
 */
package la.swapit.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import la.swapit.App;
import la.swapit.LocationMapFragment;
import la.swapit.R;
import la.swapit.model.Location2;
import la.swapit.chat.UserAccountDBAdapter;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.endpoint.payload.ItemListPayload;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.LocationUtils;

public class LocationListController {

    /**
     * Prefixing with the class's simple name keeps these keys apart from other entries the host
     * puts into the same bundle.
     */
    private static final String LOCATIONS_KEY = LocationListController.class.getSimpleName() + ".BUNDLE_KEY_LOCATIONS";
    private static final String SELECTED_CODES_KEY = LocationListController.class.getSimpleName() + ".BUNDLE_KEY_SELECTED_REQUEST_CODES";
    private static final String CAN_SET_CURRENT_LOCATION_KEY = LocationListController.class.getSimpleName() + ".BUNDLE_KEY_CAN_CURRENT_LOCATION_BE_SET";

    private final int requestCodeBase;
    private final boolean editable;
    private final UserAccountDBAdapter repository;
    private final Context context;
    private final ViewGroup container;
    /**
     * One slot per row, null while that row's switch is off. Its length comes from
     * offeredLocations even when the rows are rebuilt from the saved bundle, so each row's
     * position must stay below the offered count.
     */
    private final Location2[] selectedLocations;
    /**
     * The activity itself, used to end the repository subscription when the activity is destroyed.
     */
    private final com.trello.rxlifecycle.LifecycleProvider<com.trello.rxlifecycle.android.ActivityEvent> lifecycleProvider;

    /**
     * Insertion order follows the rows as they were added, so iterating these maps walks the list
     * top to bottom.
     */
    private LinkedHashMap<Integer, Location2> locations = new LinkedHashMap<>();
    private LinkedHashMap<Integer, View> rows = new LinkedHashMap<>();

    /**
     * Cleared as soon as a user home location is put into a row, and carried across recreation
     * through the bundle.
     */
    private boolean canSetCurrentLocation = true;
    private SharedPreferences preferences;
    /**
     * Starts true, so setCurrentLocation does nothing until a repository emission has matched no
     * row at all.
     */
    private boolean hasMatchedLocation = true;

    /**
     * The dialogs reach the controller only through an activity implementing this, so their
     * results are dropped when the activity doesn't implement it.
     */
    public interface LocationListHost {
        LocationListController getListController();
    }

    /**
     * A null list is treated as empty, giving no rows. Codes run from requestCodeBase upward in
     * list order: with base 100 and three locations, the rows get codes 100, 101 and 102 and
     * positions 0, 1 and 2. Every switch starts off, and the constructor ends by subscribing to
     * the repository for the initial load.
     */
    public LocationListController(final com.trello.rxlifecycle.components.support.RxAppCompatActivity context, ViewGroup container, List<Location2> offeredLocations, int requestCodeBase, boolean editable, Bundle savedInstanceState) {
        if (offeredLocations == null) {
            offeredLocations = new ArrayList<>();
        }
        this.lifecycleProvider = context;
        this.repository = new UserAccountDBAdapter(context);
        this.context = context;
        this.container = container;
        this.selectedLocations = new Location2[offeredLocations.size()];
        this.requestCodeBase = requestCodeBase;
        this.editable = editable;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        List<Location2> loclist = offeredLocations;
        // A saved list replaces the offered one, so rows come back with the coordinates and ids
        // they had when the state was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LOCATIONS_KEY)) {
                loclist = AppUtils.deserialize(savedInstanceState.getSerializable(LOCATIONS_KEY), ItemListPayload.class).list;
            }
            canSetCurrentLocation = savedInstanceState.getBoolean(CAN_SET_CURRENT_LOCATION_KEY, canSetCurrentLocation);
        }

        int requestCodeCount = requestCodeBase;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Location2 loc : loclist) {
            final int requestCode = requestCodeCount;
            // Inflated without attaching so the row can be added explicitly below, in list order.
            View row = inflater.inflate(R.layout.list_item_location_switch, container, false);
            final int position = requestCode - requestCodeBase;
            final boolean hasCoords = LocationUtils.hasLocation(loc);
            timber.log.Timber.d("loc has coords: " + hasCoords);
            timber.log.Timber.d("lat:lon: " + loc.getLatitude() + " : " + loc.getLongitude());
            container.addView(row);
            // Both maps are filled before setSubtitle runs, because setSubtitle looks the row up
            // by its code.
            locations.put(requestCodeCount, loc);
            rows.put(requestCodeCount, row);

            final ImageView locationIcon = row.findViewById(R.id.icon);
            locationIcon.setImageResource(LocationUtils.getPinIcon(loc, true));
            final TextView locationTitle = row.findViewById(R.id.title);
            locationTitle.setActivated(false);
            locationTitle.setText(LocationUtils.getContextName(loc.getContext()));
            if (AppUtils.hasText(loc.getNeighborhood())) {
                setSubtitle(requestCode, loc.getNeighborhood());
            } else {
                setSubtitle(requestCode, null);
            }

            final SwitchCompat locationSwitchBtn = row.findViewById(R.id.switch_btn);
            // Set before the listener is attached, so this does not fire it.
            locationSwitchBtn.setChecked(false);
            locationSwitchBtn.setEnabled(editable);
            // The listener also fires for programmatic changes from setSwitchChecked. It reads the
            // row's location at the time of the change, so a location replaced later by
            // putLocation is the one that gets selected.
            locationSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    timber.log.Timber.d("locationSwitchBtn with code " + requestCode + " changed to checked state: " + isChecked);
                    locationIcon.setActivated(isChecked);
                    locationTitle.setActivated(isChecked);
                    Location2 loc = locations.get(requestCode);
                    if (!isChecked) {
                        selectedLocations[position] = null;
                    } else if (LocationUtils.hasLocation(loc)) {
                        selectedLocations[position] = loc;
                    } else {
                        if (LocationUtils.hasLocation(loc) && !LocationUtils.isPostCurrent(loc)) {
                            LocationChangeNoticeDialog.show(context.getSupportFragmentManager(), "location_change_notice", loc, requestCode);
                        } else {
                            EditLocationDialog.show(context.getSupportFragmentManager(), "edit_user_location", loc, requestCode);
                        }
                    }
                }
            });

            final ImageView editLocationBtn = row.findViewById(R.id.icon_btn);
            // Rows with coordinates show the edit icon and the others show a plus; non-editable
            // rows always get the plus at 0.7 alpha, disabled and with no click listener.
            editLocationBtn.setImageResource(hasCoords & editable ? R.drawable.ic_edit_dark : R.drawable.ic_plus_dark);
            editLocationBtn.setActivated(hasCoords & editable);
            editLocationBtn.setEnabled(editable);
            editLocationBtn.setAlpha(editable ? 1f : 0.7f);
            if (editable) {
                editLocationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Location2 loc = locations.get(requestCode);
                        // A location that already has coordinates and is not post-current goes
                        // through the notice dialog first; its continue button opens the same edit
                        // dialog.
                        if (LocationUtils.hasLocation(loc) && !LocationUtils.isPostCurrent(loc)) {
                            LocationChangeNoticeDialog.show(context.getSupportFragmentManager(), "location_change_notice", loc, requestCode);
                        } else {
                            EditLocationDialog.show(context.getSupportFragmentManager(), "edit_user_location", loc, requestCode);
                        }
                    }
                });
            }
            requestCodeCount++;
        }

        subscribeToLocations(true);
    }

    /**
     * Stores the rows' current locations and the codes of the filled slots. With base 100 and
     * slots [A, null, B], the saved codes are [100, 102]. The codes are read back only by
     * restoreState, not by the constructor.
     */
    public void saveState(Bundle bundle) {
        bundle.putSerializable(LOCATIONS_KEY, AppUtils.serialize(new ItemListPayload(new ArrayList<>(locations.values()))));
        bundle.putBoolean(CAN_SET_CURRENT_LOCATION_KEY, canSetCurrentLocation);
        ArrayList<Integer> selectedCodes = new ArrayList<>(selectedLocations.length);
        for (int i = 0; i < selectedLocations.length; i++) {
            if (selectedLocations[i] != null) {
                selectedCodes.add(requestCodeBase + i);
            }
        }
        bundle.putIntegerArrayList(SELECTED_CODES_KEY, selectedCodes);
    }

    /**
     * Sets every row's switch to whether its code was saved, and the switch listeners rebuild
     * selectedLocations from that. With no bundle or no saved codes, every switch is turned off. A
     * restored row that is switched on but has no coordinates opens the edit dialog through its
     * listener.
     */
    public void restoreState(Bundle savedInstanceState) {
        List<Integer> selectedCodes = new ArrayList<>();
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_CODES_KEY)) {
            selectedCodes = savedInstanceState.getIntegerArrayList(SELECTED_CODES_KEY);
        }
        for (int requestCode : locations.keySet()) {
            setSwitchChecked(requestCode, selectedCodes.contains(requestCode));
        }
    }

    /**
     * Called from the dialogs with the edited location, or with null after cancel or no change.
     * With null, the switch is turned off only when the row's location still has no coordinates,
     * so backing out of editing a placed location leaves its switch as it was.
     */
    public void setLocation(int requestCode, Location2 location) {
        if (location != null) {
            updateLocation(requestCode, location);
        } else {
            Location2 loc = locations.get(requestCode);
            if (!LocationUtils.hasLocation(loc)) {
                SwitchCompat locationSwitchBtn = rows.get(requestCode).findViewById(R.id.switch_btn);
                locationSwitchBtn.setChecked(false);
            }
        }
    }

    /**
     * False when there are no rows or every switch is off.
     */
    public boolean hasSelectedLocations() {
        boolean atLeastOneLocationSelected = false;
        for (Location2 location : selectedLocations) {
            if (location != null) {
                atLeastOneLocationSelected = true;
                break;
            }
        }
        return atLeastOneLocationSelected;
    }

    /**
     * Returns the filled slots in row order. It also overwrites the saved id list in preferences
     * with their non-null ids on each call; an empty selection writes an empty list, which makes
     * the next initial load fall back to switching on the user home row.
     */
    public List<Location2> getSelectedLocations() {
        List<Location2> selectedList = new ArrayList<>(selectedLocations.length);
        List<Long> selectedIdList = new ArrayList<>(selectedLocations.length);
        String logmsg = "getSelectedLocations with locations: ";
        for (Location2 location : selectedLocations) {
            if (location != null) {
                selectedList.add(location);
                if (location.getId() != null) {
                    selectedIdList.add(location.getId());
                }
                logmsg = logmsg + "\n" + location.getId() + ", " + location.getType() + ", " + location.getContext() + ", " + location.getLatitude() + ":" + location.getLongitude();
            }
        }
        AppUtils.putLongList(preferences, "key_selected_location_ids", selectedIdList);
        timber.log.Timber.d(logmsg);
        return selectedList;
    }

    /**
     * Runs only when the latest repository emission matched no row, no user home location has been
     * put yet and the list is editable. It stops at the first row whose location is user-owned
     * with the HOME context, whether or not that row took the coordinates.
     */
    public void setCurrentLocation(double latitude, double longitude) {
        if (!hasMatchedLocation && canSetCurrentLocation && editable) {
            for (Map.Entry<Integer, Location2> loc : locations.entrySet()) {
                if (App.OwnerType.USER.name().equals(loc.getValue().getType())
                        && App.LocationType.HOME.name().equals(loc.getValue().getContext())) {
                    if (loc.getValue().getId() == null) {
                        // only a home location that has no id yet takes the current coordinates
                        setCoordinates(loc.getKey(), latitude, longitude);
                        showEditState(loc.getKey());
                        // The switch listener now finds coordinates on the location and selects
                        // it.
                        setSwitchChecked(loc.getKey(), true);
                        setSubtitle(loc.getKey(), context.getResources().getString(R.string.label_current_location));
                    }
                    break;
                }
            }
        }
    }

    /**
     * A row matches a new location with the same id, or, when the row's location has no id, one
     * with the same type and context. The first match replaces the row's location and switches it
     * on; rows without a match are left as they are. Every new location needs a non-null id,
     * because its getId() is called for the comparison.
     */
    public void updateLocations(List<Location2> locations) {
        for (int requestCode : this.locations.keySet()) {
            Location2 oldLocation = this.locations.get(requestCode);
            for (Location2 newLocation : locations) {
                if (newLocation.getId().equals(oldLocation.getId())
                        || (oldLocation.getId() == null
                                && newLocation.getType().equals(oldLocation.getType())
                                && newLocation.getContext().equals(oldLocation.getContext()))) {
                    putLocation(requestCode, newLocation);
                    setSwitchChecked(requestCode, true);
                    break;
                }
            }
        }
    }

    /**
     * Unlike the initial load, a reload never switches rows on.
     */
    public void reloadLocations() {
        subscribeToLocations(false);
    }

    /**
     * The subscription ends when the activity is destroyed, and results arrive on the main thread
     * because they change views. For each row, the first repository location with the same id
     * replaces it; a row whose location has no id and is not post-current also matches by type and
     * context. On the initial load of an editable list, the rows switched on are the user home
     * when no ids were saved, otherwise the rows whose ids were saved.
     */
    private void subscribeToLocations(final boolean loadingInitial) {
        repository.getLocations()
                .compose(lifecycleProvider.bindUntilEvent(com.trello.rxlifecycle.android.ActivityEvent.DESTROY))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<List<Location2>>() {
                    @Override
                    public void call(List<Location2> locationList) {
                        List<Long> selectedIdList = AppUtils.getLongList(preferences, "key_selected_location_ids");
                        boolean matchedLocation = false;
                        for (Map.Entry<Integer, Location2> entry : locations.entrySet()) {
                            for (Location2 location : locationList) {
                                if (location.getId().equals(entry.getValue().getId())
                                        || (entry.getValue().getId() == null && !LocationUtils.isPostCurrent(entry.getValue())
                                        && location.getType().equals(entry.getValue().getType())
                                        && location.getContext().equals(entry.getValue().getContext()))) {
                                    // Putting the location before checking the switch means the
                                    // listener selects the repository's version.
                                    putLocation(entry.getKey(), location);
                                    matchedLocation = true;
                                    if (loadingInitial && editable) {
                                        if (selectedIdList.isEmpty()) {
                                            if (LocationUtils.isUserHome(location)) {
                                                // select Home by default
                                                setSwitchChecked(entry.getKey(), true);
                                            }
                                        } else if (selectedIdList.contains(location.getId())) {
                                            setSwitchChecked(entry.getKey(), true);
                                        }
                                    }
                                    break;
                                }

                            }
                        }
                        // Reflects only the latest emission: one emission without a match
                        // re-enables setCurrentLocation.
                        hasMatchedLocation = matchedLocation;
                    }
                });
    }

    /**
     * Putting a user home location disables the current-location fill for the rest of this
     * controller's life. A row whose switch is on takes the location as its selection too.
     */
    private void putLocation(int requestCode, Location2 location) {
        locations.put(requestCode, location);
        if (((SwitchCompat) rows.get(requestCode).findViewById(R.id.switch_btn)).isChecked()) {
            selectedLocations[requestCode - requestCodeBase] = location;
        }
        // Shows the edit icon even on rows built as non-editable, where the button stays disabled.
        showEditState(requestCode);
        // A null or blank neighborhood hides the subtitle.
        setSubtitle(requestCode, location.getNeighborhood());
        if (LocationUtils.isUserHome(location)) {
            canSetCurrentLocation = false;
        }
    }

    /**
     * Post-current locations are only stored in the row. Others go through addLocation. On
     * success the returned id is copied onto the edited location, which is put into the row, and
     * the result is saved to the repository.
     */
    private void updateLocation(final int requestCode, final Location2 location) {
        if (LocationUtils.isPostCurrent(location)) {
            putLocation(requestCode, location);
        } else {
            // The edit button is disabled and the spinner shown until the request ends; both
            // callbacks clear this. The type and context strings are turned into enums with
            // valueOf, which throws IllegalArgumentException for a string that is not a constant
            // name.
            setLoading(requestCode, true);
            UserEndpoints.addLocation(context.getApplicationContext(), new ApiTask.ResultCallback<Location2>() {
                @Override
                public void onSuccess(Location2 result) {
                    // Giving the edited object the server id lets later repository emissions match
                    // this row by id.
                    location.setId(result.getId());
                    putLocation(requestCode, location);
                    LocationListController.this.showEditState(requestCode);
                    repository.saveLocation(result).subscribe();
                    setLoading(requestCode, false);
                    Tracker.getInstance().logLocationUpdated(result.getType(), result.getContext());
                }

                @Override
                public void onError(int code, String errorMessage, Exception originalException) {
                    // On failure the row keeps its previous location and selection.
                    Toast.makeText(context, R.string.toast_updating_location_error, Toast.LENGTH_LONG).show();
                    setLoading(requestCode, false);
                }
            }, location.getId(), App.OwnerType.valueOf(location.getType()), App.LocationType.valueOf(location.getContext()), location.getLatitude(), location.getLongitude(), location.getName(), location.getDescription());
        }
    }

    private void setCoordinates(int requestCode, double latitude, double longitude) {
        // Changes the stored object in place, so the row keeps the same instance.
        locations.get(requestCode).setLatitude(latitude);
        locations.get(requestCode).setLongitude(longitude);
    }

    private void showEditState(int requestCode) {
        rows.get(requestCode).findViewById(R.id.icon_btn).setActivated(true);
        ((ImageView) rows.get(requestCode).findViewById(R.id.icon_btn)).setImageResource(R.drawable.ic_edit_dark);
    }

    /**
     * When the state actually changes, the switch listener fires and updates the selection slot.
     */
    private void setSwitchChecked(int requestCode, boolean checked) {
        SwitchCompat locationSwitchBtn = rows.get(requestCode).findViewById(R.id.switch_btn);
        locationSwitchBtn.setChecked(checked);
    }

    private void setLoading(int requestCode, boolean loading) {
        rows.get(requestCode).findViewById(R.id.icon_btn).setEnabled(!loading);
        // INVISIBLE rather than GONE keeps the row's layout from shifting.
        rows.get(requestCode).findViewById(R.id.loading_indicator).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void setSubtitle(int requestCode, String subtitle) {
        TextView locationSubtitle = rows.get(requestCode).findViewById(R.id.subtitle);
        // Null and blank subtitles both hide the view with GONE, so it takes no space.
        if (AppUtils.isBlank(subtitle)) {
            locationSubtitle.setVisibility(View.GONE);
        } else {
            locationSubtitle.setText(subtitle);
            locationSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Edits a copy of the location taken from its arguments and hands the result back to the
     * host's controller via setLocation: the copy when isLocationChanged holds, null otherwise.
     */
    public static class EditLocationDialog extends DialogFragment {

        private int requestCode;
        private Location2 location;
        private LocationMapFragment mapFragment;
        private View rootView;
        /**
         * Set when map setup is needed before an activity is attached; onAttach then runs it.
         */
        private boolean pendingMapSetup = false;
        private String initialDescription;
        /**
         * Set once a place comes back from the picker; it counts as a change on its own.
         */
        private boolean placePicked = false;

        public static void show(FragmentManager fragmentManager, String tag, Location2 location, int requestCode) {
            final DialogFragment fragment = new EditLocationDialog();
            Bundle args = new Bundle();
            // The location travels serialized in the arguments, so the dialog works on its own
            // copy, not the row's object.
            args.putSerializable("EXTRA_LOCATION", AppUtils.serialize(location));
            args.putInt("EXTRA_REQUEST_CODE", requestCode);
            fragment.setArguments(args);
            fragment.show(fragmentManager, tag);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The arguments are read on every view creation, so the copy starts again from the
            // location given to show.
            location = AppUtils.deserialize(getArguments().getSerializable("EXTRA_LOCATION"), Location2.class);
            requestCode = getArguments().getInt("EXTRA_REQUEST_CODE");
            // Kept for isLocationChanged to compare against.
            initialDescription = location.getDescription();
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_location, null, false);
            this.rootView = rootView;
            ((TextView) rootView.findViewById(R.id.title)).setText(LocationUtils.getContextTitle(location.getContext()));
            ((TextView) rootView.findViewById(R.id.message)).setText(LocationUtils.getContextExplanation(location.getContext()));
            EditText locationEditText = rootView.findViewById(R.id.input_description);
            locationEditText.setHint(LocationUtils.getContextDescriptionHint(location.getContext()));
            locationEditText.setText(location.getDescription());
            locationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit writes straight into the copy that Done sends back.
                    location.setDescription(s.toString());
                }
            });
            TextView submitBtn = rootView.findViewById(R.id.btn_positive);
            submitBtn.setText(R.string.btn_done);
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done sends the copy only when it changed; otherwise null, which turns off a
                    // row whose location still lacks coordinates.
                    if (getActivity() instanceof LocationListHost) {
                        if (isLocationChanged()) {
                            ((LocationListHost) getActivity()).getListController().setLocation(requestCode, location);
                        } else {
                            ((LocationListHost) getActivity()).getListController().setLocation(requestCode, null);
                        }
                    }
                    if (getDialog() != null) {
                        AppUtils.hideSoftKeyboardFromWindow(getContext(), getDialog().getCurrentFocus().getWindowToken());
                    }
                    dismiss();
                }
            });
            TextView cancelBtn = rootView.findViewById(R.id.btn_negative);
            cancelBtn.setText(R.string.btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof LocationListHost) {
                        ((LocationListHost) getActivity()).getListController().setLocation(requestCode, null);
                    }
                    if (getDialog() != null) {
                        AppUtils.hideSoftKeyboardFromWindow(getContext(), getDialog().getCurrentFocus().getWindowToken());
                    }
                    dismiss();
                }
            });
            // With coordinates the map is shown; without them a pick button opens the place
            // picker.
            if (LocationUtils.hasLocation(location)) {
                rootView.findViewById(R.id.map_view_container).setVisibility(View.VISIBLE);
                if (getActivity() == null) {
                    pendingMapSetup = true;
                } else {
                    showMapFragment();
                }
            } else {
                View pickLocationBtn = rootView.findViewById(R.id.pick_location_btn);
                pickLocationBtn.setVisibility(View.VISIBLE);
                pickLocationBtn.setOnClickListener(pickLocationClickListener);
                ((ImageView) rootView.findViewById(R.id.icon_pick_location)).setImageResource(LocationUtils.getPinIcon(location, false));
            }
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Touching outside no longer cancels the dialog; back still does, which leads to
                // onCancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (getActivity() instanceof LocationListHost) {
                ((LocationListHost) getActivity()).getListController().setLocation(requestCode, null);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int result, Intent data) {
            if (this.requestCode == requestCode && result == Activity.RESULT_OK) {
                com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlacePicker.getPlace(data, getContext());
                timber.log.Timber.d("onActivityResult: " + place.getLatLng().latitude + ", " + place.getLatLng().longitude + ", " + place.getName() + ", " + place.getAddress() + ", " + place.getId());
                location.setLatitude(place.getLatLng().latitude);
                location.setLongitude(place.getLatLng().longitude);
                location.setNeighborhood(place.getName() != null ? place.getName().toString() : null);
                placePicked = true;
                if (mapFragment != null) {
                    mapFragment.updateLocation(location);
                } else {
                    if (getActivity() == null) {
                        pendingMapSetup = true;
                    } else {
                        showMapFragment();
                    }
                }
            }
            super.onActivityResult(requestCode, result, data);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (pendingMapSetup && rootView != null) {
                pendingMapSetup = false;
                showMapFragment();
            }
        }

        /**
         * Tapping the map opens the place picker again, so the place can be picked again.
         */
        private void showMapFragment() {
            rootView.findViewById(R.id.pick_location_btn).setVisibility(View.GONE);
            rootView.findViewById(R.id.map_view_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.map_view_btn).setOnClickListener(pickLocationClickListener);
            mapFragment = LocationMapFragment.newSingleInstance(location);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.map_view, mapFragment);
            transaction.commit();
        }

        /**
         * Always false without coordinates. Otherwise a picked place counts as a change, as does a
         * description going from blank to text or from text to anything else: initial "Gate B"
         * edited to "" is a change, while initial "" left as "" is not.
         */
        private boolean isLocationChanged() {
            boolean locationChanged = false;
            if (LocationUtils.hasLocation(location)) {
                if (placePicked) {
                    locationChanged = true;
                } else if (AppUtils.isBlank(initialDescription) && AppUtils.hasText(location.getDescription())) {
                    locationChanged = true;
                } else if (AppUtils.hasText(initialDescription) && !initialDescription.equals(location.getDescription())) {
                    locationChanged = true;
                }
            }
            return locationChanged;
        }

        private View.OnClickListener pickLocationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the dialog's request code lets onActivityResult pick out its own result.
                AppUtils.startPlacePicker(EditLocationDialog.this, requestCode);
            }
        };
    }

    /**
     * Warns before editing a placed location: continue opens EditLocationDialog with the same
     * location and code, cancel reports null so a row still lacking coordinates is switched off.
     */
    public static class LocationChangeNoticeDialog extends DialogFragment {
        public static void show(FragmentManager fragmentManager, String tag, Location2 location, int requestCode) {
            final DialogFragment fragment = new LocationChangeNoticeDialog();
            Bundle args = new Bundle();
            args.putSerializable("EXTRA_LOCATION", AppUtils.serialize(location));
            args.putInt("EXTRA_REQUEST_CODE", requestCode);
            fragment.setArguments(args);
            fragment.show(fragmentManager, tag);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Location2 location = AppUtils.deserialize(getArguments().getSerializable("EXTRA_LOCATION"), Location2.class);
            final int requestCode = getArguments().getInt("EXTRA_REQUEST_CODE");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(getResources().getString(R.string.dialog_title_change_user_location, LocationUtils.getContextName(location.getContext())))
                    .setMessage(getResources().getString(R.string.dialog_msg_change_user_location, LocationUtils.getContextName(location.getContext())))
                    .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditLocationDialog.show(getActivity().getSupportFragmentManager(), "edit_user_location", location, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() instanceof LocationListHost) {
                                ((LocationListHost) getActivity()).getListController().setLocation(requestCode, null);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Neither back nor an outside touch dismisses it, so one of the two buttons must be
            // used.
            setCancelable(false);
            return dialog;
        }
    }
}
