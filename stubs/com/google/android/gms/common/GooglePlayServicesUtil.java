/**
 * Stand-in for Google Play services' GooglePlayServicesUtil: the maps are stand-ins that need no Play services
 * (stubs/com/google/android/gms/maps), so Play services count as available (0, SUCCESS) and the app takes its
 * Google map path.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
