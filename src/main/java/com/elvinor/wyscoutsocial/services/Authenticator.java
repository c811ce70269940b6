/*
 * Answers the system AccountManager for the app's account type. addAccount returns a bundle with
 * an intent for LoginActivity that carries the AccountManager response, so the login screen can
 * finish the request. getAuthToken returns that same intent when it has no credential, and
 * otherwise the cached token or the stored password. Editing properties and confirming or updating
 * credentials throw UnsupportedOperationException.
 */
package com.elvinor.wyscoutsocial.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvinor.wyscoutsocial.activities.LoginActivity;

/**
 * The authenticator for the app's account type. Accounts are made by signing in, so adding one
 * opens the login screen; the token handed out is the stored one, or else the account's password.
 * The app edits no properties, credentials or features.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build login intents and to get the AccountManager.
     */
    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The response travels in the intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the login
     * screen can send its result back to the original caller.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager accountManager = AccountManager.get(context);
        // Reads the token cached in AccountManager for this account and token type, without
        // prompting.
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (token == null) {
            // When no token is cached, the account's stored password is handed out as the token.
            token = accountManager.getPassword(account);
        }
        if (token == null) {
            // With neither a token nor a password, the caller gets the login intent instead of a
            // token.
            return loginIntent(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No token type has a label.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Only a request with no features is met; naming any feature gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.length == 0);
        return result;
    }
}
