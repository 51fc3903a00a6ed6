// Stand-in for Play services' ConnectionResult (Google account sign-in stand-in): the one status the code reads.
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here, unlike Play services, whose ConnectionResult has many other status
 * codes.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
