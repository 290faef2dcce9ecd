/** Stand-in for Amazon Mobile Ads' Ad: the ad a listener hears about. */
package com.amazon.device.ads;

public interface Ad {
}
