package la.swapit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import la.swapit.chat.PostMessageDbAdapter;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Post;
import la.swapit.model.Sale;
import la.swapit.services.BackgroundTaskService;
import la.swapit.services.MyFirebaseMessagingService;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.PaymentActionParser;
import la.swapit.utils.PaymentActionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Escrow pay from a post's detail, the payment status and its escrow actions on both
 * sides, the seller's wallet and payout, and the escrow pay onboarding. Each test has accounts of
 * its own (the backend stand-in keeps every test's payments and balances).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private static final double LATITUDE = -41.2865, LONGITUDE = 174.7762;

    /**
     * The buyer's pay button on the post's detail opens the payment screen; an incomplete
     * card is refused before anything is sent, a complete one is paid into escrow, and the success
     * screen (price and currency) leads to the payment's status, held, where the buyer may cancel
     * the hold.
     */
    @Test
    public void payFromPostDetail() throws Exception {
        AppTestHarness.setUpDevice();
        final Post post = postOf("paymentjobs.seller45@example.com", "Kettle", 30);
        AppTestHarness.signIn("paymentjobs.buyer45@example.com");
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(context(), PostDetailActivity.class).putExtra("EXTRA_POST_ID", post.getId())).setup().get();
        AppTestHarness.waitFor("the pay button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.btn_pay).isShown();
            }
        });
        detail.findViewById(R.id.btn_pay).performClick();
        final PaymentInputActivity pay = AppTestHarness.nextActivity(detail, PaymentInputActivity.class);
        AppTestHarness.waitFor("the sale preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.findViewById(R.id.post_info_container).isShown();
            }
        });

        // The wallet is not ready to pay, so the card form shows open, without the wallet
        AppTestHarness.waitFor("the card form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.findViewById(R.id.card_input_widget_container).isShown();
            }
        });
        assertFalse(pay.findViewById(R.id.wallet_container).isShown());
        // Pay by card; a card without expiry and CVC: pay stays off, and a press sends nothing
        pay.findViewById(R.id.card_label_container).performClick();
        ((EditText) pay.findViewById(R.id.et_card_number)).setText("4242424242424242");
        assertFalse(pay.findViewById(R.id.btn_send).isEnabled());
        pay.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.findViewById(R.id.btn_send).isShown());
        assertNull(shadowOf(pay).getNextStartedActivity());

        ((EditText) pay.findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) pay.findViewById(R.id.et_cvc_number)).setText("123");
        assertTrue(pay.findViewById(R.id.btn_send).isEnabled());
        pay.findViewById(R.id.btn_send).performClick();
        PaymentSuccessfulActivity done = AppTestHarness.nextActivity(pay, PaymentSuccessfulActivity.class);
        // It stays open with the price and currency the payment screen hands on
        assertFalse(done.isFinishing());
        assertTrue(AppTestHarness.visibleTexts(done.getWindow().getDecorView()).contains("EUR " + CurrencyLocale.getCurrencySymbol("EUR") + "30"));

        done.findViewById(R.id.btn_status).performClick();
        PaymentStatusActivity status = AppTestHarness.nextActivity(done, PaymentStatusActivity.class);
        awaitActions(status, R.string.btn_payment_action_cancel_hold_buyer);
        assertTrue(history(status).contains(status.getString(R.string.label_payment_action_pay)));
    }

    /**
     * The seller sees release and cancel on a held payment and releases it; the buyer's open
     * status screen follows the PAYMENT_UPDATE push to receive and dispute, and receiving the item
     * charges the payment, after which only rating is left.
     */
    @Test
    public void escrowActionsOfBuyerAndSeller() throws Exception {
        AppTestHarness.setUpDevice();
        String seller = "paymentjobs.seller46@example.com", buyer = "paymentjobs.buyer46@example.com";
        Post post = postOf(seller, "Lamp", 40);
        long buyerId = AppTestHarness.signIn(buyer).getId();
        Sale sale = pay(post.getId());
        PaymentStatusActivity buyerScreen = openStatus(post.getId(), buyerId);
        awaitActions(buyerScreen, R.string.btn_payment_action_cancel_hold_buyer);

        // The seller's device
        long sellerId = AppTestHarness.signIn(seller).getId();
        PaymentStatusActivity sellerScreen = openStatus(post.getId(), buyerId);
        awaitActions(sellerScreen, R.string.btn_payment_action_cancel_hold_seller, R.string.label_payment_action_release_item);
        press(sellerScreen, R.string.label_payment_action_release_item);
        awaitActions(sellerScreen);
        assertTrue(history(sellerScreen).contains(sellerScreen.getString(R.string.label_payment_action_release_item)));

        // The buyer's device gets the push of the release
        AppTestHarness.signIn(buyer);
        push(new JSONObject().put("payment_id", sale.getId()).put("state", "RELEASED").put("action", "RELEASE_ITEM")
                .put("post_id", post.getId()).put("post_user_id", buyerId).put("post_owner_id", sellerId));
        awaitActions(buyerScreen, R.string.btn_payment_action_dispute, R.string.label_payment_action_receive_item);
        press(buyerScreen, R.string.label_payment_action_receive_item);
        awaitActions(buyerScreen, R.string.btn_rate_seller);
        assertTrue(history(buyerScreen).contains(buyerScreen.getString(R.string.label_payment_action_charge)));
    }

    /**
     * After a released and received payment, the seller's wallet (from the drawer) shows
     * the balance less the fee and the payment; a payout of it empties the balance.
     */
    @Test
    public void walletBalanceAndPayout() throws Exception {
        AppTestHarness.setUpDevice();
        String seller = "paymentjobs.seller47@example.com", buyer = "paymentjobs.buyer47@example.com";
        Post post = postOf(seller, "Chair", 60);
        AppTestHarness.signIn(buyer);
        Sale sale = pay(post.getId());
        AppTestHarness.signIn(seller);
        act(sale.getId(), App.EscrowAction.RELEASE_ITEM);
        AppTestHarness.signIn(buyer);
        act(sale.getId(), App.EscrowAction.RECEIVE_ITEM);

        AppTestHarness.signIn(seller);
        MainActivity main = AppTestHarness.nextActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
        main.findViewById(R.id.drawer_profile_wallet_btn).performClick();
        final PaymentWalletActivity wallet = AppTestHarness.nextActivity(main, PaymentWalletActivity.class);
        shadowOf(wallet).getNextStartedActivity(); // the onboarding of the first visit
        final String euro = "EUR " + CurrencyLocale.getCurrencySymbol("EUR");
        runBalanceUpdate();
        AppTestHarness.waitFor("the balance and the payment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = AppTestHarness.visibleTexts(wallet.getWindow().getDecorView());
                return texts.contains(euro + "57") && texts.contains("Chair");
            }
        });

        wallet.findViewById(R.id.btn_payout).performClick();
        final PaymentPayoutActivity payout = AppTestHarness.nextActivity(wallet, PaymentPayoutActivity.class);
        ((EditText) payout.findViewById(R.id.input_address)).setText("1 Payment Street, Wellington");
        payout.findViewById(R.id.btn_payout).performClick();
        AppTestHarness.waitFor("the payout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return payout.isFinishing();
            }
        });
        shadowOf(wallet).receiveResult(payout.getIntent(), Activity.RESULT_OK, null);
        runBalanceUpdate();
        AppTestHarness.waitFor("the empty balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (euro + "0").equals(((TextView) wallet.findViewById(R.id.wallet_balance_value)).getText().toString());
            }
        });
        assertFalse(wallet.findViewById(R.id.btn_payout).isEnabled());
    }

    /** The wallet's first visit shows the five onboarding slides up to Done; the next visit doesn't. */
    @Test
    public void onboardingShownOnceFromWallet() throws Exception {
        AppTestHarness.signIn();
        PaymentWalletActivity wallet = Robolectric.buildActivity(PaymentWalletActivity.class,
                new Intent(context(), PaymentWalletActivity.class)).setup().get();
        PaymentOnboardingActivity onboarding = AppTestHarness.nextActivity(wallet, PaymentOnboardingActivity.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View slide = onboarding.getSlides().get(onboarding.getPager().getCurrentItem()).getView();
            titles.add(((TextView) slide.findViewById(R.id.title)).getText().toString());
            onboarding.findViewById(i < 4 ? R.id.next : R.id.done).performClick();
        }
        assertEquals(Arrays.asList(onboarding.getString(R.string.onboarding_swapit_pay_title_welcome),
                onboarding.getString(R.string.onboarding_swapit_pay_title_buyer),
                onboarding.getString(R.string.onboarding_swapit_pay_title_seller),
                onboarding.getString(R.string.onboarding_swapit_pay_title_fees),
                onboarding.getString(R.string.onboarding_swapit_pay_title_protection)), titles);
        assertTrue(onboarding.isFinishing());

        PaymentWalletActivity again = Robolectric.buildActivity(PaymentWalletActivity.class,
                new Intent(context(), PaymentWalletActivity.class)).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * The rules under the status screen: who takes each escrow action (the system alone for
     * payment, expiry, charge, dispute outcomes and refund), that the parties' actions have a button, which
     * states are still open, and whose turn the notice marks.
     */
    @Test
    public void paymentActionRules() {
        List<String> buyer = new ArrayList<>(), seller = new ArrayList<>(), system = new ArrayList<>();
        for (PaymentActionUtils.ActionConfig config : PaymentActionUtils.actionConfigs) {
            (config.actor == PaymentActionUtils.ActionParty.BUYER ? buyer
                    : config.actor == PaymentActionUtils.ActionParty.SELLER ? seller : system).add(config.action.name());
            if (config.actor != PaymentActionUtils.ActionParty.NONE) {
                assertNotEquals(R.string.placeholder, PaymentActionUtils.getButtonRes(config.action.name()));
            }
        }
        assertEquals(Arrays.asList("RECEIVE_ITEM", "CANCEL_HOLD_BUYER", "DISPUTE"), buyer);
        assertEquals(Arrays.asList("RELEASE_ITEM", "CANCEL_HOLD_SELLER"), seller);
        assertEquals(App.EscrowAction.values().length, buyer.size() + seller.size() + system.size());

        for (String open : new String[]{"HELD", "RELEASED", "DISPUTED", null}) {
            assertTrue(PaymentActionUtils.isOpenState(open));
        }
        assertFalse(PaymentActionUtils.isOpenState("CHARGED"));
        assertFalse(PaymentActionUtils.isOpenState("REFUNDED"));

        // A held payment waits for the seller, a released one for the buyer
        assertEquals(R.drawable.ic_payment_status_action_required, PaymentActionUtils.getNoticeIconRes("PAY", false));
        assertEquals(R.drawable.ic_payment_status_action_notice, PaymentActionUtils.getNoticeIconRes("PAY", true));
        assertEquals(R.drawable.ic_payment_status_action_required, PaymentActionUtils.getNoticeIconRes("RELEASE_ITEM", true));
        assertEquals(R.drawable.ic_payment_status_action_notice, PaymentActionUtils.getNoticeIconRes("RELEASE_ITEM", false));

        assertEquals(R.string.placeholder, PaymentActionUtils.getLabelRes("UNKNOWN"));
        assertEquals(R.drawable.ic_payment_status_cancel, PaymentActionUtils.getStatusIconRes("REFUND"));
        assertEquals(R.drawable.ic_payment_status_complete, PaymentActionUtils.getStatusIconRes("CHARGE"));
        assertEquals(android.R.color.transparent, PaymentActionUtils.getStatusIconRes("UNKNOWN"));
    }

    /** The payload of a PAYMENT chat message: its fields, and null for blank, other or broken data. */
    @Test
    public void paymentActionParser() {
        PaymentActionParser.PaymentData data = (PaymentActionParser.PaymentData) PaymentActionParser.parse(
                PostMessageDbAdapter.MessageType.PAYMENT, "{\"data\":{\"payment_id\":1042,\"state\":\"RELEASED\","
                        + "\"action\":\"RELEASE_ITEM\",\"post_price\":12.5,\"post_currency_code\":\"EUR\","
                        + "\"next_actions\":[\"RECEIVE_ITEM\",\"DISPUTE\",\"DISPUTE\"]}}");
        assertEquals(1042, data.paymentId);
        assertEquals("RELEASED", data.state);
        assertEquals("RELEASE_ITEM", data.action);
        assertEquals(13, data.price);
        assertEquals("EUR", data.currencyCode);
        assertEquals(new HashSet<>(Arrays.asList("RECEIVE_ITEM", "DISPUTE")), data.nextActions);

        assertNull(PaymentActionParser.parse(PostMessageDbAdapter.MessageType.PAYMENT, " "));
        assertNull(PaymentActionParser.parse(PostMessageDbAdapter.MessageType.DEFAULT, "{\"data\":{}}"));
        assertNull(PaymentActionParser.parse(PostMessageDbAdapter.MessageType.PAYMENT, "{\"data\":{\"payment_id\":1}}"));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A post of this seller, who is signed in on the device afterwards. */
    private static Post postOf(String seller, String title, double price) throws Exception {
        AppTestHarness.signIn(seller);
        return AppTestHarness.createPost(title, price, LATITUDE, LONGITUDE);
    }

    /** The signed-in buyer pays the post with a card token, as PaymentInputActivity's BillingActions does. */
    private static Sale pay(final long postId) {
        return request(new ApiCall<Sale>() {
            @Override
            public Sale call(Context context) throws Exception {
                return SwapApi.getService(context).createPayment("STRIPE", "tok_paymentjobs", postId).execute();
            }
        });
    }

    /** The signed-in user takes this escrow action, as PaymentStatusActivity's BillingActions does. */
    private static Sale act(final long paymentId, final App.EscrowAction action) {
        return request(new ApiCall<Sale>() {
            @Override
            public Sale call(Context context) throws Exception {
                return SwapApi.getService(context).performPaymentAction(paymentId, action.name()).execute();
            }
        });
    }

    private interface ApiCall<T> {
        T call(Context context) throws Exception;
    }

    private static <T> T request(final ApiCall<T> call) {
        final Object[] result = new Object[1];
        new ApiTask<T>(context(), new ApiTask.ResultCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception exception) {
                result[0] = new AssertionError(statusCode + " " + errorMessage, exception);
            }
        }) {
            @Override
            protected T fetchData(Context context) throws java.io.IOException {
                try {
                    return call.call(context);
                } catch (java.io.IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            }
        }.execute();
        AppTestHarness.waitFor("the request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (result[0] instanceof AssertionError) throw (AssertionError) result[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** The status screen as PaymentSuccessfulActivity and the wallet open it. */
    private static PaymentStatusActivity openStatus(long postId, long buyerId) {
        Intent intent = new Intent(context(), PaymentStatusActivity.class);
        intent.putExtra("EXTRA_POST_ID", postId);
        intent.putExtra("EXTRA_USER_ID", buyerId);
        return Robolectric.buildActivity(PaymentStatusActivity.class, intent).setup().get();
    }

    /** Waits until the status screen's buttons are these, in order. */
    private static void awaitActions(final Activity status, int... labels) {
        final List<String> expected = new ArrayList<>();
        for (int label : labels) {
            expected.add(status.getString(label));
        }
        AppTestHarness.waitFor("the actions " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.findViewById(R.id.payment_action_container).isShown()
                        && expected.equals(AppTestHarness.visibleTexts(status.findViewById(R.id.payment_action_container)));
            }
        });
    }

    /** Presses the button of this label once the screen is drawn (its rows come 80 ms apart). */
    private static void press(Activity status, int label) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup actions = (ViewGroup) status.findViewById(R.id.payment_action_container);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (status.getString(label).equals(((Button) actions.getChildAt(i)).getText().toString())) {
                actions.getChildAt(i).performClick();
            }
        }
    }

    /** The state rows of the status screen's history, once drawn (a row every 80 ms). */
    private static List<String> history(Activity status) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return AppTestHarness.visibleTexts(status.findViewById(R.id.payment_history_container));
    }

    /** The PAYMENT_UPDATE push, as Firebase hands it to the app's messaging service. */
    private static void push(JSONObject content) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", "swapit-backend");
        bundle.putString("data", URLEncoder.encode(new JSONObject().put("type", "PAYMENT_UPDATE").put("content", content).toString(), "UTF-8"));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Runs the wallet balance update that the wallet screen starts, as the system would. */
    private static void runBalanceUpdate() {
        final Intent[] started = new Intent[1];
        AppTestHarness.waitFor("the balance update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (BackgroundTaskService.class.getName().equals(intent.getComponent().getClassName())
                            && "la.swapit.utils.action.UPDATE_PAYMENT_WALLET_BALANCE".equals(intent.getAction())) {
                        started[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        Robolectric.buildService(BackgroundTaskService.class, started[0]).create().startCommand(0, 1);
    }
}
