// Stand-in for com.google.android.gms.location.places.ui.PlacePicker (play-services-places, not
// served here). The intent builder makes the intent that opens a place picker; getPlace reads the
// picked place back from the result intent's extras (EXTRA_PLACE_* below).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_PLACE_NAME = "place_name";
    public static final String EXTRA_PLACE_ADDRESS = "place_address";
    public static final String EXTRA_PLACE_LATITUDE = "place_latitude";
    public static final String EXTRA_PLACE_LONGITUDE = "place_longitude";

    /**
     * The place in a picker's result intent, or null when it holds none.
     */
    public static Place getPlace(Intent intent, Context context) {
        // Reads plain extras, unlike the library, which reads its own packed place data from the
        // intent.
        if (intent == null || !intent.hasExtra(EXTRA_PLACE_LATITUDE) || !intent.hasExtra(EXTRA_PLACE_LONGITUDE)) {
            return null;
        }
        final String id = intent.getStringExtra(EXTRA_PLACE_ID);
        final CharSequence name = intent.getCharSequenceExtra(EXTRA_PLACE_NAME);
        final CharSequence address = intent.getCharSequenceExtra(EXTRA_PLACE_ADDRESS);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws the declared exceptions and sets only the action; the library's builder
            // checks Play services first and can throw them.
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
