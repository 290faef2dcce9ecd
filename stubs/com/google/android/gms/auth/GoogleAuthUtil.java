package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google sign-in's GoogleAuthUtil (play-services-auth): issues an OAuth2 access token for a
 * Google account on the device. The token carries the account name, so the replacement server's userinfo
 * endpoint (stubs/server) can tell whose profile to answer with. Consent to the scope is taken as given unless
 * the account's user data "consent" is "needed": then it asks for it (UserRecoverableAuthException with the
 * consent screen's intent). An account not on the device fails with "BadUsername".
 */
public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                if ("needed".equals(AccountManager.get(context).getUserData(account, "consent"))) {
                    throw new UserRecoverableAuthException("NeedPermission",
                            new Intent("com.google.android.gms.auth.CONSENT").putExtra("scope", scope));
                }
                return "ya29." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
