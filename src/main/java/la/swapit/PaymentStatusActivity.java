/*
 * Shows the state of one sale between a post and a user, read by post and user id from the intent.
 * onCreate fetches a PostSale, and bindViews fills in the post summary, the price breakdown, a
 * staggered history of sale states, a notice for open states and the action buttons for the
 * current user's role. performAction sends an escrow action and rebinds with the returned Sale,
 * while a PaymentUpdateEvent for the shown payment fetches the whole sale again. Both paths set
 * RESULT_OK. The payment field keeps the last bound Sale so that a rebind adds only the states not
 * yet on screen.
 */
package la.swapit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import debug.log.Logger;
import la.swapit.model.PostSale;
import la.swapit.model.Sale;
import la.swapit.model.SaleState;
import la.swapit.billing.BillingActions;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.PaymentUpdateEvent;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PaymentActionUtils;
import la.swapit.widgets.RoundedUrlImageView;

public class PaymentStatusActivity extends ToolbarActivity {
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");

    private long postId;
    private long userId;
    /**
     * Read from default shared preferences under "key_user_id", 0 when absent; it is compared with
     * the transaction id to choose between the buyer and seller views.
     */
    private long currentUserId;

    private ViewGroup historyContainer;
    private LinearLayout actionContainer;
    private View loadingIndicator;

    /**
     * Stays null until the first fetch succeeds; the event handler checks this before reading it.
     */
    private PostSale transaction;
    /**
     * The Sale last drawn by bindViews, null before the first bind; bindViews compares it with the
     * new one, and the support menu item depends on it.
     */
    private Sale payment;

    /**
     * Queues the delayed row inserts; a full rebuild cancels any pending ones with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    /**
     * Notice row for an open state, reused across binds; it is taken out before new rows are
     * appended so that it can be posted again last.
     */
    private View infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_status);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
        userId = getIntent().getLongExtra("EXTRA_USER_ID", 0);
        // Missing extras read back as 0, so a screen without both ids closes at once.
        if (postId == 0 || userId == 0) {
            finish();
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        currentUserId = settings.getLong("key_user_id", 0);

        historyContainer = findViewById(R.id.payment_history_container);
        actionContainer = findViewById(R.id.payment_action_container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        loadTransaction();

        Tracker.getInstance().logScreen("Payment Status");
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PaymentUpdateEvent event) {
        Logger.log("PaymentUpdatedEvent");
        // Ignores events that arrive before the first load or that belong to another payment.
        if (transaction == null || event.payment.paymentId != transaction.getPayment().getId()) return;
        Logger.log("PaymentUpdatedEvent loadPostUser");
        loadTransaction();
        setResult(Activity.RESULT_OK);
    }

    private void loadTransaction() {
        SwapApi.fetchPostSale(this, new ApiTask.ResultCallback<PostSale>() {
            @Override
            public void onSuccess(PostSale postSale) {
                // Puts the post into the app-wide item cache, keyed the way
                // PaymentSuccessfulActivity reads it back by post id.
                App.getInstance().putItem(postSale.getPost());
                transaction = postSale;
                findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
                findViewById(R.id.post_info_container).setVisibility(View.VISIBLE);
                bindViews();
                // Rebuilds the menu so onPrepareOptionsMenu sees the now non-null payment and
                // shows the support item.
                invalidateOptionsMenu();
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                // Only the spinner is hidden; the post info container stays hidden, so the screen
                // remains empty.
                findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
            }
        }, postId, userId);
    }

    private void bindViews() {
        // Buyer when the transaction id equals the stored user id; this picks the fee side, the
        // icons and the notice texts.
        final boolean isBuyer = transaction.getId() == currentUserId;
        final NumberFormat numberFormat = NumberFormat.getInstance();

        ((RoundedUrlImageView) findViewById(R.id.post_thumbnail))
                .loadUrlWithActivity(PaymentStatusActivity.this, transaction.getPost().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
        ((TextView) findViewById(R.id.payment_post_title)).setText(transaction.getPost().getTitle());
        ((TextView) findViewById(R.id.payment_price_value)).setText(CurrencyLocale.getCurrencySymbol(transaction.getPayment().getCurrencyCode()) + numberFormat.format(transaction.getPayment().getPrice()));
        ((TextView) findViewById(R.id.payment_reference_value)).setText(String.valueOf(transaction.getPayment().getId()));
        findViewById(R.id.post_inner_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentStatusActivity.this, PostDetailActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                AppUtils.startActivityMaybeAnimated(PaymentStatusActivity.this, intent, false);
            }
        });

        // The buyer is shown the charge added to the price, and the seller the charge taken off
        // it. For example, with price 100 and chargeTo 5 the seller gets fee -5, a fee row of "-
        // 5" and a total of 95.
        double fee = isBuyer ? transaction.getPayment().getChargeFromAmount() : -transaction.getPayment().getChargeToAmount();
        // The fee row rounds the absolute fee to whole units, but the total below uses the
        // unrounded fee: chargeFrom 2.5 shows a fee of 3 and a total of 102.5.
        if (fee != 0) {
            ((TextView) findViewById(R.id.payment_fee_value)).setText((fee < 0 ? "- " : "") + CurrencyLocale.getCurrencySymbol(transaction.getPayment().getCurrencyCode()) + numberFormat.format(Math.round(Math.abs(fee))));
            findViewById(R.id.payment_fee_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.payment_fee_container).setVisibility(View.GONE);
        }

        double total = transaction.getPayment().getPrice() + fee;
        ((TextView) findViewById(R.id.payment_price_total_value)).setText(transaction.getPayment().getCurrencyCode() + " " + CurrencyLocale.getCurrencySymbol(transaction.getPayment().getCurrencyCode()) + numberFormat.format(total));

        int preRenderedCount = 0;
        // Passing null on the first bind forces a full rebuild. On a match, the rows for the old
        // states are already on screen and only the extra ones are drawn.
        if (hasSameTrailingStates(transaction.getPayment().getStateHistory(), payment != null ? payment.getStateHistory() : null)) {
            // payment is non-null here because a match requires a previous list.
            preRenderedCount = payment.getStateHistory().size();
            if (infoView != null) historyContainer.removeView(infoView);
        } else {
            handler.removeCallbacksAndMessages(null);
            // Mismatch: pending inserts are cancelled and every row is redrawn from scratch.
            historyContainer.removeAllViews();
        }

        int delay = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Replaced only after the comparison above, which needs the old Sale.
        payment = transaction.getPayment();
        // Starts below the already drawn tail of the list and walks to index 0. Example: 3 states
        // shown before and 5 now gives indices 1 then 0, added after 0 and 80 ms.
        for (int x = payment.getStateHistory().size() - 1 - preRenderedCount; x >= 0; x--, delay++) {
            SaleState state = payment.getStateHistory().get(x);
            final View itemView = inflater.inflate(R.layout.list_item_payment_state, historyContainer, false);

            // Uses the first config whose action name matches. A NONE counterpart gets a square
            // icon picked by role; otherwise it gets the avatar of the transaction user (BUYER) or
            // the post owner. With no match, the thumbnail keeps its inflated look.
            for (final PaymentActionUtils.ActionConfig config : PaymentActionUtils.actionConfigs) {
                if (config.action.name().equals(state.getAction())) {
                    if (config.counterpart == PaymentActionUtils.ActionParty.NONE) {
                        ((RoundedUrlImageView) itemView.findViewById(R.id.thumbnail)).setOval(false);
                        ((RoundedUrlImageView) itemView.findViewById(R.id.thumbnail)).setImageResource(PaymentActionUtils.getStatusDetailIconRes(config.action.name(), isBuyer));
                    } else {
                        ((RoundedUrlImageView) itemView.findViewById(R.id.thumbnail)).loadUrlWithActivity(this, config.counterpart == PaymentActionUtils.ActionParty.BUYER ? transaction.getUser().getThumbImageUrl() : transaction.getPost().getUser().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
                    }
                    break;
                }
            }

            ((TextView) itemView.findViewById(R.id.label_state)).setText(PaymentActionUtils.getLabelRes(state.getAction()));
            ((TextView) itemView.findViewById(R.id.label_state)).setTextColor(PaymentActionUtils.getTextColor(this, state.getAction()));
            ((TextView) itemView.findViewById(R.id.label_date)).setText(dateFormat.format(new Date(state.getCreated().getValue())));
            ((ImageView) itemView.findViewById(R.id.icon_state)).setImageResource(PaymentActionUtils.getStatusIconRes(state.getAction()));
            
            // The row is inflated unattached and only added when its delayed runnable runs, so
            // rows appear one by one 80 ms apart.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    historyContainer.addView(itemView);
                }
            }, delay * 80);
        }

        // After the loop, delay equals the number of rows added, so the notice is posted just
        // after the last of them.
        if (PaymentActionUtils.isOpen(payment.getCurrentState().getState())) {
            if (infoView == null)
                infoView = inflater.inflate(R.layout.list_item_payment_state_info, historyContainer, false);
            ((ImageView) infoView.findViewById(R.id.icon)).setImageResource(PaymentActionUtils.getNoticeIconRes(payment.getCurrentState().getAction(), isBuyer));
            ((TextView) infoView.findViewById(R.id.label_state)).setText(PaymentActionUtils.getInfoTitleRes(payment.getCurrentState().getAction(), isBuyer));
            ((TextView) infoView.findViewById(R.id.label_date)).setText(PaymentActionUtils.getInfoDescriptionRes(payment.getCurrentState().getAction(), isBuyer));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    historyContainer.addView(infoView);
                }
            }, delay * 80);
        } else {
            // The old notice was already removed above, so dropping the reference is enough when
            // the state is closed.
            infoView = null;
        }

        // Buttons are always rebuilt from scratch, unlike the history rows.
        actionContainer.removeAllViews();
        if (payment.getActions() != null) {
            final PaymentActionUtils.ActionParty actor = transaction.getId() == currentUserId ? PaymentActionUtils.ActionParty.BUYER : PaymentActionUtils.ActionParty.SELLER;
            // Walks the configs from last to first, so the buttons appear in reverse config order.
            // Each button must be listed in the sale's actions and belong to the current role.
            for (int x = PaymentActionUtils.actionConfigs.size() - 1; x >= 0; x--) {
                final PaymentActionUtils.ActionConfig config = PaymentActionUtils.actionConfigs.get(x);
                if (payment.getActions().contains(config.action.name()) && config.actor == actor) {
                    final Button button;
                    // MAIN actions get the themed button style; the others use the default style.
                    if (config.visibility == PaymentActionUtils.ActionVisibility.MAIN) {
                        button = new AppCompatButton(new ContextThemeWrapper(this, R.style.ThemedButton));
                    } else {
                        button = new AppCompatButton(this);
                    }
                    button.setText(PaymentActionUtils.getButtonRes(config.action.name()));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performAction(config.action);
                        }
                    });
                    // Zero width with weight 1 splits the row evenly among the buttons.
                    actionContainer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
        }
        // A CHARGED sale adds a rating button after the action buttons; for now it only shows a
        // toast.
        if (App.EscrowStatus.CHARGED.name().equals(payment.getCurrentState().getState())) {
            final Button button = new AppCompatButton(new ContextThemeWrapper(this, R.style.ThemedButton));
            button.setText(transaction.getId() == currentUserId ? R.string.btn_rate_seller : R.string.btn_rate_buyer);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(PaymentStatusActivity.this, R.string.label_coming_soon, Toast.LENGTH_SHORT).show();
                }
            });
            actionContainer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The buttons are hidden while the request runs so an action can't be sent twice. On success
     * they come back rebuilt for the new state, on error as they were.
     */
    private void performAction(App.EscrowAction action) {
        actionContainer.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        BillingActions.executeAction(this, new ApiTask.ResultCallback<Sale>() {
            @Override
            public void onSuccess(Sale payment) {
                loadingIndicator.setVisibility(View.GONE);
                actionContainer.setVisibility(View.VISIBLE);
                // Only the payment is replaced, and the post and user from the first fetch are
                // kept. Rebinding then adds just the new states, because payment still holds the
                // previous Sale.
                transaction.setPayment(payment);
                bindViews();
                setResult(Activity.RESULT_OK);
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                actionContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(PaymentStatusActivity.this, R.string.toast_action_error, Toast.LENGTH_SHORT).show();
            }
        }, transaction.getPayment().getId(), action);
    }

    // True when the already shown states still match, so only the new ones need to be added
    private boolean hasSameTrailingStates(List<SaleState> current, List<SaleState> previous) {
        // A shorter new list cannot extend the old one. Only getState() is compared, not the
        // action or the date.
        if (previous == null || current.size() < previous.size()) return false;
        // Reversed copies put the last element of each list at index 0, so the loop compares the
        // last previous.size() entries. For example, [B,C] then [A,B,C] matches, while [A,X,C]
        // does not.
        List<SaleState> al = new ArrayList<>(current);
        Collections.reverse(al);
        List<SaleState> bl = new ArrayList<>(previous);
        Collections.reverse(bl);
        for (int x = 0; x < bl.size(); x++)
            if (!al.get(x).getState().equals(bl.get(x).getState())) return false;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payment_status, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Support is offered only once a Sale is bound, because the email below needs its id.
        menu.findItem(R.id.action_contact_support).setVisible(payment != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_contact_support:
                // The payment id is formatted into both the email subject and the body.
                AppUtils.sendEmail(this, getResources().getString(R.string.support_email), getResources().getString(R.string.support_email_subject_payment, payment.getId()), getResources().getString(R.string.support_email_body_payment, payment.getId()));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
