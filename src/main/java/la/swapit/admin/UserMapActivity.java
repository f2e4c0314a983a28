/*
 * Admin-only screen that hosts AdminUserMapFragment and owns a GoogleApiClient with the location
 * services API, which it hands out through ApiClientProvider.getApiClient. The fragment is added
 * once and reused after recreation, and the client is built afterwards in onCreate. Non-admin
 * users leave before either exists, so getApiClient then returns null.
 */
package la.swapit.admin;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.utils.ApiClientProvider;
import la.swapit.utils.Tracker;

public class UserMapActivity extends ToolbarActivity implements GoogleApiClient.OnConnectionFailedListener, ApiClientProvider {
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false)) {
            finish();
            return;
        }

        // Looking up the tag first reuses the fragment that the fragment manager restores after
        // recreation, instead of adding a second one. A new fragment gets the intent extras as its
        // arguments.
        AdminUserMapFragment adminUserMapFragment = (AdminUserMapFragment) getSupportFragmentManager()
                .findFragmentByTag("user_map_fragment");
        if (adminUserMapFragment == null) {
            adminUserMapFragment = new AdminUserMapFragment();
            adminUserMapFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.container, adminUserMapFragment,
                    "user_map_fragment").commit();
        }

        buildApiClient();

        Tracker.getInstance().logScreen("User Map");
    }

    protected synchronized void buildApiClient() {
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // reports unresolved failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public GoogleApiClient getApiClient() {
        // Null until buildApiClient runs in onCreate.
        return googleApiClient;
    }

}
