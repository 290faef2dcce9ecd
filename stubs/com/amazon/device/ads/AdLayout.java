/**
 * Stand-in for Amazon Mobile Ads' AdLayout, a banner view. No ad network is reached: a loaded banner is a plain
 * "Ad" placeholder, shown once an app key is registered, and the listener hears of it.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView implements Ad {
    private AdListener listener;

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (AdRegistration.appKey == null) {
            if (listener != null) listener.onAdFailedToLoad(this, new AdError("REQUEST_ERROR", "no app key"));
            return false;
        }
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        if (listener != null) listener.onAdLoaded(this, new AdProperties());
        return true;
    }
}
