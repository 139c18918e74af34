/*
 * Gets an access token for Gmail's IMAP from the device's AccountManager and leaves it in
 * preferences for GmailPrefs. onCreate chooses the account by how many Google accounts exist. With
 * none it starts the system's add-account flow, with one it uses that account directly, and with
 * several it offers a list. Each chosen account goes to requestToken, whose callback saves the
 * user and token, sets GmailPrefs.authPending and finishes. Failures go to showFailure, which also
 * finishes.
 */
package com.valvorio.smsbackuprestore.mail.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.valvorio.smsbackuprestore.AppUtils;
import com.valvorio.smsbackuprestore.GmailPrefs;
import com.valvorio.smsbackuprestore.R;

/**
 * Picks a Google account of the device (adding one through the system when there is none), gets
 * an access token for Gmail's IMAP from the AccountManager, and stores the account and token where
 * GmailPrefs reads them when it resumes.
 */
public class AccountManagerAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthHelper.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            // Passing the activity lets AccountManager start its own add-account screens. Its
            // callback runs once they end, with the new account's name in the result Bundle.
            AccountManager.get(this).addAccount(GoogleAuthHelper.ACCOUNT_TYPE, GoogleAuthHelper.SCOPE, null, null, this,
                    new AccountManagerCallback<Bundle>() {
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle result = future.getResult();
                                // The result holds only the account name, so an Account of the
                                // Google type is built from it.
                                requestToken(new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                                        GoogleAuthHelper.ACCOUNT_TYPE));
                            } catch (Exception e) {
                                showFailure(e);
                            }
                        }
                    }, null);
        } else if (accounts.length == 1) {
            requestToken(accounts[0]);
        } else {
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
            new AlertDialog.Builder(this).setTitle(R.string.gmail_account)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestToken(accounts[which]);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Backing out of the list finishes the activity, so it does not stay open
                        // empty.
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        }
    }

    /** Asks for the token; the AccountManager shows Google's consent screen when it needs one. */
    private void requestToken(final Account account) {
        AccountManager.get(this).getAuthToken(account, GoogleAuthHelper.SCOPE, null, this,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            // Both values are saved before finish() so that GmailPrefs, resuming
                            // next, finds them together with the authPending flag.
                            AppUtils.setStringPref(AccountManagerAuthActivity.this, "oauth2_user", account.name);
                            AppUtils.setStringPref(AccountManagerAuthActivity.this, "oauth2_token", token);
                            GmailPrefs.authPending = true;
                            finish();
                        } catch (Exception e) {
                            showFailure(e);
                        }
                    }
                }, null);
    }

    private void showFailure(Exception e) {
        // A cancelled AccountManager flow finishes without a toast; any other failure shows its
        // message first.
        if (!(e instanceof OperationCanceledException)) {
            Toast.makeText(this, getString(R.string.failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
