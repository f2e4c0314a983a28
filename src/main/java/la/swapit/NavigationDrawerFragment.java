/*
 * Builds and drives the side navigation drawer. onCreateView wires click listeners that either
 * switch among three root screens through selectItem or start secondary activities and then close
 * the drawer. setUp, which the host activity must call, binds the fragment to its DrawerLayout and
 * toolbar toggle and assigns drawerView, and updateUserInfo and showStatistics both depend on it.
 * The profile header is read from default SharedPreferences and refreshed on resume, after setUp,
 * and on each profile or balance event from the EventBus. Statistics are fetched once the activity
 * is created, posted back as an event, and shown only when a record for today is found.
 */
package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import debug.log.Logger;
import de.greenrobot.event.EventBus;
import la.swapit.admin.AdminActivity;
import la.swapit.statistic.model.Statistic;
import la.swapit.billing.BillingManager;
import la.swapit.dialogs.AppInviteDialogFragment;
import la.swapit.dialogs.WriteReviewDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.Endpoints;
import la.swapit.events.BalanceUpdatedEvent;
import la.swapit.events.StatisticsLoadedEvent;
import la.swapit.events.UserProfileUpdatedEvent;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.widgets.RoundedUrlImageView;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Created in setUp; it also receives configuration changes in onConfigurationChanged.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * The fragment's container, looked up in the activity by id in setUp; every lookup in
     * updateUserInfo and showStatistics goes through this view rather than getView().
     */
    private View drawerView;
    /**
     * The three main buttons are kept as fields so onActivityCreated can mark whichever matches
     * selectedPosition as activated.
     */
    private View browseButton;
    private View notificationsButton;
    private View profileButton;
    private View inviteButton;

    /**
     * Mirrors the "navigation_drawer_learned" preference; once true, setUp no longer opens the
     * drawer automatically.
     */
    private boolean drawerLearned;
    /**
     * Set when the fragment is recreated from saved state, so the introductory auto-open in setUp
     * is skipped after recreation.
     */
    private boolean restoredFromState;

    /**
     * Position codes shared with selectItem: 0 is browse, 1 is profile, 2 is notifications.
     */
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the learned flag before setUp runs, because setUp uses it to decide whether to
        // open the drawer on first use.
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        drawerLearned = prefs.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restoredFromState = true;
        }
    }

    /**
     * The onEventMainThread name makes EventBus deliver these events on the main thread, which is
     * needed because the handlers touch views.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UserProfileUpdatedEvent e) {
        updateUserInfo();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BalanceUpdatedEvent e) {
        updateUserInfo();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(StatisticsLoadedEvent e) {
        // findToday picks today's record from the loaded list; when there is none, nothing is
        // shown and the statistics container keeps its current visibility.
        Statistic statistic = Endpoints.findToday(e.statistics);
        if (statistic != null) showStatistics(statistic);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_drawer_navigation, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());

        // User Profile
        final View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(1);
            }
        };
        view.findViewById(R.id.drawer_profile_photo).setOnClickListener(profileClickListener);
        view.findViewById(R.id.drawer_profile_name).setOnClickListener(profileClickListener);
        view.findViewById(R.id.drawer_profile_email).setOnClickListener(profileClickListener);
        view.findViewById(R.id.drawer_profile_wallet_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentWalletActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                // closeDrawer does nothing until setUp has supplied a DrawerLayout.
                closeDrawer();
            }
        });
        view.findViewById(R.id.drawer_profile_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen opens only when a user id other than the default 0 is stored;
                // the drawer closes either way.
                if (prefs.getLong("key_user_id", 0L) != 0) {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                }
                closeDrawer();
            }
        });
        view.findViewById(R.id.drawer_profile_premium_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PremiumSubscriptionActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
                // The source label separates this entry point from the premium list item tracked
                // further down.
                Tracker.getInstance().logShowPremiumClicked("Navigation Drawer: User Premium Icon");
            }
        });

        // Main btn bar
        browseButton = view.findViewById(R.id.btn_browse);
        profileButton = view.findViewById(R.id.btn_profile);
        notificationsButton = view.findViewById(R.id.btn_notifications);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(0);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show user profile
                selectItem(1);
            }
        });
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show notifications
                selectItem(2);
            }
        });

        inviteButton = view.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInviteDialogFragment.showAppInvite(getFragmentManager(), "app_invite");
                closeDrawer();
            }
        });
        // The invite button is hidden right after its listener is wired, so the listener has no
        // effect while it stays GONE.
        inviteButton.setVisibility(View.GONE);

        // Drawer CTA
        view.findViewById(R.id.btn_write_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPlayStore(v.getContext(), WriteReviewDialog.ReviewSource.NAVIGATION_DRAWER.name());
                closeDrawer();
                // Clears the "key_first_write_a_review" flag after the store is opened from the
                // drawer.
                prefs.edit().putBoolean("key_first_write_a_review", false).apply();
            }
        });

        // Drawer
        view.findViewById(R.id.btn_alerts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SwapitAlertsActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        view.findViewById(R.id.btn_user_ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserRankingActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        view.findViewById(R.id.btn_referral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReferralActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        view.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        view.findViewById(R.id.premium_upgrade_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PremiumSubscriptionActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
                Tracker.getInstance().logShowPremiumClicked("Navigation Drawer: List Item Premium");
            }
        });

        view.findViewById(R.id.statistic_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatisticActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        view.findViewById(R.id.drawer_link_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A sound plays before the external page opens.
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openUrl(v.getContext(), "http://www.marketplace.example/");
                closeDrawer();
            }
        });

        view.findViewById(R.id.drawer_link_blog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openUrl(v.getContext(), "http://blog.marketplace.example");
                closeDrawer();
            }
        });

        view.findViewById(R.id.drawer_link_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                closeDrawer();
            }
        });

        // The admin section is made visible and given a listener only when the stored admin flag
        // is true; otherwise btn_admin has no listener.
        if (prefs.getBoolean("key_is_admin", false)) {
            Logger.log("Admin panel active");
            view.findViewById(R.id.admin_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_admin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AdminActivity.class);
                    AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    closeDrawer();
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here and unregistering in onDestroyView limits event delivery to the time
        // the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume shows profile, verification or premium changes made in other
        // activities when the user returns.
        updateUserInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Re-dispatches the current position so the host's callback sees it. For example,
        // NotificationsActivity calls setUp with 2 and returns false, and the fallback in
        // selectItem then finds the host is already a NotificationsActivity, so nothing starts.
        selectItem(selectedPosition);
        // Activates exactly one of the three buttons for positions 0 to 2; any other value
        // activates none.
        browseButton.setActivated(selectedPosition == 0);
        profileButton.setActivated(selectedPosition == 1);
        notificationsButton.setActivated(selectedPosition == 2);

        // Load stats
        loadStatistics();
    }

    public boolean isDrawerOpen() {
        // Reports false until setUp has assigned a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId       The android:id of this fragment in its activity's layout.
     * @param drawerLayout     The DrawerLayout containing this fragment's UI.
     * @param selectedPosition The position of the currently shown screen.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int selectedPosition) {
        // The drawer view is found in the activity's hierarchy by the fragment id, not through
        // getView().
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.selectedPosition = selectedPosition;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The host must be an AppCompatActivity with a support action bar already set;
        // NotificationsActivity calls setSupportActionBar before setUp for this reason.
        ActionBar actionBar = getAppCompatActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                toolbar,             /* Toolbar object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The isAdded check guards against drawer callbacks that arrive after the fragment
                // is detached, when getActivity would return null.
                if (isAdded()) {
                    AppUtils.hideSoftKeyboard(getActivity());
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The first open by any means, whether swipe, toggle or the automatic open below,
                // marks the drawer as learned and persists that.
                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!drawerLearned && !restoredFromState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Sync the toggle state on the next pass of the UI loop.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // setDrawerListener replaces any previous listener, so the toggle becomes the only drawer
        // listener.
        this.drawerLayout.setDrawerListener(drawerToggle);

        updateUserInfo();
    }

    private void updateUserInfo() {
        // The application context is enough for reading preferences and is not tied to the
        // activity.
        final Context context = drawerView.getContext().getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The photo defaults to null when none is stored, while name and email default to empty
        // strings.
        String photo = prefs.getString("key_user_img_thumb", null);
        String name = prefs.getString("key_user_name", "");
        String email = prefs.getString("key_user_email", "");

        ((RoundedUrlImageView) drawerView.findViewById(R.id.drawer_profile_photo)).loadUrlWithFragment(this, photo, RoundedUrlImageView.ImageScale.DEFAULT);
        ((TextView) drawerView.findViewById(R.id.drawer_profile_name)).setText(name);
        ((TextView) drawerView.findViewById(R.id.drawer_profile_email)).setText(email);

        boolean isVerified = prefs.getBoolean("key_user_verified", false);
        // Premium status comes from BillingManager, not from preferences.
        boolean isPremium = BillingManager.isPremium();
        // INVISIBLE keeps the icons' space in the header, whereas the upgrade container below is
        // GONE for premium users and shown only to non-premium users.
        drawerView.findViewById(R.id.drawer_profile_verified_icon).setVisibility(isVerified ? View.VISIBLE : View.INVISIBLE);
        drawerView.findViewById(R.id.drawer_profile_premium_icon).setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
        drawerView.findViewById(R.id.premium_upgrade_container).setVisibility(isPremium ? View.GONE : View.VISIBLE);
    }

    private void showStatistics(Statistic statistic) {
        // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        ((TextView) drawerView.findViewById(R.id.total_users)).setText(numberFormat.format(statistic.getTotalUsers()));
        ((TextView) drawerView.findViewById(R.id.total_posts)).setText(numberFormat.format(statistic.getTotalPosts()));
        ((TextView) drawerView.findViewById(R.id.total_comments)).setText(numberFormat.format(statistic.getTotalComments()));
        // The container is made visible only after the counts are filled in.
        drawerView.findViewById(R.id.statistic_container).setVisibility(View.VISIBLE);
    }

    private void loadStatistics() {
        // The callback posts an event instead of updating views directly, so the
        // StatisticsLoadedEvent handler does the filtering and display on the main thread.
        ApiTask.ResultCallback<List<Statistic>> listener = new ApiTask.ResultCallback<List<Statistic>>() {
            @Override
            public void onSuccess(List<Statistic> result) {
                Logger.log("StatisticRecords: " + result.size());
                // The callback instance itself is passed as the event's source.
                EventBus.getDefault().post(new StatisticsLoadedEvent(this, result));
            }

            @Override
            public void onError(int statusCode, String responseString, Exception error) {
                Logger.log("StatisticRecords error: " + statusCode + ", msg: " + responseString);
            }
        };
        // Uses the application context and the current time as arguments for the request.
        Endpoints.loadStatistics(getContext().getApplicationContext(), listener, System.currentTimeMillis(), 1);
    }

    private void selectItem(int position) {
        // The position is stored before dispatch, so onSaveInstanceState keeps the last choice
        // even if the host then finishes.
        this.selectedPosition = position;
        closeDrawer();
        // The host callback gets the first chance. The fallback switch runs only when there is no
        // callback or it returns false, and it starts the target only if the host is not already
        // that activity. Positions other than 0 to 2 do nothing.
        if (callbacks == null || !callbacks.onDrawerItemSelected(position)) {
            switch (position) {
                case 0: {
                    if (!(getActivity() instanceof MainActivity)) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    }
                    break;
                }
                case 1: {
                    if (!(getActivity() instanceof ProfileActivity)) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        // Marks the profile screen as opened from the drawer's root navigation.
                        intent.putExtra("EXTRA_IS_ROOT", true);
                        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    }
                    break;
                }
                case 2: {
                    if (!(getActivity() instanceof NotificationsActivity)) {
                        Intent intent = new Intent(getActivity(), NotificationsActivity.class);
                        AppUtils.startActivityMaybeAnimated(getActivity(), intent, false);
                    }
                    break;
                }
            }
        }
    }

    public void closeDrawer() {
        // Safe to call before setUp; it does nothing while drawerLayout is null.
        if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves callbacks null, and selectItem then
        // uses only its fallback switch.
        try {
            callbacks = (NavigationDrawerCallbacks) getActivity();
        } catch (ClassCastException e) {
            // The callbacks are optional - the activity will perform the default behavior
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem never calls into an activity the fragment has left.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration to the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private ActionBar getAppCompatActionBar() {
        // The cast requires the host to be an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
    /**
     * Callbacks interface that activities using this fragment may implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         *
         * @return false if the item is not handled
         */
        boolean onDrawerItemSelected(int position);
    }
}
