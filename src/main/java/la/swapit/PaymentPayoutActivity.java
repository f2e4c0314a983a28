/*
 * Lets the user request a payout of their balance: the amount, prefilled from the intent, is sent
 * with a name and address through BillingActions.requestPayout. The intent must carry a
 * non-negative balance and a currency code, and a stored user name must exist, or the screen
 * closes at once. Every text change re-checks the fields to decide whether the payout button is
 * enabled. While a request is pending, the submitting flag, the locked form and the spinner keep a
 * second request from starting. Success closes the screen with RESULT_OK; an error restores the
 * form for another try.
 */
package la.swapit;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import la.swapit.billing.BillingActions;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;

/**
 * The activity is itself the TextWatcher for its three fields; only afterTextChanged does any
 * work.
 */
public class PaymentPayoutActivity extends ToolbarActivity implements TextWatcher {

    private View payoutButton;
    private View loadingIndicator;
    private EditText amountInput;
    private EditText nameInput;
    private EditText addressInput;
    private String balanceCurrency;

    /**
     * Set on submit and cleared only on error; on success the screen finishes instead.
     */
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_payout);

        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // -1 marks a missing extra, which fails the balance < 0 check below.
        final double balance = getIntent().getDoubleExtra("EXTRA_BALANCE_VALUE", -1);
        balanceCurrency = getIntent().getStringExtra("EXTRA_BALANCE_CURRENCY_CODE");
        final String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_name", null);
        if (balance < 0 || AppUtils.isBlank(balanceCurrency) || AppUtils.isBlank(userName)) {
            finish();
            return;
        }

        amountInput = findViewById(R.id.input_amount);
        nameInput = findViewById(R.id.input_name);
        addressInput = findViewById(R.id.input_address);

        ((TextView) findViewById(R.id.prefix_amount)).setText(balanceCurrency + " " + CurrencyLocale.getCurrencySymbol(balanceCurrency));
        // Prefills the whole balance, e.g. 12.5 shows as "12.5" and 10 as "10.0", so the default
        // payout is everything.
        amountInput.setText(String.valueOf(balance));
        nameInput.setText(userName);

        // Listeners are added after the prefill, so the setText calls above do not run the button
        // check.
        amountInput.addTextChangedListener(this);
        nameInput.addTextChangedListener(this);
        addressInput.addTextChangedListener(this);

        payoutButton = findViewById(R.id.btn_payout);
        payoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayout();
            }
        });
        loadingIndicator = findViewById(R.id.loading_indicator);

        Tracker.getInstance().logScreen("Payment Payout");
    } // onCreate

    private void submitPayout() {
        // Ignores repeat taps while a request is pending.
        if (submitting) return;

        submitting = true;
        setFormEnabled(false);
        setLoading(true);
        // The amount is parsed again at send time; the button is only enabled when that same parse
        // gave a value above 0.
        BillingActions.requestPayout(this, new ApiTask.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The toast uses the application object, so it still shows after this activity has
                // closed.
                setResult(RESULT_OK);
                if (!isFinishing()) finish();
                Toast.makeText(App.getInstance(), R.string.toast_payment_payout_success, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(int errorCode, String errorMessage, Exception exception) {
                // Restores the form, letting setFormEnabled recompute the button, then clears
                // submitting so a new tap can send again.
                setLoading(false);
                setFormEnabled(true);
                submitting = false;
                Toast.makeText(App.getInstance(), R.string.toast_payment_payout_error, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
            }
        }, Double.parseDouble(amountInput.getText().toString()), balanceCurrency,
                nameInput.getText().toString(), addressInput.getText().toString());
    } // submitPayout

    private void setLoading(boolean loading) {
        payoutButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    } // setLoading

    /**
     * Enabling re-checks the fields rather than turning the button on blindly, while disabling
     * always turns it off.
     */
    private void setFormEnabled(boolean enabled) {
        amountInput.setEnabled(enabled);
        nameInput.setEnabled(enabled);
        addressInput.setEnabled(enabled);

        if (enabled) {
            updatePayoutButtonState();
        } else {
            payoutButton.setEnabled(false);
        }
    } // setFormEnabled

    /**
     * Enabled only for a positive amount and a non-blank name and address; the && chain parses the
     * amount only once it has text. For example, "0" parses but fails > 0, and "1.2.3" throws and
     * is caught below; either way the button is disabled.
     */
    private void updatePayoutButtonState() {
        try {
            payoutButton.setEnabled(
                    AppUtils.hasText(amountInput.getText().toString()) && Double.parseDouble(amountInput.getText().toString()) > 0 &&
                    AppUtils.hasText(nameInput.getText().toString()) && AppUtils.hasText(addressInput.getText().toString()));
        } catch (NumberFormatException e) {
            payoutButton.setEnabled(false);
        }
    } // updatePayoutButtonState

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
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
    public void afterTextChanged(Editable s) {
        // An edit in any of the three fields re-checks the button.
        updatePayoutButtonState();
    } // afterTextChanged

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    } // beforeTextChanged

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    } // onTextChanged

} // class PaymentPayoutActivity
