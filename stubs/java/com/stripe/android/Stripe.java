// Stand-in for com.stripe.android.Stripe (stripe-android 4.1.6) where it tokenises a card: the
// served class sends the card to Stripe's API (api.stripe.com), which can't be had here. This one
// takes a card that passes the card checks and makes a local token for it, answering on the main
// thread as the served class does.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.UUID;

public class Stripe {
    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", ""),
                            false, new Date(), false, card));
                } else {
                    callback.onError(new IllegalArgumentException("Your card's details are invalid."));
                }
            }
        });
    }
}
