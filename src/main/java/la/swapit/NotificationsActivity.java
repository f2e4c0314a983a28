/*
 * Hosts the inbox screen: a two-tab ViewPager of message threads and general notifications with
 * sliding tabs, plus the shared navigation drawer set up at position 2. An optional
 * "EXTRA_TAB_POSITION" extra picks the starting tab. onCreate starts a sync of all message
 * threads, and onResume may show a review prompt to users who have chatted as buyers. Choosing
 * another drawer item finishes this activity while the drawer starts the target screen.
 */
package la.swapit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import la.swapit.dialogs.WriteReviewDialog;
import la.swapit.services.PostNotificationsSyncService;
import la.swapit.utils.Tracker;
import la.swapit.widgets.SlidingTabLayout;

public class NotificationsActivity extends ToolbarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment navigationDrawer;
    private TabsAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Fixed at two pages, so getItem and getPageTitle never receive the default index; titles are
     * upper-cased in the default locale.
     */
    public class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            final Fragment fragment;
            switch (i) {
                case 0:
                    fragment = new MessageThreadsFragment();
                    break;
                case 1:
                    fragment = new NotificationsFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final CharSequence title;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.title_post_messages).toUpperCase();
                    break;
                case 1:
                    title = getResources().getString(R.string.title_notification_general).toUpperCase();
                    break;
                default:
                    title = null;
            }
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The support action bar must be set before setUp, which reads it and enables the home
        // button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Position 2 tells the drawer that this screen is the notifications entry.
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout_navigation),
                2);

        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.sliding_tab_item, R.id.text);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.theme_secondary));
        slidingTabLayout.setViewPager(viewPager);
        // Without the extra, the pager stays on page 0, the message threads.
        if (getIntent().hasExtra("EXTRA_TAB_POSITION")) {
            viewPager.setCurrentItem(getIntent().getIntExtra("EXTRA_TAB_POSITION", 0));
        }

        // sync message threads
        PostNotificationsSyncService.startCheckAllMessageThreadsInSync(this);
        Tracker.getInstance().logScreen("Inbox");
    }

    @Override
    public boolean onDrawerItemSelected(int position) {
        // For position 0 or 1, finish is requested and false is returned, so the drawer's fallback
        // starts MainActivity or ProfileActivity and the new screen replaces this one. For 2,
        // nothing finishes, and the fallback sees this is already a NotificationsActivity and
        // starts nothing.
        if (position != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The prompt is offered only after the stored buyer-chat flag is set, and showIfNotShown
        // decides whether it actually appears.
        if (prefs.getBoolean("key_has_chat_used_as_buyer", false)) {
            WriteReviewDialog.showIfNotShown(NotificationsActivity.this, getSupportFragmentManager(), "write_a_review", WriteReviewDialog.ReviewSource.BUYER_LEFT_CHAT);
        }
    }

}
