// Stand-in for google-api-client-android's GoogleAccountCredential (Google account sign-in for Classroom): no
// real accounts or tokens. The chooser intent carries ACTION_CHOOSE_ACCOUNT; its result gives the account name
// in AccountManager.KEY_ACCOUNT_NAME. When the system property classroom.rootUrl is set, every request is sent
// to that scheme, host and port instead of Google's (the Classroom replacement server sets it). A 401 answer
// (the server's stand-in for an account that has not granted the scopes) throws UserRecoverableAuthIOException
// carrying an ACTION_GRANT_ACCESS intent, as the real credential does when consent is needed.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.api.client.googleapis.extensions.android.gms.auth.CHOOSE_ACCOUNT";
    public static final String ACTION_GRANT_ACCESS = "com.google.api.client.googleapis.extensions.android.gms.auth.GRANT_ACCESS";
    public static final String ROOT_URL_PROPERTY = "classroom.rootUrl";

    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        // Context and scopes are ignored, unlike the real credential, which keeps them to request
        // tokens.
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        // The back-off is discarded; the real credential keeps it for retrying token requests.
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Intent newChooseAccountIntent() {
        return new Intent(ACTION_CHOOSE_ACCOUNT);
    }

    @Override
    public void initialize(HttpRequest request) {
        // No token or Authorization header is added, unlike the real credential; only the 401
        // handling and the host rewrite happen here.
        request.setUnsuccessfulResponseHandler((req, response, retry) -> {
            if (response.getStatusCode() == 401)
                throw new UserRecoverableAuthIOException(new Intent(ACTION_GRANT_ACCESS));
            return false;
        });
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        if (rootUrl == null) return;
        GenericUrl root = new GenericUrl(rootUrl);
        request.getUrl().setScheme(root.getScheme());
        request.getUrl().setHost(root.getHost());
        request.getUrl().setPort(root.getPort());
    }
}
