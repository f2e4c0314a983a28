/*
 * Shows the referral screen as a pager with two fixed pages, bound to a sliding tab strip that
 * uses the adapter's titles. An intent extra can pick the first page shown. The inner adapter
 * creates a new fragment for each position and gives each page an upper-cased title from
 * resources.
 */
package la.swapit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import la.swapit.utils.Tracker;
import la.swapit.widgets.SlidingTabLayout;

/**
 * Referral screen with two tabs: inviting friends (0) and the rewards earned by invites (1).
 */
public class ReferralActivity extends ToolbarActivity {

    private ViewPager viewPager;
    private ReferralPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_referral);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_referral);

        pagerAdapter = new ReferralPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabView(R.layout.sliding_tab_item, R.id.text);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.theme_secondary));
        slidingTabLayout.setViewPager(viewPager);

        // The referral notification opens the rewards tab (1).
        if (getIntent().hasExtra("EXTRA_TAB_POSITION")) {
            // ViewPager clamps the index into the page range, so a value outside 0 to 1 opens the
            // nearest tab.
            viewPager.setCurrentItem(getIntent().getIntExtra("EXTRA_TAB_POSITION", 0));
        }

        Tracker.getInstance().logScreen("Referral");
    }

    /**
     * Adapter for the ViewPager
     */
    public class ReferralPagerAdapter extends FragmentPagerAdapter {

        public ReferralPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 0 or 1 returns null. getCount keeps the pager from asking
            // for one.
            Fragment f = null;

            switch (position) {
                case 0:
                    f = new InviteFragment();
                    break;
                case 1:
                    f = new RewardsFragment();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle, or the pager gets null pages or
            // titles.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;

            switch (position) {
                case 0:
                    // toUpperCase with no arguments uses the device's default locale, so the
                    // casing follows the user's language rules.
                    title = getResources().getString(R.string.title_referral_invite).toUpperCase();
                    break;
                case 1:
                    title = getResources().getString(R.string.title_referral_rewards).toUpperCase();
                    break;
            }

            return title;
        }
    }

}
