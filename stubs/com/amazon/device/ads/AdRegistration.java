/** Stand-in for Amazon Mobile Ads' AdRegistration: the app key that ad requests need. */
package com.amazon.device.ads;

public final class AdRegistration {
    static String appKey;

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("no app key");
        appKey = key;
    }
}
