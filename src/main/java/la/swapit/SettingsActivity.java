/*
 * Shows SettingsFragment inside the default container layout under a raised toolbar, and logs the
 * visit with Tracker each time the activity is created.
 */
package la.swapit;

import android.os.Bundle;

import la.swapit.utils.Tracker;

public class SettingsActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default);
		
		getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
		
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
		
		Tracker.getInstance().logScreen("Settings");
	}
}
