package com.google.android.gms.auth;

/** Stand-in for Google sign-in's GoogleAuthException (play-services-auth): a token request that failed. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
