/*
 * Lists the user's unused premium day passes and lets the user activate one. fetchRewards loads
 * the current user and takes the account's in-app products. RewardsAdapter keeps only managed
 * products in the purchased state, newest start first, and shows an empty view when none remain.
 * Tapping a pass's button stores it in pendingPass and shows a yes/no dialog. onDialogButton
 * activates the pass through BillingManager on yes and removes it from the list on success.
 */
package la.swapit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import la.swapit.api.Purchase;
import la.swapit.api.User;
import la.swapit.billing.BillingManager;
import la.swapit.dialogs.AlertDialogFragment;
import la.swapit.dialogs.PremiumSuccessDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.AppUtils;

public class RewardsFragment extends Fragment implements AlertDialogFragment.OnDialogButtonListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RewardsAdapter adapter;
    private View emptyView;

    /**
     * Last fetched product list, unfiltered. It is null until the first successful fetch, and
     * setupRewardList uses that to choose between fetching and reusing.
     */
    private List<Purchase> rewards;
    /**
     * Blocks overlapping fetches and is cleared on both success and failure, so a pull-to-refresh
     * during a load is ignored.
     */
    private boolean rewardsLoading = false;
    private PassClickListener passSelectListener;

    /**
     * Pass awaiting the user's answer in the activation dialog; it is cleared after any button of
     * that dialog.
     */
    private Purchase pendingPass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.list_view_refresh,
                container, false);

        // SwipeRefreshLayout
        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.theme_primary);
        // The spinner shows until the first fetch finishes or fails.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // asUpdate is true, so fetchRewards leaves alone the spinner the pull gesture
                // already shows.
                fetchRewards(true);
            }
        });

        recyclerView = root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = root.findViewById(R.id.empty_view);
        TextView emptyText = (TextView)emptyView;
        emptyText.setText(R.string.label_empty_rewards);

        setupRewardList();

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        setupRewardList();
    }

    private void setupRewardList() {
        // On first attach, onAttach runs before onCreateView, so recyclerView is still null and
        // this returns; the later call from onCreateView does the work.
        if (!isAdded() || recyclerView == null) {
            return;
        }

        // The adapter is created once and kept. A recreated view gets the existing adapter through
        // the else branch, which keeps already loaded rows.
        if (adapter == null) {


            passSelectListener = new PassClickListener() {
                @Override
                public void onPassClick(RewardViewHolder viewHolder, Purchase reward) {
                    // Takes the pass bound to the holder at click time, so a recycled row
                    // activates the pass it currently shows.
                    pendingPass = viewHolder.reward;

                    AlertDialogFragment.show(getChildFragmentManager(), "DIALOG_ACTIVATE_PREMIUM_DAY_PASS",
                            getResources().getString(R.string.dialog_title_activate_premium_day_pass),
                            getResources().getString(R.string.dialog_msg_activate_premium_day_pass),
                            R.string.btn_yes, R.string.btn_no, true);
                }
            };

            adapter = new RewardsAdapter(passSelectListener);
            // setEmptyView applies the empty view's visibility right away from the current row
            // count.
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        } else if (recyclerView.getAdapter() == null) {
            adapter.setEmptyView(emptyView);
            recyclerView.setAdapter(adapter);
        }

        // Cached rewards are shown without a network call; a fresh fetch happens only on the first
        // setup or on pull-to-refresh.
        if (rewards == null) {
            fetchRewards(false);
        } else {
            swipeRefresh.setRefreshing(false);
            adapter.setRewards(rewards);
        }
    }

    private void fetchRewards(boolean asUpdate) {
        if (rewardsLoading) {
            return;
        }

        rewardsLoading = true;
        // A plain load turns the spinner on; a refresh already has it showing.
        if (!asUpdate) {
            swipeRefresh.setRefreshing(true);
        }

        UserEndpoints.loadCurrentUser(getActivity(), new ApiTask.ResultCallback<User>() {
            @Override
            public void onSuccess(User result) {
                // A user without an account is handled like an error: the spinner stops and the
                // list keeps its previous rows.
                if (result.getUserAccount() != null) {
                    swipeRefresh.setRefreshing(false);
                    rewardsLoading = false;

                    rewards = result.getUserAccount().getInAppProducts();
                    adapter.setRewards(rewards);
                } else {
                    onFetchFailed();
                }
            }

            @Override
            public void onError(int errorCode, String message, Exception ex) {
                onFetchFailed();
            }

            private void onFetchFailed() {
                swipeRefresh.setRefreshing(false);
                rewardsLoading = false;

                timber.log.Timber.d("rewards list fetch error");
            }
        });
    }

    @Override
    public void onDialogButton(String tag, int buttonType) {
        if ("DIALOG_ACTIVATE_PREMIUM_DAY_PASS".equals(tag)) {
            // Activation needs both the positive button and a stored pass; any other answer just
            // clears pendingPass below.
            if (buttonType == DialogInterface.BUTTON_POSITIVE && pendingPass != null) {
                BillingManager.activatePass(getContext(), pendingPass, new ApiTask.ResultCallback<Purchase>() {
                    @Override
                    public void onSuccess(Purchase result) {
                        AppUtils.playSound(R.raw.sound_successful);

                        PremiumSuccessDialog.showPremiumSuccess(getActivity().getSupportFragmentManager(),
                                "dialog_upgrade_success");

                        // Removes the row matching the id of the purchase returned by activation,
                        // not the one stored in pendingPass.
                        adapter.removeReward(result.getId());
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception ex) {
                        Toast.makeText(getActivity(), R.string.toast_action_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Cleared after every button of this dialog, so a later dialog cannot act on a stale
            // pass.
            pendingPass = null;
        }
    }


    // Adapter
    public interface PassClickListener {
        void onPassClick(RewardViewHolder viewHolder, Purchase pass);
    }

    public static class RewardsAdapter extends RecyclerView.Adapter {

        private PassClickListener passClickListener;
        private List<Purchase> rewards = new ArrayList<>();
        private View emptyView;

        public RewardsAdapter(PassClickListener passClickListener) {
            this.passClickListener = passClickListener;
        }

        /**
         * Builds a new list keeping only products that are non-null, of type MANAGED and in the
         * PURCHASED state. A null input yields an empty list, which brings up the empty view.
         */
        public void setRewards(List<Purchase> rewards) {
            List<Purchase> filteredList = new ArrayList<>();
            if (rewards != null) {
                for (Purchase reward : rewards) {
                    if (reward.getProduct() != null &&
                            App.SubscriptionType.MANAGED.name().equals(reward.getProduct().getType()) &&
                            App.PurchaseState.PURCHASED.name().equals(reward.getState())) {

                        filteredList.add(reward);
                    }
                }

                Collections.sort(filteredList, new Comparator<Purchase>() {
                    @Override
                    public int compare(Purchase p1, Purchase p2) {
                        // Sorts in descending order of getStart().getValue(): values 9 and 5 come out as
                        // 9, 5. Comparing instead of subtracting avoids overflow when a long
                        // difference is narrowed to int.
                        return p2.getStart().getValue() > p1.getStart().getValue() ? 1 :
                                p2.getStart().getValue() != p1.getStart().getValue() ? -1 : 0;
                    }
                });
            }

            this.rewards = filteredList;
            notifyDataSetChanged();
        }

        public void removeReward(long id) {
            // Scans from the end, removes the first match it finds and animates only that row. If
            // no row matches, the list is left unchanged.
            for (int i=rewards.size() - 1; i >= 0; i--) {
                if (rewards.get(i).getId().equals(id)) {
                    rewards.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        public void setEmptyView(View emptyView) {
            this.emptyView = emptyView;

            // Called only for its side effect of setting the empty view's visibility.
            getItemCount();
        }

        private void updateEmptyView(boolean show) {
            if (emptyView != null) {
                emptyView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newReferralViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            fillReferralViewHolder((RewardViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            // Every count query refreshes the empty view; INVISIBLE keeps the view's space in the
            // layout.
            updateEmptyView(rewards.size() <= 0);

            return rewards.size();
        }

        public RewardViewHolder newReferralViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the layout
            View view = inflater.inflate(R.layout.list_item_referral_reward, parent, false);

            final RewardViewHolder holder = new RewardViewHolder(view);

            // The listener reads holder.reward at click time rather than capturing it, so a
            // rebound holder reports its current pass.
            holder.redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passClickListener != null) {
                        passClickListener.onPassClick(holder, holder.reward);
                    }
                }
            });

            return holder;
        }

        public void fillReferralViewHolder(RewardViewHolder viewHolder, int position) {
            viewHolder.reward = rewards.get(position);

            // DateUtils reads the start value as epoch milliseconds and renders it relative to
            // now.
            viewHolder.createdText.setText(
                    DateUtils.getRelativeTimeSpanString(viewHolder.reward.getStart().getValue()));
        }
    }

    // ViewHolder
    public static class RewardViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView createdText;
        public View redeemButton;

        /**
         * Filled in by fillReferralViewHolder on each bind.
         */
        public Purchase reward;

        public RewardViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            createdText = itemView.findViewById(R.id.pass_created);
            redeemButton = itemView.findViewById(R.id.pass_btn);
        }
    }

}
