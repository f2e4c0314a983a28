// Stand-in for com.crashlytics.android.answers.StartCheckoutEvent (Crashlytics Answers, not served here).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {
    /**
     * Stored as given; Answers keeps micros as a long.
     */
    public StartCheckoutEvent putTotalPrice(BigDecimal value) {
        return put("totalPrice", value);
    }

    public StartCheckoutEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public StartCheckoutEvent putItemCount(int value) {
        return put("itemCount", value);
    }
}
