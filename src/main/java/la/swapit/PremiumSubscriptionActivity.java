/*
 * Runs the premium upgrade screen and one subscription checkout at a time. It registers with the
 * shared billing manager, which later delivers the product lists through onProductsLoaded and the
 * checkout outcome through onPurchaseSuccess or onPurchaseError. Store results coming back through
 * onActivityResult go to the manager first. The selection dialog is built by pairing backend
 * records with store products by SKU. The pending fields carry the chosen product, coupon and
 * earlier premium state from the start of checkout to its outcome, so both are logged with the
 * same context.
 */
package la.swapit;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import la.swapit.api.Purchase;
import la.swapit.api.Subscription;
import la.swapit.billing.BillingListener;
import la.swapit.billing.BillingManager;
import la.swapit.billing.Product;
import la.swapit.billing.PurchaseManager;
import la.swapit.dialogs.PremiumSelectionDialogFragment;
import la.swapit.dialogs.PremiumSuccessDialog;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;

/**
 * Premium: the products the backend lists, priced by the store, picked in the selection dialog
 * (with an optional coupon) and bought through the BillingManager.
 */
public class PremiumSubscriptionActivity extends ToolbarActivity implements BillingListener,
        PremiumSelectionDialogFragment.OnPremiumSelectedListener {

    /**
     * Passed to purchase, so the billing manager can recognize this request code when the store
     * flow returns through onActivityResult.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    private BillingManager billingManager;
    /**
     * Both lists stay null until onProductsLoaded. The button that opens the selection is shown
     * only after details is set.
     */
    private List<Subscription> records;
    private List<Product> details;

    // the product being bought, for the tracker
    private Product pendingProduct;
    private String pendingCouponCode;
    /**
     * Captured before buying, so the purchase log reports the status from before this purchase and
     * not the one storePurchase produces.
     */
    private boolean pendingPremiumActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_subscription);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPremiumSelection();
            }
        });

        billingManager = PurchaseManager.getInstance(getApplicationContext());
        billingManager.addListener(this);
        // Runs before any products arrive, so a non-premium user first sees the loading indicator.
        updateViews();

        Tracker.getInstance().logScreen("Premium Subscription");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps billing callbacks from reaching this activity after it is
        // destroyed.
        billingManager.removeListener(this);
    }

    private void updateViews() {
        boolean premium = BillingManager.isPremium();
        boolean loaded = details != null;
        findViewById(R.id.label_premium_account).setVisibility(premium ? View.VISIBLE : View.GONE);
        // The four conditions exclude one another and cover every case, so exactly one of these
        // views is visible: premium, loading, no products or the button.
        findViewById(R.id.loading_indicator).setVisibility(!premium && !loaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.label_no_products).setVisibility(!premium && loaded && details.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_premium).setVisibility(!premium && loaded && !details.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProductsLoaded(List<Subscription> records, List<Product> details) {
        this.records = records;
        this.details = details;
        updateViews();
    }

    private void showPremiumSelection() {
        ArrayList<PremiumSelectionDialogFragment.Item> items = new ArrayList<>();
        // A record with no store product of the same SKU gets no item. For example, records A and
        // B with only A priced by the store give one item.
        for (Subscription record : records) {
            Product product = findProduct(record.getSku());
            if (product != null) {
                items.add(new PremiumSelectionDialogFragment.Item(record.getSku(), product.getName(),
                        product.getDescription(), product.getCurrencyCode(), product.getPriceMicros(), "",
                        App.SubscriptionType.SUBSCRIPTION.name().equals(record.getType()),
                        AppUtils.hasText(record.getTrialPeriod())));
            }
        }
        PremiumSelectionDialogFragment.showPremiumSelection(getSupportFragmentManager(),
                "dialog_premium_selection", items);
    }

    private Product findProduct(String sku) {
        for (Product product : details) {
            // The first product with a matching SKU wins, and the result is null when none
            // matches.
            if (product.getSku().equals(sku)) return product;
        }
        return null;
    }

    @Override
    public void onPremiumSelected(String sku, String couponCode) {
        // A SKU that matches no record starts nothing and logs nothing.
        for (Subscription record : records) {
            if (record.getSku().equals(sku)) {
                pendingProduct = findProduct(sku);
                pendingCouponCode = couponCode;
                pendingPremiumActive = BillingManager.isPremium();
                Tracker.getInstance().logStartCheckout(pendingProduct, pendingPremiumActive, couponCode);
                billingManager.purchase(this, record, REQUEST_CODE_PURCHASE, couponCode);
                return;
            }
        }
    }

    @Override
    public void onPremiumCancelled() {
        Tracker.getInstance().logPurchaseWorkflow("Premium Selection cancelled", null, null);
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        // A null purchase is handled as a failed checkout.
        if (purchase == null) {
            onPurchaseError();
            return;
        }
        // the backend holds the purchase now; premium follows from it
        BillingManager.storePurchase(this, purchase);
        if (pendingProduct != null) {
            Tracker.getInstance().logPurchase(pendingProduct, true, pendingPremiumActive, pendingCouponCode);
        }
        // Clearing the product means a later callback without a new checkout is not logged again.
        pendingProduct = null;
        updateViews();
        PremiumSuccessDialog.showPremiumSuccess(getSupportFragmentManager(), "dialog_upgrade_success");
    }

    @Override
    public void onPurchaseError() {
        if (pendingProduct != null) {
            Tracker.getInstance().logPurchase(pendingProduct, false, pendingPremiumActive, pendingCouponCode);
        }
        pendingProduct = null;
        Toast.makeText(this, R.string.toast_action_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager handles its own request codes, and any other result goes to the
        // default handling.
        if (!billingManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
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
