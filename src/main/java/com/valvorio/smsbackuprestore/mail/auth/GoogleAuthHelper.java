package com.valvorio.smsbackuprestore.mail.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.valvorio.smsbackuprestore.AppUtils;

/**
 * Access tokens for Gmail's IMAP (XOAUTH2), taken from the Google account on the device through
 * Android's AccountManager. The user and token in use are kept in the "credentials" prefs.
 */
public class GoogleAuthHelper {
    static final String ACCOUNT_TYPE = "com.google";
    static final String SCOPE = "oauth2:https://mail.google.com/";

    private final Context context;

    public GoogleAuthHelper(Context context, OAuthClientConfig config) {
        this.context = context;
    }

    /**
     * Replaces the stored (refused) token by a new one for the stored account, without any screen:
     * callers run on background threads and retry with the stored token.
     */
    public void authorize() throws AuthException {
        String user = AppUtils.getNamedStringPref(context, "credentials", "oauth2_user", null);
        if (user == null) {
            throw new AuthException("No Google account signed in");
        }
        String oldToken = AppUtils.getNamedStringPref(context, "credentials", "oauth2_token", null);
        if (oldToken != null) {
            invalidateToken(oldToken);
        }
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(
                    new Account(user, ACCOUNT_TYPE), SCOPE, true);
        } catch (Exception ex) {
            throw new AuthException(ex.getMessage(), ex);
        }
        if (token == null) {
            throw new AuthException("The account needs the user's consent again");
        }
        storeToken(context, user, token, null);
    }

    /** Drops the token from the device's cache, so the next request gets a new one. */
    public void invalidateToken(String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }

    public static void storeToken(Context context, String user, String accessToken, String refreshToken) {
        AppUtils.setNamedPref(context, "credentials", "oauth2_user", user);
        AppUtils.setNamedPref(context, "credentials", "oauth2_token", accessToken);
        AppUtils.setNamedPref(context, "credentials", "oauth2_refresh_token", refreshToken);
    }
}
