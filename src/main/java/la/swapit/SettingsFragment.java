/*
 * Shows the general preferences and reacts to changes. onCreatePreferences links the notification
 * checkbox to the update-interval list and gates platform messages behind premium. onStart takes a
 * snapshot of three values. onPause starts or stops the location service if a listener recorded a
 * change, and onStop syncs the settings to the server only when a value differs from the snapshot.
 */
package la.swapit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import la.swapit.billing.BillingManager;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.services.LocationService;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set by the notification and interval listeners and consumed in onPause.
     */
    private boolean settingsChanged = false;

    private SharedPreferences prefs;

    /**
     * Snapshot from onStart that hasSettingsChanged compares against in onStop, including the
     * newsletter flag, which has no listener here.
     */
    private boolean initialNotifyEnabled;
    private int initialUpdateInterval;
    private boolean initialShowFlag;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_general);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final ListPreference updateIntervalPref = (ListPreference)findPreference(App.newPostProximityKey);
        final CheckBoxPreference notifyPref = (CheckBoxPreference)findPreference(App.showNotificationsKey);

        notifyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is stored, so isChecked still returns the
                // old state and its negation is the new one: unchecking a checked box disables the
                // interval list.
                updateIntervalPref.setEnabled(!notifyPref.isChecked());
                settingsChanged = true;
                return true;
            }
        });

        // Shows the currently chosen entry's label as the summary from the start.
        updateIntervalPref.setSummary(updateIntervalPref.getEntry().toString());
        updateIntervalPref.setEnabled(notifyPref.isChecked());

        updateIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value and summary are set by hand; returning false tells the framework not
                // to apply the change again itself.
                updateIntervalPref.setValue(newValue.toString());

                updateIntervalPref.setSummary(updateIntervalPref.getEntry().toString());
                settingsChanged = true;
                return false;
            }
        });

        CheckBoxPreference platformMessagesPref = (CheckBoxPreference)findPreference(App.platformMessageNotificationsKey);
        platformMessagesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // For non-premium users the dialog is shown and false is returned, so the checkbox
                // keeps its previous state.
                if (!BillingManager.isPremium()) {
                    PremiumFeatureDialog.show(getFragmentManager(), "DIALOG_TAG_PREMIUM", null,
                            getResources().getString(R.string.dialog_msg_premium_feature_platform_message),
                            "PLATFORM MESSAGE");

                    return false;
                } else {
                    return true;
                }
            }
        });
    }

    private boolean hasSettingsChanged() {
        boolean notifyEnabled = prefs.getBoolean(App.showNotificationsKey, true);
        // A missing interval is read as -1, so an unset value still parses and can be compared.
        int updateInterval = Integer.parseInt(prefs.getString(App.newPostProximityKey, "-1"));
        boolean showFlag = prefs.getBoolean(App.newsletterEnabledKey, true);

        return (initialNotifyEnabled != notifyEnabled || initialUpdateInterval != updateInterval
                || initialShowFlag != showFlag);
    }

    @Override
    public void onStart() {
        super.onStart();

        initialNotifyEnabled = prefs.getBoolean(App.showNotificationsKey, true);
        initialUpdateInterval = Integer.parseInt(prefs.getString(App.newPostProximityKey, "-1"));
        initialShowFlag = prefs.getBoolean(App.newsletterEnabledKey, true);
    }

    @Override
    public void onPause() {
        // The flag is reset before acting, so one batch of changes restarts or stops the service
        // only once.
        if (settingsChanged) {
            // Update Location Service
            settingsChanged = false;

            if (prefs.getBoolean(App.showNotificationsKey, true)) {
                LocationService.startLocationUpdates(getActivity());
            } else {
                LocationService.stopLocationUpdates(getActivity());
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // Compares the current values with the onStart snapshot, so toggling a setting and back
        // again triggers no sync.
        if (hasSettingsChanged()) {
            App.syncSettingsToServer();
        }

        super.onStop();
    }

}
