/*
 * Admin screen that lists coupon codes in pages of 50 and lets an admin add a new one. loadCoupons
 * fetches a page through AdminEndpointTasks and keeps the loading flag, endOfList and
 * nextPageToken as shared paging state, so overlapping or past-the-end requests are dropped. The
 * scroll listener asks for the next page near the bottom, and the swipe gesture is enabled only to
 * retry a failed first load. onInputConfirmed sends a new code and, on success, puts the returned
 * code at the top of CouponAdapter. Without the stored admin flag the screen finishes at once.
 */
package la.swapit.admin;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.api.CodePage;
import la.swapit.api.InviteCode;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

public class CouponCodesActivity extends ToolbarActivity {

    /**
     * loading blocks a second request while one is in flight. endOfList is set once the server
     * returns no next page token. nextPageToken is sent with the next request, and null means the
     * first page.
     */
    private boolean loading = false;
    private boolean endOfList = false;
    private String nextPageToken;

    /**
     * View elements
     */
    private SwipeRefreshLayout refreshLayout;

    private EditText couponCodeInput;
    private View addButton;
    private View loadingIndicator;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CouponAdapter adapter;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_coupons);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false)) {
            finish();
        } else {
            couponCodeInput = findViewById(R.id.input_coupon_code);
            addButton = findViewById(R.id.btn_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is ignored, so the button does nothing until AppUtils.hasText
                    // accepts the text; the text is then passed on as typed.
                    if (AppUtils.hasText(couponCodeInput.getText().toString())) {
                        onInputConfirmed(couponCodeInput.getText().toString());
                    }
                }
            });
            loadingIndicator = findViewById(R.id.loading_indicator);

            refreshLayout = ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout));
            // The swipe gesture starts off and is only turned on while no codes have loaded, so a
            // failed first page can be retried.
            refreshLayout.setEnabled(false);
            refreshLayout.setColorSchemeResources(R.color.theme_primary);
            refreshLayout.setRefreshing(true);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull always resets paging. It passes fromRefresh so loadCoupons does not
                    // set the refreshing state the gesture already shows.
                    loadCoupons(true, true);
                }
            });
            // init recycler view and list
            recyclerView = ((RecyclerView) findViewById(R.id.recycler_view));
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Scroll paging starts only once more than 20 codes are held. Example: with 50
                    // codes and item 31 the last visible, 50 - 31 = 19 items remain, which is
                    // within 20, so the next page is requested. Repeated scroll events are
                    // harmless because loadCoupons returns while loading or at the end of the
                    // list.
                    if (adapter.getItemCount() > 20) {
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        int amountOfItems = layoutManager.getItemCount();
                        int itemsUntilEnd = amountOfItems - lastVisibleItem;
                        if (itemsUntilEnd <= 20) {
                            loadCoupons(false, false);
                        }
                    }

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            adapter = new CouponAdapter();
            recyclerView.setAdapter(adapter);

            loadCoupons(false, true);
            Tracker.getInstance().logScreen("Coupon Codes List");
        }
    }

    private void loadCoupons(boolean fromRefresh, boolean reset) {
        Logger.log("loadCoupons");

        // Any call is dropped while a request is pending. A non-reset call is also dropped after
        // the last page, but a reset call still runs because it clears endOfList and the token
        // below.
        if (loading || (reset == false && endOfList)) {
            return;
        }
        this.loading = true;
        if (!fromRefresh) {
            refreshLayout.setRefreshing(true);
        }
        // Reset clears only the paging state, so the request starts from the first page; codes
        // already in the adapter stay.
        if (reset) {
            endOfList = false;
            nextPageToken = null;
        }
        Logger.log("loadCoupons started");
        AdminEndpointTasks.loadCoupons(this, new ApiTask.ResultCallback<CodePage>() {
            @Override
            public void onSuccess(CodePage result) {
                loading = false;
                if (result.getNextPageToken() == null) {
                    endOfList = true;
                    Logger.log("isEndOfList");
                }

                nextPageToken = result.getNextPageToken();
                // A page with no items becomes an empty list, so addItems still runs and marks the
                // adapter loaded, which lets the empty view show.
                adapter.addItems(result.getItems() == null ? new ArrayList<InviteCode>(0) : result.getItems());
                refreshLayout.setRefreshing(false);
                // After any successful page the pull gesture is switched off again, because retry
                // is offered only while nothing has loaded.
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                loading = false;
                refreshLayout.setRefreshing(false);
                Logger.log("coupon code list fetch error");
                // The retry toast and the pull gesture appear only when no codes are listed. A
                // failed later page just stops the spinner and waits for the next scroll.
                if (adapter.getItemCount() == 0) {
                    refreshLayout.setEnabled(true);
                    Toast.makeText(CouponCodesActivity.this, "Could not load coupon codes. Pull down to retry.", Toast.LENGTH_LONG).show();
                }
            }
        }, 50, nextPageToken);
    }

    /*
     * Coupon codes
     */

    private void onInputConfirmed(String couponCode) {
        setLoading(true);
        AdminEndpointTasks.addCoupon(this, new ApiTask.ResultCallback<InviteCode>() {
            @Override
            public void onSuccess(InviteCode result) {
                setLoading(false);
                couponCodeInput.setText("");
                // The code returned by the server goes to the top; insertItem skips it if the same
                // code string is already listed.
                adapter.insertItem(result, 0);
                Toast.makeText(CouponCodesActivity.this, "Coupon code successfully added!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                setLoading(false);
                Toast.makeText(CouponCodesActivity.this, "Coupon code could not be added!", Toast.LENGTH_SHORT).show();
            }
        }, couponCode);
    }

    private void setLoading(boolean isLoading) {
        // Both views use INVISIBLE rather than GONE, so neither collapses and the layout does not
        // shift when they swap.
        addButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * Recycler Adapter
     *
     */
    public static class CouponViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView nameView;
        public TextView dateView;

        public CouponViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Holds the codes in server order plus any added at the top, and reports an empty state
     * through emptyView once a page has arrived.
     */
    public static class CouponAdapter extends RecyclerView.Adapter {

        private NumberFormat numberFormat = NumberFormat.getInstance();
        private List<InviteCode> items = new ArrayList<>();
        private View emptyView;
        private boolean loaded = false;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((CouponViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void addItems(List<InviteCode> items) {
            loaded = true;
            this.items.addAll(items);
            // Inside this method, items is the parameter, so the range starts at the old size.
            // With 30 codes held and 50 added, the list grows to 80 and rows 30 to 79 are
            // announced.
            notifyItemRangeInserted(this.items.size() - items.size(), items.size());
        }

        public void insertItem(InviteCode item, int position) {
            // A position beyond the current size is ignored rather than passed to List.add.
            // Matching uses equals on getCode(), so a duplicate code leaves both the list and the
            // notifications untouched.
            if (position<=this.items.size()) {
                // skip codes that are already listed
                for (InviteCode inviteCode : items) {
                    if (inviteCode.getCode().equals(item.getCode())) {
                        return;
                    }
                }
                this.items.add(position, item);
                notifyItemInserted(position);
            }
        }

        private void setEmptyVisible(boolean visible) {
            // Nothing changes before the first page arrives, so the empty view does not appear
            // while loading; emptyView must also be non-null.
            if (emptyView != null && loaded) {
                emptyView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public CouponViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_coupon_code, parent, false);
            return new CouponViewHolder(view);
        }

        public void bindViewHolder(CouponViewHolder holder, final int position) {
            holder.nameView.setText(items.get(position).getCode());
            // getCreated().getValue() gives epoch milliseconds, which DateUtils turns into text
            // relative to now.
            holder.dateView.setText(DateUtils.getRelativeTimeSpanString(items.get(position).getCreated().getValue()));
        }

        @Override
        public int getItemCount() {
            // RecyclerView calls this often, so each call also re-syncs the empty view with the
            // current size.
            setEmptyVisible(items.size() <= 0);
            return items.size();
        }
    }

}
