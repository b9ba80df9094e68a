/*
 * Gets either a request's parsed response fields or the error that stopped it.
 */
package com.ixdaria.accountclient;

import java.util.Map;

public interface AccountRequestDelegate {

    public void requestDidFail(AccountRequest request, Throwable error);

    public void requestDidLoad(AccountRequest request, Map<String, Object> responseFields);
}
