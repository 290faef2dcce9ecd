/** Stand-in for Google Mobile Ads' AdRequest: a request for an ad, with no targeting. */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
