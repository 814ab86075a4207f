// Stand-in for the Play services ApiException (a sign-in service, not rebuilt).
package com.google.android.gms.common.api;

/**
 * A failed Play services call, with its status code (12501: sign-in cancelled).
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
