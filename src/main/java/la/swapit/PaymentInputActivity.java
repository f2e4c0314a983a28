/*
 * Collects payment for one post: it loads the post's price and fee, chooses between Android Pay
 * and manual card entry, submits the card through BillingActions and hands the outcome to a
 * success screen. At start-up two asynchronous answers race: the post sale fetched in
 * loadPostInfo, and the readiness answer requested once the Google API client connects. The
 * payment section is shown by whichever of them arrives second, because it needs both paymentItem
 * and androidPayAvailable. As the billing payment listener, onPaymentSuccess closes the screen and
 * onPaymentError unlocks the card form, and the billing object gets first chance at activity
 * results.
 */
package la.swapit;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;

import java.text.NumberFormat;

import debug.log.Logger;
import la.swapit.model.PostSale;
import la.swapit.billing.BillingActions;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.widgets.RoundedUrlImageView;

/**
 * Implements the client connection callbacks so a successful connect starts the Android Pay check
 * and a failed one falls back to card entry, and the billing listener for payment outcomes.
 */
public class PaymentInputActivity extends ToolbarActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, BillingActions.PaymentListener {

    private CardInputWidget cardInputWidget;
    private SupportWalletFragment walletFragment;
    private Button sendButton;

    /**
     * Must be nonzero; onCreate closes the screen otherwise.
     */
    private long postId;
    /**
     * Read from preferences with 0 as the default and only passed on to the success screen.
     */
    private long userId;
    /**
     * Fee from the loaded post sale; stays 0 until loadPostInfo succeeds.
     */
    private double fee;

    private GoogleApiClient apiClient;
    /**
     * Null means the readiness check has not answered yet; it becomes true or false in onResult or
     * onConnectionFailed.
     */
    private Boolean androidPayAvailable = null;
    /**
     * Set only when the post sale loads; while it is null the availability callbacks hold back and
     * leave showing the UI to loadPostInfo.
     */
    private BillingActions.PaymentItem paymentItem;

    private BillingActions billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_input);

        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra reads as 0, so the activity closes before building any views, listeners
        // or API client.
        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
        if (postId == 0) {
            finish();
            return;
        }

        userId = PreferenceManager.getDefaultSharedPreferences(this).getLong("key_user_id", 0);
        cardInputWidget = findViewById(R.id.card_input_widget);
        // The watcher refers to sendButton, which is assigned further down; this works because it
        // only runs on later edits. The button is enabled only while the widget yields a complete
        // card.
        addTextWatcherToChildren(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(cardInputWidget.getCard() != null);
            }
        }, cardInputWidget);

        walletFragment = ((SupportWalletFragment) getSupportFragmentManager().findFragmentById(
                R.id.wallet_fragment));
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCard returns null while the entered data is incomplete or invalid; then
                // nothing is submitted and the form is left as it is.
                Card card = cardInputWidget.getCard();
                if (card == null) {
                    // Do not continue token creation.
                    Logger.log("Invalid Card Data");
                } else {
                    submitCardPayment(card);
                }
            }
        });

        billing = BillingActions.getInstance(this);

        // The client must exist before any connection callback, which is what starts the
        // availability check; loadPostInfo runs alongside it, and either order of their answers is
        // handled.
        buildApiClient();
        loadPostInfo();

        Tracker.getInstance().logScreen("Payment Input");
    } // onCreate

    /**
     * Walks the view tree depth first and attaches the same watcher to every EditText under
     * viewGroup, so an edit in any inner field of the card widget re-checks the card; views that
     * are neither EditText nor ViewGroup are skipped.
     */
    private void addTextWatcherToChildren(TextWatcher textWatcher, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).addTextChangedListener(textWatcher);
            } else if (child instanceof ViewGroup) {
                addTextWatcherToChildren(textWatcher, (ViewGroup) child);
            }
        }
    } // addTextWatcherToChildren

    /**
     * Same depth-first walk as addTextWatcherToChildren, but it enables or disables only the
     * EditText descendants; used to lock the card fields while a payment is pending.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setEnabled(enabled);
            } else if (child instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) child);
            }
        }
    } // setChildrenEnabled

    private void loadPostInfo() {
        BillingActions.fetchPostSale(this, new ApiTask.ResultCallback<PostSale>() {
            @Override
            public void onSuccess(PostSale result) {
                App.getInstance().putItem(result.getPost());

                // Loading is done: hide the spinner and the reference area and show the post
                // details.
                findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
                findViewById(R.id.payment_reference_container).setVisibility(View.GONE);
                findViewById(R.id.post_info_container).setVisibility(View.VISIBLE);

                // Default-locale number format, e.g. 1234.5 shows as "1,234.5" in an English
                // locale.
                NumberFormat nf = NumberFormat.getInstance();

                ((RoundedUrlImageView) findViewById(R.id.post_thumbnail))
                        .loadUrlWithActivity(PaymentInputActivity.this, result.getPost().getThumbImageUrl(),
                                RoundedUrlImageView.ImageScale.CENTER_CROP);
                ((TextView) findViewById(R.id.payment_post_title)).setText(result.getPost().getTitle());
                ((TextView) findViewById(R.id.payment_price_value)).setText(
                        CurrencyLocale.getCurrencySymbol(result.getPayment().getCurrencyCode()) +
                                nf.format(result.getPayment().getPrice()));

                // Kept in a field because onPaymentSuccess passes it on. A negative fee is shown
                // as "- " plus the symbol and the absolute value, e.g. -2.4 shows as "- $2.4" for
                // a dollar symbol.
                fee = result.getPayment().getChargeFromAmount();
                if (fee != 0) {
                    ((TextView) findViewById(R.id.payment_fee_value)).setText(
                            (fee < 0 ? "- " : "") +
                            CurrencyLocale.getCurrencySymbol(result.getPayment().getCurrencyCode()) +
                            nf.format(Math.abs(fee)));
                    findViewById(R.id.payment_fee_container).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.payment_fee_container).setVisibility(View.GONE);
                }

                // The total charged is price plus fee: price 20 with fee 2.4 gives 22.4, and with
                // fee -2.4 it gives 17.6.
                double price = result.getPayment().getPrice();
                double totalPrice = price + fee;

                ((TextView) findViewById(R.id.payment_price_total_value)).setText(
                        result.getPayment().getCurrencyCode() + " " +
                        CurrencyLocale.getCurrencySymbol(result.getPayment().getCurrencyCode()) + nf.format(totalPrice));

                // The item carries the total, not the bare price; onPaymentSuccess later gets the
                // price back as total minus fee.
                paymentItem = new BillingActions.PaymentItem(result.getPost().getId(),
                        totalPrice, result.getPayment().getCurrencyCode(), 1, result.getPost().getTitle());

                // If the availability answer has already arrived, show the matching payment UI
                // now; otherwise checkAndroidPayAvailability does it when its answer comes.
                if (androidPayAvailable != null) {
                    if (androidPayAvailable) {
                        showAndroidPay();
                    } else {
                        showCardOnly();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Exception exception) {
                // Only the spinner is hidden; paymentItem stays null, so neither availability path
                // shows the payment section.
                findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
                Toast.makeText(App.getInstance().getApplicationContext(),
                        "Error loading post: " + errorCode, Toast.LENGTH_LONG).show();
            }
        }, postId);
    } // loadPostInfo

    // Build a Google API client
    private void buildApiClient() {
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and registers
        // this activity as the failure listener, which is how onConnectionFailed gets called;
        // addConnectionCallbacks routes a successful connect to onConnected.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Wallet.API, billing.getWalletOptions())
                .build();
    } // buildApiClient

    // Check if Android Pay is available
    private void checkAndroidPayAvailability() {
        Logger.log("checkAndroidPayAvailability");
        billing.checkReadyToPay(apiClient, new ResultCallback<BooleanResult>() {
            @Override
            public void onResult(BooleanResult result) {
                Logger.log("checkAndroidPayAvailability " + "result: "
                        + result.getStatus().toString() + ", val: " + result.getValue());
                // Counts as available only when the call succeeded and returned true; a failed
                // status means unavailable.
                androidPayAvailable = result.getStatus().isSuccess() && result.getValue();
                // If the post sale has not loaded yet, nothing is shown here, and loadPostInfo
                // applies this stored answer later.
                if (paymentItem != null) {
                    if (androidPayAvailable) {
                        showAndroidPay();
                    } else {
                        showCardOnly();
                    }
                }
            }
        });
    } // checkAndroidPayAvailability

    /**
     * Shows the wallet area with card entry folded under a tappable label, and gives the wallet
     * fragment a masked wallet request built from paymentItem, so it must only run once
     * paymentItem is set.
     */
    private void showAndroidPay() {
        findViewById(R.id.payment_label).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_container).setVisibility(View.VISIBLE);
        findViewById(R.id.wallet_container).setVisibility(View.VISIBLE);

        findViewById(R.id.card_label_container).setOnClickListener(new View.OnClickListener() {
            // Each new listener starts collapsed, so the first tap opens card entry and the next
            // tap closes it.
            private boolean expanded = false;
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                toggleCardInput(expanded);
            }
        });
        walletFragment.updateMaskedWalletRequest(billing.createMaskedWalletRequest(paymentItem));
    } // showAndroidPay

    /**
     * Without Android Pay the card form is opened straight away, and the label gets no toggle
     * listener.
     */
    private void showCardOnly() {
        findViewById(R.id.payment_label).setVisibility(View.VISIBLE);
        findViewById(R.id.payment_container).setVisibility(View.VISIBLE);
        toggleCardInput(true);
    } // showCardOnly

    /**
     * Also switches the arrow icon to up when open and down when closed.
     */
    private void toggleCardInput(boolean expanded) {
        findViewById(R.id.card_input_widget_container).setVisibility(
                expanded ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.icon_card_input)).setImageResource(expanded ?
                R.drawable.ic_payment_up_arrow : R.drawable.ic_payment_down_arrow);
    } // toggleCardInput

    /**
     * Hands the card to billing, then locks the fields and replaces the send button with a spinner
     * until onPaymentError restores them or onPaymentSuccess closes the screen.
     */
    private void submitCardPayment(Card card) {
        billing.submitCard(paymentItem, card);

        setChildrenEnabled(false, cardInputWidget);
        sendButton.setVisibility(View.GONE);
        findViewById(R.id.loading_indicator_card).setVisibility(View.VISIBLE);
    } // submitCardPayment

    @Override
    public void onPaymentSuccess(long receiptKey) {
        // The next screen gets the fee and the base price separately; with a total of 22.4 and a
        // fee of 2.4, the price sent is 20.
        Intent intent = new Intent(this, PaymentSuccessfulActivity.class);
        intent.putExtra("EXTRA_POST_ID", postId);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_PAYMENT_ID", receiptKey);
        intent.putExtra("EXTRA_PAYMENT_CHARGE", fee);
        intent.putExtra("EXTRA_PAYMENT_PRICE", paymentItem.getPrice() - fee);
        intent.putExtra("EXTRA_PAYMENT_CURRENCY", paymentItem.getCurrencyCode());
        AppUtils.startActivityMaybeAnimated(this, intent, false);
        // RESULT_OK is set before finishing so the caller sees that the payment went through; the
        // isFinishing check avoids calling finish a second time.
        setResult(RESULT_OK);
        if (!isFinishing()) finish();
    } // onPaymentSuccess

    @Override
    public void onPaymentError(boolean random, int errorCode) {
        Toast.makeText(App.getInstance().getApplicationContext(),
                "Error processing payment: " + errorCode, Toast.LENGTH_LONG).show();
        setChildrenEnabled(true, cardInputWidget);
        sendButton.setVisibility(View.VISIBLE);
        findViewById(R.id.loading_indicator_card).setVisibility(View.GONE);
        setResult(RESULT_CANCELED);
    } // onPaymentError

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing handles the result first; only results it does not handle go to the superclass.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    } // onActivityResult

    @Override
    public void onConnected(Bundle bundle) {
        // Readiness can only be asked once the client is connected, so the check starts here.
        checkAndroidPayAvailability();
    } // onConnected

    @Override
    public void onConnectionSuspended(int i) {
    } // onConnectionSuspended

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With no client, Android Pay is treated as unavailable, and card entry is shown if the
        // post has already loaded.
        androidPayAvailable = false;
        if (paymentItem != null) showCardOnly();
    } // onConnectionFailed

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The toolbar up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    } // onOptionsItemSelected

    @Override
    public GoogleApiClient getApiClient() {
        return apiClient;
    } // getApiClient

} // class PaymentInputActivity
