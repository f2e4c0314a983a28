package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.NumberFormat;

import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.BalanceUpdatedEvent;
import la.swapit.model.Sale;
import la.swapit.model.SalePage;
import la.swapit.services.BackgroundTaskService;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PaymentActionUtils;
import la.swapit.utils.Tracker;
import la.swapit.widgets.RoundedUrlImageView;

/**
 * The payment wallet: the balance BackgroundTaskService stores, its payout, and the user's escrow
 * payments, each opening its status screen. The Swapit Pay onboarding opens on the first visit.
 */
public class PaymentWalletActivity extends ToolbarActivity {

    private static final int REQUEST_PAYOUT = 1;
    private static final int REQUEST_PAYMENT_STATUS = 2;

    private SharedPreferences prefs;
    private TextView balanceView;
    private View payoutButton;
    private ViewGroup paymentContainer;
    private View loadingIndicator;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_wallet);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_wallet);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        balanceView = findViewById(R.id.wallet_balance_value);
        paymentContainer = findViewById(R.id.payment_list_container);
        loadingIndicator = findViewById(R.id.loading_indicator);
        emptyView = findViewById(R.id.empty_view);
        payoutButton = findViewById(R.id.btn_payout);
        payoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentWalletActivity.this, PaymentPayoutActivity.class);
                intent.putExtra("EXTRA_BALANCE_VALUE", getBalance());
                intent.putExtra("EXTRA_BALANCE_CURRENCY_CODE", prefs.getString("key_user_payment_wallet_currency", null));
                AppUtils.startActivityForResultMaybeAnimated(PaymentWalletActivity.this, intent, REQUEST_PAYOUT, false);
            }
        });

        // The stored balance shows at once; the refreshed one arrives as BalanceUpdatedEvent.
        bindBalance();
        BackgroundTaskService.updatePaymentWalletBalance(this);
        loadPayments(null);

        // PaymentOnboardingActivity turns this off when it opens.
        if (prefs.getBoolean("key_show_swapit_pay_onboarding", true)) {
            startActivity(new Intent(this, PaymentOnboardingActivity.class));
        }

        Tracker.getInstance().logScreen("Payment Wallet");
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BalanceUpdatedEvent event) {
        bindBalance();
    }

    /**
     * The balance is stored as text; a missing or unreadable one counts as 0.
     */
    private double getBalance() {
        try {
            return Double.parseDouble(prefs.getString("key_user_payment_wallet_balance", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void bindBalance() {
        double balance = getBalance();
        String currency = prefs.getString("key_user_payment_wallet_currency", null);
        String amount = NumberFormat.getInstance().format(balance);
        balanceView.setText(AppUtils.hasText(currency) ? currency + " " + CurrencyLocale.getCurrencySymbol(currency) + amount : amount);
        // PaymentPayoutActivity needs a currency, and only an amount above 0 can be paid out.
        payoutButton.setEnabled(balance > 0 && AppUtils.hasText(currency));
    }

    /**
     * Loads the payments page by page; a null cursor starts the list over.
     */
    private void loadPayments(final String cursor) {
        if (cursor == null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        new ApiTask<SalePage>(this, new ApiTask.ResultCallback<SalePage>() {
            @Override
            public void onSuccess(SalePage page) {
                if (cursor == null) paymentContainer.removeAllViews();
                if (page.getItems() != null) {
                    for (Sale sale : page.getItems()) {
                        paymentContainer.addView(bindPayment(sale));
                    }
                }
                if (page.getNextPageToken() != null) {
                    loadPayments(page.getNextPageToken());
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                    emptyView.setVisibility(paymentContainer.getChildCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(PaymentWalletActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected SalePage fetchData(Context context) throws IOException {
                return SwapApi.getService(context).listPayments().setCursor(cursor).execute();
            }
        }.execute();
    }

    private View bindPayment(final Sale sale) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.list_item_payment, paymentContainer, false);
        if (sale.getPostUser() != null && sale.getPostUser().getPost() != null) {
            ((RoundedUrlImageView) itemView.findViewById(R.id.thumbnail)).loadUrlWithActivity(this,
                    sale.getPostUser().getPost().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
            ((TextView) itemView.findViewById(R.id.title)).setText(sale.getPostUser().getPost().getTitle());
        }
        String action = sale.getCurrentState().getAction();
        ((TextView) itemView.findViewById(R.id.label_state)).setText(PaymentActionUtils.getLabelRes(action));
        ((TextView) itemView.findViewById(R.id.label_state)).setTextColor(PaymentActionUtils.getTextColor(this, action));
        ((TextView) itemView.findViewById(R.id.price)).setText(CurrencyLocale.getCurrencySymbol(sale.getCurrencyCode()) + NumberFormat.getInstance().format(sale.getPrice()));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PaymentStatusActivity loads the payment from its post and buyer.
                Intent intent = new Intent(PaymentWalletActivity.this, PaymentStatusActivity.class);
                intent.putExtra("EXTRA_POST_ID", sale.getPostId().longValue());
                intent.putExtra("EXTRA_USER_ID", sale.getPostUserId().longValue());
                AppUtils.startActivityForResultMaybeAnimated(PaymentWalletActivity.this, intent, REQUEST_PAYMENT_STATUS, false);
            }
        });
        return itemView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A payout or a changed payment moves the balance and the payment states.
        if ((requestCode == REQUEST_PAYOUT || requestCode == REQUEST_PAYMENT_STATUS) && resultCode == RESULT_OK) {
            BackgroundTaskService.updatePaymentWalletBalance(this);
            loadPayments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
