/*
 * Lets the user enter a whole-number offer price in a field labeled with the currency code and
 * symbol, prefilled from the arguments. On send, the text is parsed as a long and passed to the
 * host activity if it implements OnPriceListener. Text that does not parse is dropped without a
 * callback.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import la.swapit.R;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.NumberRangeFilter;

public class PriceInputDialog extends DialogFragment {

    public interface OnPriceListener {
        void onPriceSet(long price);
    }

    private String currencyCode;
    private long price;

    public static void show(FragmentManager fm, String tag, String currencyCode, long price) {
        PriceInputDialog f = new PriceInputDialog();
        Bundle b = new Bundle();
        b.putString("EXTRA_POST_CURRENCY_CODE", currencyCode);
        b.putLong("EXTRA_POST_PRICE", price);
        f.setArguments(b);
        f.show(fm, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            currencyCode = getArguments().getString("EXTRA_POST_CURRENCY_CODE");
            price = getArguments().getLong("EXTRA_POST_PRICE");
        }

        LayoutInflater i = LayoutInflater.from(getActivity());
        View v = i.inflate(R.layout.dialog_input_price, null);

        TextView label = v.findViewById(R.id.label);
        // currencyCode must be non-null, since it is upper-cased here; "usd" gives the label "USD
        // " followed by the symbol from CurrencyLocale.
        label.setText(currencyCode.toUpperCase(Locale.US) + " " + CurrencyLocale.getCurrencySymbol(currencyCode));

        final EditText input = v.findViewById(R.id.input);
        input.setFilters(new InputFilter[]{new NumberRangeFilter(0.0, 99999999.0, 0)});
        // The long is written out without formatting, so a price of 250 shows as "250".
        input.setText(String.valueOf(price));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_make_offer)
                .setMessage(R.string.dialog_msg_make_offer)
                .setView(v)
                .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This local shadows the price field, so only the parsed text matters
                        // here. Long.parseLong throws for "" or "1.5", which leaves this null, and
                        // the listener is not called.
                        Long price = null;
                        try {
                            price = Long.parseLong(input.getText().toString());
                        } catch (final NumberFormatException e) {
                            // Price invalid
                        }
                        if (price != null && getActivity() instanceof OnPriceListener) {
                            ((OnPriceListener) getActivity()).onPriceSet(price);
                        }
                    }
                });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown when the dialog window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
