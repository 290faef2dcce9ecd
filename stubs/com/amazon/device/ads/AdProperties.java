/** Stand-in for Amazon Mobile Ads' AdProperties: what kind of ad loaded. */
package com.amazon.device.ads;

public class AdProperties {
    public enum AdType { IMAGE_BANNER }

    public AdType getAdType() {
        return AdType.IMAGE_BANNER;
    }
}
