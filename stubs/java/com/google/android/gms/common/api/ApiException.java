// Stand-in for Google Play services' ApiException: a failed Google API call, here a sign-in without an account.
package com.google.android.gms.common.api;

/**
 * Takes a message, unlike Play services, whose ApiException is built from a Status and exposes
 * getStatusCode.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
