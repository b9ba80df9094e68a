// Stand-in for the Facebook SDK (core/login): a failure of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
