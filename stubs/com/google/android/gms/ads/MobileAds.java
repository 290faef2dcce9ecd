/**
 * Stand-in for Google Mobile Ads' MobileAds: initialising starts the one ad source there is, the placeholder adapter
 * that AdView's banners come from, and tells the listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    static final String PLACEHOLDER_ADAPTER = "com.google.android.gms.ads.AdView";

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus(
                Collections.singletonMap(PLACEHOLDER_ADAPTER,
                        new AdapterStatus("Placeholder banners", (int) (SystemClock.elapsedRealtime() - start))))));
    }
}
