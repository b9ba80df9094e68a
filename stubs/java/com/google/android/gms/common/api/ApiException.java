// Stand-in for Google Play services (common): the failure of a Play services call, with its status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final Status status;

    public ApiException(Status status) {
        super(status.toString());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }

    public Status getStatus() {
        return status;
    }
}
