/*
 * Shows user rankings in three tabs inside a collapsing app bar, with the weekday and date in the
 * header. One request loads a Rankings object, which is pushed into every ranking fragment that
 * exists and kept in a field. Fragments the pager creates later get that cached copy when they
 * attach. Pull-to-refresh repeats the request. It is enabled only while the app bar is fully
 * expanded, and a pager scroll can turn it off until the pager is idle again.
 */
package la.swapit;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import debug.log.Logger;
import la.swapit.statistic.model.Rankings;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.Endpoints;
import la.swapit.utils.Tracker;

public class UserRankingActivity extends ToolbarActivity
        implements AppBarLayout.OnOffsetChangedListener, RankingFragment.RankingFragmentListener {

    private Toolbar toolbar;
    private RankingPagerAdapter pagerAdapter;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * App bar offset from onOffsetChanged; 0 means fully expanded, the only state in which refresh
     * is allowed.
     */
    private int verticalOffset = 0;
    private SwipeRefreshLayout swipeRefresh;
    private Rankings rankingRecord;

    /**
     * Default-locale patterns: abbreviated month, day and four-digit year for the main title, and
     * the full weekday name for the top title.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy");
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_ranking);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);

        collapsingToolbar = findViewById(R.id.collapse_toolbar);
        collapsingToolbar.setTitleEnabled(false);

        ViewPager viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new RankingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Turns refresh off while the pager is dragged or settling, and back on only when
                // it is idle and the app bar is fully expanded.
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE && verticalOffset == 0);
            }
        };
        viewPager.addOnPageChangeListener(listener);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the third tab, which pageTypes maps to the likes ranking.
        viewPager.setCurrentItem(2);

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.theme_primary);
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRanking(true);
            }
        });

        TextView topTitle = findViewById(R.id.top_title);
        topTitle.setText(DAY_FORMAT.format(new Date()));

        TextView mainTitle = findViewById(R.id.main_title);
        mainTitle.setText(DATE_FORMAT.format(new Date()));

        loadRanking(false);

        Tracker.getInstance().logScreen("User Ranking");
    }

    /**
     * useRefresh is true when the pull gesture already shows the spinner; otherwise the spinner is
     * turned on here.
     */
    private void loadRanking(boolean useRefresh){
        if (!useRefresh) swipeRefresh.setRefreshing(true);
        Endpoints.loadRankings(this, new ApiTask.ResultCallback<Rankings>() {
            @Override
            public void onSuccess(Rankings result) {
                Logger.log("UserRankingRecord: " + result.toString());
                swipeRefresh.setRefreshing(false);

                // Apply ranking data to fragments
                distributeRanking(result);
                rankingRecord = result;
                TextView rankSummary = UserRankingActivity.this.findViewById(R.id.ranking_value);
                // The summary shows the number of entries in the followed ranking.
                rankSummary.setText(String.valueOf(result.getFollowedRanking().size()));
            }

            @Override
            public void onError(int statusCode, String message, Exception cause) {
                Logger.log("Error loading UserRankingRecord");
                // On failure only the spinner stops; any earlier ranking data stays in the
                // fragments and the cache.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFragmentAttached(RankingFragment f) {
        if (rankingRecord != null) {
            f.setRankingData(rankingRecord);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        this.verticalOffset = verticalOffset;
        // Any collapse of the app bar disables refresh so a downward scroll does not start a
        // reload.
        swipeRefresh.setEnabled(verticalOffset == 0);
    }

    /**
     * Pages not yet created have no fragment under their tag, so the instanceof check skips them.
     */
    private void distributeRanking(Rankings result){
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment f = pagerAdapter.getFragmentAt(i);
            if (f instanceof RankingFragment) {
                ((RankingFragment)f).setRankingData(result);
            }
        }
    }

    private class RankingPagerAdapter extends FragmentPagerAdapter {

        private Map<Integer, Integer> fragmentIds = new HashMap<>();
        private RankingFragment.RankingType[] pageTypes = new RankingFragment.RankingType[] {
                RankingFragment.RankingType.FOLLOWERS,
                RankingFragment.RankingType.ACTIVE_POSTS,
                RankingFragment.RankingType.LIKES
        };
        private String[] pageTitles = new String[] {
                getResources().getString(R.string.label_followed),
                getResources().getString(R.string.label_selling),
                getResources().getString(R.string.label_liked)
        };

        public RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a position with no fragment yet; the type
            // comes from the matching index in pageTypes.
            final Fragment f = RankingFragment.newInstance(pageTypes[position]);
            fragmentIds.put(position, f.getId());
            return f;
        }

        public Fragment getFragmentAt(int position) {
            // Looks up the tag that FragmentPagerAdapter gives the fragments it adds,
            // "android:switcher:" plus the pager's view id and the position; null if that page was
            // never created.
            return getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.view_pager+":"+position);
        }

        @Override
        public int getCount() {
            // pageTitles is indexed by the same position, so both arrays must keep the same length
            // and order.
            return pageTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}
