// Stand-in for com.crashlytics.android.answers.Answers (Crashlytics Answers, not served here).
// Keeps every logged event in memory instead of sending it.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static Answers instance;

    private final List<AnswersEvent> events = new ArrayList<>();

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logAddToCart(AddToCartEvent event) {
        log(event);
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logPurchase(PurchaseEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log(event);
    }

    private synchronized void log(AnswersEvent event) {
        events.add(event);
    }

    /**
     * The events logged so far, oldest first.
     */
    public synchronized List<AnswersEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
