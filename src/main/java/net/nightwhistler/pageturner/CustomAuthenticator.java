/*
 * Registers the app with the Android account framework while offering that framework almost
 * nothing. addAccount and confirmCredentials return null. Every other request, including editing
 * properties, fetching or labelling tokens, updating credentials and feature checks, throws
 * UnsupportedOperationException. No state is kept, so each call is independent of the others.
 */
package net.nightwhistler.pageturner;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The app's account authenticator. The app keeps its sign-in itself, so the system's account
 * screens get no accounts, tokens or features from it.
 */
public class CustomAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Only hands the context to the framework base class.
     */
    public CustomAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
