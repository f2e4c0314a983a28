package la.swapit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.util.Locale;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.R;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.NoContentException;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.PostSale;
import la.swapit.model.Sale;

/**
 * escrow pay: the sale preview of a post, paying it by card (a Stripe token the backend charges
 * into escrow) or Android Pay, the escrow actions and the wallet payout.
 */
public class BillingActions {

    /**
     * The screen that pays: it holds the Google API client and hears how the payment ended.
     */
    public interface PaymentListener {
        GoogleApiClient getApiClient();

        /**
         * cardRejected is true when the card could not be tokenised, false when the backend refused
         * the payment.
         */
        void onPaymentError(boolean cardRejected, int errorCode);

        /**
         * paymentId is the id of the sale the backend holds in escrow.
         */
        void onPaymentSuccess(long paymentId);
    }

    /**
     * What is paid for: one post, its total price and currency.
     */
    public static class PaymentItem {
        private Long postId;
        private double price;
        private String currencyCode;
        private int quantity;
        private String title;

        public PaymentItem(Long postId, double price, String currencyCode, int quantity, String title) {
            this.postId = postId;
            this.price = price;
            this.currencyCode = currencyCode;
            this.quantity = quantity;
            this.title = title;
        }

        public double getPrice() {
            return price;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }
    }

    private static final String STRIPE_PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";

    private Activity activity;
    private PaymentListener listener;

    private BillingActions(Activity activity) {
        this.activity = activity;
        this.listener = (PaymentListener) activity;
    }

    /**
     * The activity must be a PaymentListener.
     */
    public static BillingActions getInstance(Activity activity) {
        return new BillingActions(activity);
    }

    public Wallet.WalletOptions getWalletOptions() {
        return new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
    }

    /**
     * Asks the wallet whether the user can pay with Android Pay; the client must be connected.
     */
    public void checkReadyToPay(GoogleApiClient apiClient, ResultCallback<BooleanResult> callback) {
        Wallet.Payments.isReadyToPay(apiClient).setResultCallback(callback);
    }

    public MaskedWalletRequest createMaskedWalletRequest(PaymentItem item) {
        return MaskedWalletRequest.newBuilder()
                .setMerchantName(activity.getString(R.string.app_name))
                .setCurrencyCode(item.currencyCode)
                .setEstimatedTotalPrice(String.format(Locale.US, "%.2f", item.price * item.quantity))
                .build();
    }

    /**
     * Results of screens this class starts (it starts none).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Tokenises the card with Stripe, then has the backend charge the token for the post into
     * escrow.
     */
    public void submitCard(final PaymentItem item, Card card) {
        Logger.log("submitCard for post " + item.postId + ": " + item.title);
        new Stripe(activity, STRIPE_PUBLISHABLE_KEY).createToken(card, new TokenCallback() {
            @Override
            public void onSuccess(Token token) {
                createPayment("STRIPE", token.getId(), item.postId);
            }

            @Override
            public void onError(Exception error) {
                Logger.warn(error, "Card token error");
                listener.onPaymentError(true, 0);
            }
        });
    }

    private void createPayment(final String tokenType, final String token, final Long postId) {
        new ApiTask<Sale>(activity, new ApiTask.ResultCallback<Sale>() {
            @Override
            public void onSuccess(Sale result) {
                listener.onPaymentSuccess(result.getId());
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                listener.onPaymentError(false, statusCode);
            }
        }) {
            @Override
            protected Sale fetchData(Context context) throws IOException {
                Sale sale = SwapApi.getService(context).createPayment(tokenType, token, postId).execute();
                if (sale == null) throw new NoContentException();
                return sale;
            }
        }.execute();
    }

    /**
     * The post with the payment it would take: price, currency and the buyer's charge.
     */
    public static void fetchPostSale(Context context, ApiTask.ResultCallback<PostSale> callback, final long postId) {
        new ApiTask<PostSale>(context, callback) {
            @Override
            protected PostSale fetchData(Context context) throws IOException {
                PostSale postSale = SwapApi.getService(context).getPaymentPre(postId).execute();
                if (postSale == null) throw new NoContentException();
                return postSale;
            }
        }.execute();
    }

    public static void executeAction(Context context, ApiTask.ResultCallback<Sale> callback, final Long paymentId,
                                     final App.EscrowAction action) {
        new ApiTask<Sale>(context, callback) {
            @Override
            protected Sale fetchData(Context context) throws IOException {
                Sale sale = SwapApi.getService(context).performPaymentAction(paymentId, action.name()).execute();
                if (sale == null) throw new NoContentException();
                return sale;
            }
        }.execute();
    }

    /**
     * Withdraws the amount from the user's wallet to the given name and address.
     */
    public static void requestPayout(Context context, ApiTask.ResultCallback<Void> callback, final double amount,
                                     final String currencyCode, final String name, final String address) {
        new ApiTask<Void>(context, callback) {
            @Override
            protected Void fetchData(Context context) throws IOException {
                SwapApi.getService(context).createPayout(amount, name, currencyCode, address).execute();
                return null;
            }
        }.execute();
    }
}
