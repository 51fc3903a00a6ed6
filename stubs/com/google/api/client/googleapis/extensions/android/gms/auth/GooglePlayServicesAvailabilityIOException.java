// Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException (Google account sign-in stand-in).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

/**
 * Takes the status code and intent directly; the library's constructor wraps a
 * GooglePlayServicesAvailabilityException.
 */
public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode, Intent intent) {
        super(intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public final int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
