package la.swapit.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.Collections;

import la.swapit.AppTestHarness;
import la.swapit.CreatePostActivity;
import la.swapit.PremiumSubscriptionActivity;
import la.swapit.R;
import la.swapit.api.Purchase;
import la.swapit.dialogs.PremiumFeatureDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A purchase Google Play answers unpaid
     * leaves premium off and CreatePostActivity's highlight locked behind PremiumFeatureDialog;
     * a purchase Play's stand-in ends paid is refused too, as no licence key verifies its data.
     */
    @Test
    public void premiumComesOnlyFromAPaidPurchase() throws Exception {
        AppTestHarness.signIn();
        AppTestHarness.server().addProduct("premium_month", "SUBSCRIPTION", Collections.singletonList("HIGHLIGHT"), "P1M");
        InAppBillingService.addProduct("premium_month", "subs", "Premium (1 month)", "All Premium features for a month", 1990000, "USD");

        // As PostListFragment.onImagesSelected builds it
        CreatePostActivity create = startCreatePost();
        final SwitchCompat highlight = (SwitchCompat) create.findViewById(R.id.highlight_switch_btn);
        highlight.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(highlight.isChecked());
        DialogFragment upsell = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("premium_dialog");
        assertTrue(upsell instanceof PremiumFeatureDialog);

        upsell.getDialog().findViewById(R.id.upgrade_btn).performClick();
        final PremiumSubscriptionActivity premium = AppTestHarness.nextActivity(create, PremiumSubscriptionActivity.class);

        // Play's stand-in answers the purchase unpaid
        buyFirstProduct(premium);
        assertEquals(premium.getString(R.string.toast_action_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.isPremium());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.btn_premium).getVisibility());

        // The test's own call: Play ends the next purchase paid, but its data carries no signature
        // that the app's licence key verifies, so the purchase check still refuses it
        InAppBillingService.payNextPurchase();
        buyFirstProduct(premium);
        assertEquals(premium.getString(R.string.toast_action_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.isPremium());
    }

    /** The expiry check: a purchase past its expiry ends premium, and a sync then flags the ended dialog. */
    @Test
    public void expiredPurchaseEndsPremium() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        BillingManager.storeInAppProducts(prefs, Collections.singletonList(
                new Purchase().set("valid", true).set("expiry", new DateTime(now + 3600000))));
        assertTrue(BillingManager.isPremium());
        BillingManager.applyPurchases(prefs, Collections.singletonList(
                new Purchase().set("valid", true).set("expiry", new DateTime(now - 1000))));
        assertFalse(BillingManager.isPremium());
        assertTrue(prefs.getBoolean("key_show_premium_subscription_ended", false));
    }

    private static CreatePostActivity startCreatePost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_IMAGE_PATHS", new ArrayList<Parcelable>());
        return Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
    }

    /** Go Premium, then the first product of the selection dialog. */
    private static void buyFirstProduct(PremiumSubscriptionActivity premium) {
        AppTestHarness.premiumSelection(premium).findViewById(R.id.premium_offer_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
