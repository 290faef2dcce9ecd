/**
 * Stand-in for the Stripe SDK's Stripe client. Stripe is not reached and nothing is charged here: createToken turns a
 * valid card into a token "tok_" + 24 random characters (one the replacement server treats as unpaid), an invalid
 * one into an error, and answers on the main thread.
 * Test-only: a test that sets {@link #paidTokensForTests} gets tokens starting "tok_paid", which the replacement
 * server charges. The app never sets it.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.security.SecureRandom;

public final class Stripe {
    /** Test-only, see the top of the file. */
    public static boolean paidTokensForTests;

    private static final SecureRandom RANDOM = new SecureRandom();

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        StringBuilder id = new StringBuilder(paidTokensForTests ? "tok_paid" : "tok_");
        while (id.length() < 28) id.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(RANDOM.nextInt(62)));
        final Token token = new Token(id.toString());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (card.validateCard()) callback.onSuccess(token);
            else callback.onError(new Exception("Your card's details are incorrect."));
        });
    }
}
