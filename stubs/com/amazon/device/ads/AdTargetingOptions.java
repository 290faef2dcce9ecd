/** Stand-in for Amazon Mobile Ads' AdTargetingOptions: the options of an ad request (none are set). */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
