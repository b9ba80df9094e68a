/*
 * Checked exception for account API failures. AccountRequest sets its error type from the reply's
 * error field, or to Unknown error; otherwise it stays null.
 */
package com.ixdaria.accountclient;

public class AccountError extends Exception {

    private String errorType;

    public AccountError() {}

    public AccountError(String message) {
        super(message);
    }

    public AccountError(Throwable cause) {
        super(cause);
    }

    public AccountError(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
