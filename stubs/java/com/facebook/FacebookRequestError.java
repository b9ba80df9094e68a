// Stand-in for the Facebook SDK (core): the error of a failed Graph request.
package com.facebook;

public final class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError{" + message + "}";
    }
}
