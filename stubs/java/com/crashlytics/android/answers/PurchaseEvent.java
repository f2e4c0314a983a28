// Stand-in for com.crashlytics.android.answers.PurchaseEvent (Crashlytics Answers, not served here).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    /**
     * Stored as given, where Answers keeps micros as a long.
     */
    public PurchaseEvent putItemPrice(BigDecimal value) {
        return put("itemPrice", value);
    }

    public PurchaseEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public PurchaseEvent putItemName(String value) {
        return put("itemName", value);
    }

    public PurchaseEvent putItemId(String value) {
        return put("itemId", value);
    }

    public PurchaseEvent putSuccess(boolean value) {
        return put("success", value);
    }
}
