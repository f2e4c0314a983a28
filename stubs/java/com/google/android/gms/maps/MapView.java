// Stand-in for com.google.android.gms.maps.MapView (play-services-maps: the served 17.0.0 is
// androidx-based and renders through Play services, so it can't run here).
// Shows a plain View as the map surface; a tap on it is a map click at the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        View surface = new View(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new GoogleMap(this);
        if (options != null && options.compassEnabled != null) {
            map.getUiSettings().setCompassEnabled(options.compassEnabled);
        }
        surface.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.performMapClick(map.getCameraPosition().target);
            }
        });
    }

    /**
     * The callback gets the map on the main thread, after the current message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onSaveInstanceState(Bundle outState) {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    public final void onLowMemory() {
    }
}
