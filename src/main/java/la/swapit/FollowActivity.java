/*
 * Shows a user's followers and the users they follow as two swipeable tabs. onCreate reads the
 * user id and name from the launching Intent, titles the toolbar and hands the id to
 * FollowPagerAdapter, whose two pages are FollowersFragment and FollowingFragment built for that
 * id. SlidingTabLayout is bound to the same ViewPager to draw the tab strip. An optional
 * EXTRA_TAB_POSITION picks the first tab shown, and an optional EXTRA_UP_NAVIGATION Intent
 * replaces the default up behavior.
 */
package la.swapit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import la.swapit.services.PostNotificationsSyncService;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.widgets.SlidingTabLayout;

/**
 * Activity to show Followers and Following lists in a ViewPager
 */
public class FollowActivity extends ToolbarActivity {

    private ViewPager viewPager;
    private FollowPagerAdapter pagerAdapter;
    /**
     * Id of the user whose lists are shown; it is 0 when the launching Intent has no
     * EXTRA_USER_ID.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userId = getIntent().getLongExtra("EXTRA_USER_ID", 0);
        String name = getIntent().getStringExtra("EXTRA_USER_NAME");
        // Falls back to the stored name only when no name was passed and the id equals the one
        // saved under key_user_id. For example, EXTRA_USER_ID 42 with no name and key_user_id 42
        // titles the toolbar with key_user_name, while a blank name for any other id stays blank.
        if (AppUtils.isBlank(name) && userId == prefs.getLong("key_user_id", 0)) {
            name = prefs.getString("key_user_name", "");
        }
        getSupportActionBar().setTitle(name);

        // init view pager
        pagerAdapter = new FollowPagerAdapter(getSupportFragmentManager(), userId);

        // Setup ViewPager
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        // setup tab layout
        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.sliding_tab_item, R.id.text);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.theme_secondary));
        slidingTabLayout.setViewPager(viewPager);

        // Checked with hasExtra so that without the extra the pager stays on page 0 (Followers); a
        // value of 1 opens Following.
        if (getIntent().hasExtra("EXTRA_TAB_POSITION")) {
            viewPager.setCurrentItem(getIntent().getIntExtra("EXTRA_TAB_POSITION", 0));
        }

        // update notifications
        PostNotificationsSyncService.startCheckAllMessageThreadsInSync(this);

        Tracker.getInstance().logScreen("Followers/Following");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home && !isFinishing()) {
            // try to perform custom "up" navigation
            if (getIntent() != null && getIntent().hasExtra("EXTRA_UP_NAVIGATION")) {
                // If an activity's intent has the EXTRA_UP_NAVIGATION extra set to a parcelable Intent, pressing "up" will instead use that provided Intent
                Intent upnavigation = getIntent().getParcelableExtra("EXTRA_UP_NAVIGATION");
                // Builds a back stack from the supplied Intent plus its declared parent activities
                // and starts it, so up leads to that Intent's screen rather than to whatever
                // opened this one.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upnavigation).startActivities();
            } else {
                // perform system default back operation
                if (!isFinishing()) {
                    onBackPressed();
                }
            }

            // Home is reported as handled in both branches, so the superclass never processes it
            // as well.
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Adapter for the ViewPager
     */
    public class FollowPagerAdapter extends FragmentPagerAdapter {

        /**
         * Id passed unchanged to both fragments' newInstance.
         */
        private long userId;

        public FollowPagerAdapter(FragmentManager fm, long userId) {
            super(fm);
            this.userId = userId;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;

            // Position 0 builds the followers list and 1 the following list. getCount limits the
            // pager to these two positions; any other position would yield null.
            switch (position) {
                case 0:
                    f = FollowersFragment.newInstance(userId);
                    break;
                case 1:
                    f = FollowingFragment.newInstance(userId);
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;

            // Titles come from string resources, upper-cased with the default locale, in the same
            // order as the pages in getItem.
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.label_followers).toUpperCase();
                    break;
                case 1:
                    title = getResources().getString(R.string.label_following).toUpperCase();
                    break;
            }

            return title;
        }
    }

}
