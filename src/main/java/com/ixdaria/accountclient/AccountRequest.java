/*
 * Builds a signed call to an account web API and reports the parsed JSON reply to a delegate and
 * an optional completion handler. The constructor fixes the method, URL and String parameters.
 * connect adds the public key, timestamp and action, signs the sorted parameters and sends them
 * through the network helper. It then turns the reply into a map or an error.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.hash.Hasher;
import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonException;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.Signer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountRequest {

    private NetworkUtils networkUtils;
    private AccountUtils accountUtils;

	private Map<String, String> params;
	private String httpMethod;
	private AccountRequestDelegate delegate;
	private AccountRequestCompletionHandler completionHandler;
	private String url;

	private static final String ApiKpu = "YOUR_API_PUBLIC_KEY";
    private static final String ApiKpr = "YOUR_API_PRIVATE_KEY";

	/**
	 * Any method other than GET or POST, or any non-String parameter value, throws a
	 * RuntimeException here rather than failing at send time.
	 */
	public AccountRequest(Map<String, Object> params, String httpMethod, AccountRequestDelegate delegate, String url) {
		if (!httpMethod.equals("GET") && !httpMethod.equals("POST")) {
			throw new RuntimeException("Http method '" + httpMethod + "' is not currently supported.");
		}

		this.params = new HashMap<String, String>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			Object value = param.getValue();

            String key = param.getKey();

			if (value instanceof String) {
				this.params.put(key, (String)value);
			} else {
                throw new RuntimeException("Only String parameters are currently supported " + param.getKey() + " " + param.getValue());
			}
		}

		this.httpMethod = httpMethod;
		this.delegate = delegate;
		this.url = url;

        // connect dereferences both fields, so they must be filled by injection or the setters
        // before it runs.
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "AccountUtils", "accountUtils");
	}

	/**
	 * Notifies only the delegate; the callbacks in connect notify the completion handler
	 * separately.
	 */
	protected void failWithError(Throwable error) {
		if (delegate != null) {
			delegate.requestDidFail(this, error);
		}
	}

	public void connect() {
        // The action is the last path segment in lower case, so a URL ending in /Users/Login gives
        // login. With no slash, lastIndexOf returns -1 and the whole URL is used.
        int slashIndex = url.lastIndexOf('/');
        String requestAction = url.substring(slashIndex + 1).toLowerCase();

        long requestTimestampUnix = accountUtils.getRequestTimeMillis();

		params.put("apiPublicKey", ApiKpu);
		params.put("requestTimestamp", Long.toString(requestTimestampUnix));
        params.put("requestAction", requestAction);

        // Create the Canonical String
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting makes the string independent of HashMap order, so entries b=2 and a=1 always
        // give a=1,b=2.
        Collections.sort(keys);

        StringBuilder canonicalStringBuilder = new StringBuilder(100);
        for (String key : keys) {
            canonicalStringBuilder.append(key);
            canonicalStringBuilder.append('=');
            canonicalStringBuilder.append(params.get(key));
            canonicalStringBuilder.append(',');
        }

        // Removes the trailing comma. The builder is never empty here, because three entries were
        // just added.
        canonicalStringBuilder.deleteCharAt(canonicalStringBuilder.length() - 1);

        // Create the Request signature
        Signer signer = new HmacSha256Signer();
        Hasher<String, String> hasher = new Md5Hasher();

        // The HMAC key is the MD5 hash of the private key, not the key itself.
        String requestSignature = signer.sign(canonicalStringBuilder.toString(), hasher.hash(ApiKpr));

        // Added after signing, so the signature is not part of the string it signs.
        params.put("requestSignature", requestSignature);

		networkUtils.downloadUtf8StringFromUrl(url, params, httpMethod.equalsIgnoreCase("POST"), new NetworkUtils.Utf8CompletionHandler() {
			public void onSuccess(String str) {
				Map<String, Object> map = new HashMap<String, Object>();
				Throwable convertError = null;
				try {
					map = new JsonObject(str).toMap();
				} catch (Throwable t) {
					convertError = new JsonException(t);
				}

				// A parsed reply fails when success is missing or false. A parse failure leaves
				// the map empty and holds a JsonException instead.
				if (convertError == null && (!map.containsKey("success") || !(Boolean)map.get("success"))) {
                    convertError = new AccountError("Account API call failed.");

                    if (map.containsKey("error")) {
                        ((AccountError)convertError).setErrorType((String)map.get("error"));
                    } else {
                        ((AccountError)convertError).setErrorType("Unknown error");
                    }
				}

				Throwable actualConvertError = convertError;

				// On this path the completion handler runs before the delegate and gets the map
				// even when an error is reported.
				if (completionHandler != null) {
					completionHandler.onCompleted(AccountRequest.this, map, actualConvertError);
				}

				if (convertError != null) {
					failWithError(convertError);
				} else if (delegate != null) {
					delegate.requestDidLoad(AccountRequest.this, map);
				}
			}

			// On network failure the delegate hears first, then the completion handler gets an
			// empty map.
			public void onFailure(String str, Throwable t) {
				failWithError(t);

				if (completionHandler != null) {
					completionHandler.onCompleted(AccountRequest.this, new HashMap<String, Object>(), t);
				}
			}
		});
	}

	public String getUrl() {
		return url;
	}

	public void setCompletionHandler(AccountRequestCompletionHandler completionHandler) {
		this.completionHandler = completionHandler;
	}

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setAccountUtils(AccountUtils accountUtils) {
        this.accountUtils = accountUtils;
    }
}
