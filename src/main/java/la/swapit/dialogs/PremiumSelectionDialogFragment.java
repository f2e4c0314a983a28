/*
 * Lists premium options passed in as Parcelable items, each with a title, price, description and
 * featured star, separated by thin rules. Tapping an option sends its SKU to the host activity
 * along with any applied coupon code. Options flagged coupon-eligible enable a coupon section. A
 * valid code is checked through UserEndpoints, stored in couponCode, and turns the eligible prices
 * into the free label. Cancelling the dialog reports onPremiumCancelled.
 */
package la.swapit.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import debug.log.Logger;
import la.swapit.R;
import la.swapit.api.InviteCode;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;

/**
 * A dialog that lets the user select a premium purchase option.
 */
public class PremiumSelectionDialogFragment extends DialogFragment {

    /**
     * Restored from the arguments on every dialog creation.
     */
    private List<Item> items;
    private ViewGroup contentView;
    private View couponContainer;
    /**
     * Null until a coupon is accepted by the server. It is then the server's code, not the typed
     * text.
     */
    private String couponCode;
    /**
     * Price views of coupon-eligible options. They are relabelled after a successful coupon, and
     * an empty list hides the coupon UI.
     */
    private List<TextView> discountedPriceViews = new ArrayList<>();

    public static void showPremiumSelection(FragmentManager fragmentManager, String tag,
                                            ArrayList<Item> items) {
        DialogFragment dialog = new PremiumSelectionDialogFragment();
        Bundle args = new Bundle();
        // The list is parcelled into the arguments, which is why Item implements Parcelable.
        args.putParcelableArrayList("EXTRA_LIST_ITEMS", items);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
        Tracker.getInstance().logPurchaseWorkflow("Premium Selection shown", null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the fragment was shown through showPremiumSelection; there is no null check on
        // the arguments.
        items = getArguments().getParcelableArrayList("EXTRA_LIST_ITEMS");

        contentView = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_premium_selection, null);
        ViewGroup optionsContainer = contentView.findViewById(R.id.options);
        boolean isFirst = true;
        for (final PremiumSelectionDialogFragment.Item item : items) {
            // A separator goes before every item except the first, so n items get n - 1 rules.
            if (isFirst) {
                isFirst = false;
            } else {
                View rule = new View(getContext());
                rule.setBackgroundColor(
                        ContextCompat.getColor(getContext(), R.color.background_darken_10));
                optionsContainer.addView(rule, new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        AppUtils.dpToPx(1.0F, getResources())));
            }
            // A price of 0 micros shows the upper-cased free label. Otherwise micros are divided
            // by 1E6, so 2990000 becomes 2.99, formatted with 2 as the digits argument and wrapped
            // in the currency symbol and suffix.
            View rootView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_premium_selection, null);
            ((TextView) rootView.findViewById(R.id.title)).setText(item.title);
            ((TextView) rootView.findViewById(R.id.price))
                    .setText(item.priceMicros == 0 ?
                            getString(R.string.label_quick_select_free).toUpperCase() :
                            CurrencyLocale.getCurrencySymbol(item.pricePrefix) +
                                    AppUtils.formatNumber(item.priceMicros / 1E6, 2) +
                                    item.priceSuffix);
            ((TextView) rootView.findViewById(R.id.description)).setText(item.description);
            rootView.findViewById(R.id.premium_offer_container)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only eligible items pass the coupon code, which is still null if
                            // none was applied.
                            if (getActivity() instanceof OnPremiumSelectedListener) {
                                ((OnPremiumSelectedListener) getActivity())
                                        .onPremiumSelected(item.sku, item.couponEligible ?
                                                couponCode :
                                                null);
                            }
                            // dismiss() does not trigger onCancel, so a selection never also
                            // reports a cancellation.
                            dismiss();
                            Tracker.getInstance()
                                    .logPurchaseWorkflow("Premium Selection clicked",
                                            "Selected SKU: " + item.sku, null);
                        }
                    });
            rootView.findViewById(R.id.star).setVisibility(item.featured ? View.VISIBLE : View.INVISIBLE);
            if (item.couponEligible) {
                discountedPriceViews.add((TextView) rootView.findViewById(R.id.price));
            }
            optionsContainer.addView(rootView);
        }

        // couponContainer is assigned only in this branch. The apply button that leads to
        // applyCouponCode is also wired only here, so the container is set whenever that method
        // runs.
        if (discountedPriceViews.size() > 0) {
            couponContainer = contentView.findViewById(R.id.coupon_container);

            contentView.findViewById(R.id.toggle_coupon_container)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            couponContainer.setVisibility(couponContainer.getVisibility() == View.VISIBLE
                                    ? View.GONE : View.VISIBLE);
                        }
                    });
            contentView.findViewById(R.id.btn_apply_coupon_code)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            applyCouponCode();
                        }
                    });
        } else {
            // With no eligible options, both the coupon toggle and its divider are hidden.
            contentView.findViewById(R.id.divider_coupon_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.toggle_coupon_container).setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView).setCancelable(true);

        return builder.create();
    }

    /**
     * An empty input shows the invalid toast without any request. Otherwise the loading state
     * stays on until one of the callbacks turns it off.
     */
    private void applyCouponCode() {
        String code = ((EditText) contentView.findViewById(R.id.input_coupon_code))
                .getText().toString();
        if (AppUtils.hasText(code)) {
            setLoading(true);
            UserEndpoints.loadTopic(getContext(), new ApiTask.ResultCallback<InviteCode>() {
                @Override
                public void onSuccess(InviteCode result) {
                    couponCode = result.getCode();
                    ((EditText) contentView.findViewById(R.id.input_coupon_code)).setText("");
                    couponContainer.setVisibility(View.GONE);
                    for (TextView textView : discountedPriceViews) {
                        // setAllCaps is used here because the resource is set directly, whereas
                        // the initial free label was upper-cased as a string.
                        textView.setText(R.string.label_quick_select_free);
                        textView.setAllCaps(true);
                    }
                    setLoading(false);
                    Toast.makeText(getContext(), R.string.toast_coupon_code_valid,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(int responseCode, String errorMessage, Exception e) {
                    setLoading(false);
                    Toast.makeText(getContext(), R.string.toast_coupon_code_invalid,
                            Toast.LENGTH_SHORT).show();
                }
            }, code);
        } else {
            Toast.makeText(getContext(), R.string.toast_coupon_code_invalid, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The spinner and the apply button swap visibility, which prevents a second submit while a
     * request is running.
     */
    private void setLoading(boolean loading) {
        contentView.findViewById(R.id.loading_indicator_code)
                .setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        contentView.findViewById(R.id.btn_apply_coupon_code)
                .setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Fires on back press or an outside tap, since the dialog is cancelable.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger.log("onCancel");
        if (getActivity() instanceof OnPremiumSelectedListener) {
            ((OnPremiumSelectedListener) getActivity()).onPremiumCancelled();
        }
    }

    /**
     * An interface for activities that wish to receive callbacks after the user is done picking an
     * option.
     */
    public interface OnPremiumSelectedListener {

        /**
         * couponCode is null unless a coupon was applied and the selected option is
         * coupon-eligible.
         */
        void onPremiumSelected(String sku, String couponCode);

        void onPremiumCancelled();
    }

    /**
     * A data structure representing a premium option.
     */
    public static class Item implements Parcelable {

        public final String sku;
        public final String title;
        public final String description;
        public final String pricePrefix;
        public final long priceMicros;
        public final String priceSuffix;
        public final boolean featured;
        public final boolean couponEligible;

        public Item(String sku, String title, String description, String pricePrefix,
                    long priceMicros, String priceSuffix, boolean featured, boolean couponEligible) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.pricePrefix = pricePrefix;
            this.priceMicros = priceMicros;
            this.priceSuffix = priceSuffix;
            this.featured = featured;
            this.couponEligible = couponEligible;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor exactly, because values are read back
         * positionally.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.sku);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeString(this.pricePrefix);
            dest.writeLong(this.priceMicros);
            dest.writeString(this.priceSuffix);
            // Booleans are written as a single byte, 1 or 0, and read back as any non-zero byte
            // meaning true.
            dest.writeByte(this.featured ? (byte) 1 : (byte) 0);
            dest.writeByte(this.couponEligible ? (byte) 1 : (byte) 0);
        }

        protected Item(Parcel in) {
            this.sku = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.pricePrefix = in.readString();
            this.priceMicros = in.readLong();
            this.priceSuffix = in.readString();
            this.featured = in.readByte() != 0;
            this.couponEligible = in.readByte() != 0;
        }

        /**
         * Required by Parcelable so getParcelableArrayList can rebuild Items from the arguments
         * Bundle.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
