// Stand-in for com.crashlytics.android.answers.AddToCartEvent (Crashlytics Answers, not served here).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    /**
     * Stored as given; Answers converts the price to a long of micros.
     */
    public AddToCartEvent putItemPrice(BigDecimal value) {
        return put("itemPrice", value);
    }

    public AddToCartEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public AddToCartEvent putItemName(String value) {
        return put("itemName", value);
    }

    public AddToCartEvent putItemId(String value) {
        return put("itemId", value);
    }
}
