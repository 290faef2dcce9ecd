/** Stand-in for the Stripe SDK's TokenCallback: hears whether Stripe.createToken made a token. */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
