/*
 * Confirms a finished payment from values passed in the intent: post, user and payment ids, price,
 * charge and currency. It closes if a required one is missing. The post comes from the app item
 * cache or, if it is not cached, from a fetch by id, and showPaymentDetails then fills in the
 * summary. The btn_status button opens PaymentStatusActivity with the same post and user ids and
 * closes this screen; btn_done just closes it.
 */
package la.swapit;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import la.swapit.model.Post;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.widgets.RoundedUrlImageView;

public class PaymentSuccessfulActivity extends ToolbarActivity {
    private long postId;
    private long userId;
    private long paymentId;
    private double charge;
    private double price;
    private String currency;

    private Post post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_successful);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        // Up is turned off; the home case below still finishes the screen if it fires.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
        userId = getIntent().getLongExtra("EXTRA_USER_ID", 0);
        paymentId = getIntent().getLongExtra("EXTRA_PAYMENT_ID", 0);
        charge = getIntent().getDoubleExtra("EXTRA_PAYMENT_CHARGE", 0);
        price = getIntent().getDoubleExtra("EXTRA_PAYMENT_PRICE", 0);
        currency = getIntent().getStringExtra("EXTRA_PAYMENT_CURRENCY");

        // A price of 0 is accepted and the charge is not checked, so it may be zero or negative.
        if (postId == 0 || userId == 0 || paymentId == 0 || price < 0 || AppUtils.isBlank(currency)) {
            finish();
            return;
        }

        findViewById(R.id.btn_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentSuccessfulActivity.this, PaymentStatusActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                intent.putExtra("EXTRA_USER_ID", userId);
                AppUtils.startActivityMaybeAnimated(PaymentSuccessfulActivity.this, intent, false);

                // Finishing after the start keeps this screen off the back stack behind the status
                // screen.
                if (!isFinishing()) finish();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) finish();
            }
        });

        // Cache hit shows details at once; otherwise the spinner stays until loadPost returns.
        post = App.getInstance().getItem(postId);
        if (post == null) {
            loadPost();
        } else {
            showPaymentDetails();
        }

        Tracker.getInstance().logScreen("Payment Successful");
    }

    private void loadPost() {
        SwapApi.fetchPostById(this, new ApiTask.ResultCallback<Post>() {
            @Override
            public void onSuccess(Post post) {
                // Caches the fetched post so later lookups by id skip the fetch.
                App.getInstance().putItem(post);
                PaymentSuccessfulActivity.this.post = post;
                showPaymentDetails();
            }

            @Override
            public void onError(int statusCode, String message, Exception exception) {
                // Stops the loading indicator and reports the error.
                if (isFinishing()) return;
                // The post info container stays hidden, so only the toast reports the failure.
                findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
                Toast.makeText(PaymentSuccessfulActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
            }
        }, postId);
    }

    /**
     * Called only after post is set, from the cache or from the fetch.
     */
    private void showPaymentDetails() {
        findViewById(R.id.post_info_loading_indicator).setVisibility(View.GONE);
        findViewById(R.id.post_info_container).setVisibility(View.VISIBLE);

        final NumberFormat numberFormat = NumberFormat.getInstance();

        ((RoundedUrlImageView) findViewById(R.id.post_thumbnail)).loadUrlWithActivity(PaymentSuccessfulActivity.this, post.getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
        ((TextView) findViewById(R.id.payment_post_title)).setText(post.getTitle());
        ((TextView) findViewById(R.id.payment_price_value)).setText(CurrencyLocale.getCurrencySymbol(currency) + numberFormat.format(price));
        ((TextView) findViewById(R.id.payment_reference_value)).setText(String.valueOf(paymentId));

        // A negative charge gets a "- " prefix, and the fee is shown unrounded, like the total.
        if (charge != 0) {
            ((TextView) findViewById(R.id.payment_fee_value)).setText((charge < 0 ? "- " : "") + CurrencyLocale.getCurrencySymbol(currency) + numberFormat.format(Math.abs(charge)));
            findViewById(R.id.payment_fee_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.payment_fee_container).setVisibility(View.GONE);
        }

        // The signed charge goes straight into the total: price 50 with charge -2.5 shows a fee of
        // "- 2.5" and a total of 47.5.
        double total = price + charge;
        ((TextView) findViewById(R.id.payment_price_total_value)).setText(currency + " " + CurrencyLocale.getCurrencySymbol(currency) + numberFormat.format(total));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reached only if the home item is dispatched, since up is turned off.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
