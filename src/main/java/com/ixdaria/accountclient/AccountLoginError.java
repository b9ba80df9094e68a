/*
 * Ways an account login can end without success, including user cancellation.
 */
package com.ixdaria.accountclient;

public enum AccountLoginError {
    UserDoesNotExist,
    Connection,
    Server,
    Cancelled
}
