/**
 * Stand-in for Amazon Maps' AmazonMapsRuntimeUtil: the Amazon Maps runtime comes only on Amazon devices, so it is
 * never available here (1, SERVICE_MISSING; 0 would be SUCCESS) and the app takes its Google map path.
 */
package com.amazon.geo.mapsv2.util;

import android.content.Context;

public final class AmazonMapsRuntimeUtil {
    public static int isAmazonMapsRuntimeAvailable(Context context) {
        return 1;
    }
}
