/*
 * Called when a request ends; error is null on success.
 */
package com.ixdaria.accountclient;

import java.util.Map;

public interface AccountRequestCompletionHandler {
    public void onCompleted(AccountRequest request, Map<String, Object> responseFields, Throwable error);
}
