package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Google sign-in's GooglePlayServicesAvailabilityException: Play services missing or out of date. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
