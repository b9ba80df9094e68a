/*
 * Downloads text, JSON or raw bytes over HTTP through a Volley request queue backed by a 5 MB disk
 * cache in the app's cache directory. Every download method must be called on the main thread.
 * Results arrive through a handler whose onSuccess or onFailure runs later, when Volley delivers
 * the response; with the default delivery, that is on the main thread. The JSON helpers parse the
 * text from downloadUtf8StringFromUrl, and all requests use a 15-second timeout with no retries.
 */
package com.ixdaria.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class NetworkUtils {
	/**
	 * Failure callback shared by every handler; inUrl is the URL the request was made for,
	 * including any query parameters that were added.
	 */
	public static interface FailureCompletionHandler {
		public void onFailure(String inUrl, Throwable inThrowable);
	}
	
	public static interface Utf8CompletionHandler extends FailureCompletionHandler {
		public void onSuccess(String inString);
	}
	
	public static interface JsonCompletionHandler extends FailureCompletionHandler {
		public void onSuccess(Map<String, Object> inDictionary);
	}

	public static interface JsonObjectCompletionHandler extends FailureCompletionHandler {
		public void onSuccess(JsonObject inJsonObject);
	}

	public static interface BytesCompletionHandler extends FailureCompletionHandler {
		public void onSuccess(byte[] inBytes);
	}

	private ExceptionHandler exceptionHandler;
	private Context context;
	private RequestQueue requestQueue;
	
	public NetworkUtils() {
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
		
		// context is read right after the injection requests, so they must have filled it by now.
		Cache cache = new DiskBasedCache(context.getCacheDir(), 5 * 1024 * 1024);
		Network network = new BasicNetwork(new HurlStack());
		 
		requestQueue = new RequestQueue(cache, network);
		requestQueue.start();

		// Registered only after the queue is running, so lookups under NetworkUtils get an
		// instance that is ready to accept requests.
		DependencyInjector.registerObject(this, "NetworkUtils");
	}
	
	public void downloadUtf8StringFromUrl(String inUrl, final Utf8CompletionHandler inCompletionHandler) {
		downloadUtf8StringFromUrl(inUrl, null, inCompletionHandler);
	}

	public void downloadUtf8StringFromUrl(String inUrl, Map<String, String> inParameters, final Utf8CompletionHandler inCompletionHandler) {
		downloadUtf8StringFromUrl(inUrl, inParameters, false, inCompletionHandler);
	}

	public void downloadUtf8StringFromUrl(String inUrl, Map<String, String> inParameters, boolean inSendAsPost, final Utf8CompletionHandler inCompletionHandler) {
		// Thrown before any request is built, so a call from a background thread fails at once
		// instead of queueing.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new RuntimeException("downloadUtf8StringFromUrl must be called on main thread");
		}
		
		// For GET, the parameters become an encoded query string, so {page: 2} on /list gives
		// /list?page=2. For POST, they stay out of the URL and getParams sends them as a
		// form-encoded body.
		if ((inParameters != null) && !inSendAsPost) {
			Uri.Builder builder = Uri.parse(inUrl).buildUpon();
		
			for (Map.Entry<String, String> kvp : inParameters.entrySet()) {
				builder.appendQueryParameter(kvp.getKey(), kvp.getValue());
			}
			
			inUrl = builder.build().toString();
		}

		// A separate final copy is needed because the error listener captures the URL and inUrl
		// was reassigned above.
		final String finalUrl = inUrl;
		
		StringRequest stringRequest = new StringRequest((inSendAsPost ? Request.Method.POST : Request.Method.GET), inUrl, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String inString) {
						inCompletionHandler.onSuccess(inString);
					}
				}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError inError) {
					FirebaseCrashlytics.getInstance().log("NetworkUtils download string error " + finalUrl);
					inCompletionHandler.onFailure(finalUrl, inError);
				}
			}) {
	
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
			
			@Override
			protected Map<String, String> getParams() { 
				// Volley reads this only for POST-like methods, so on GET the parameters already
				// in the URL are not sent a second time.
				return inParameters;
			} 

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				
				try {
					// Decodes as UTF-8 regardless of the charset in the response headers.
					parsed = new String(response.data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this fallback to the
					// default charset is not expected to run.
					parsed = new String(response.data);
					
					exceptionHandler.handleException(e);
				}
				
				// Cache headers are parsed so the disk cache can store and revalidate the
				// response.
				return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
			}
		};
				
		// A 15000 ms timeout and zero retries, so a slow or failed request reports failure once,
		// after a single attempt.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(stringRequest);
	}

	public void downloadBytesFromUrl(String inUrl, final BytesCompletionHandler inCompletionHandler) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new RuntimeException("downloadBytesFromUrl must be called on main thread");
		}
		
		// Subclasses Request directly with a byte-array result; the response body is passed
		// through unchanged.
		Request<byte[]> request = new Request<byte[]>(Request.Method.GET, inUrl, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError inError) {
				FirebaseCrashlytics.getInstance().log("NetworkUtils download bytes error " + inUrl);
				inCompletionHandler.onFailure(inUrl, inError);
			}
		}) {
			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse inResponse) {
				return Response.success(inResponse.data, HttpHeaderParser.parseCacheHeaders(inResponse));
			}

			// Overridden because this request has no Response.Listener; Volley calls it with the
			// parsed bytes on the delivery thread.
			@Override
			protected void deliverResponse(byte[] inBytes) {
				inCompletionHandler.onSuccess(inBytes);
			}

		};

		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(request);
	}

	/**
	 * Parses the downloaded text as a JSON object and passes on its map form. Text that fails to
	 * parse is reported both to the exception handler and to onFailure.
	 */
	public void downloadJsonDictionaryFromUrl(String inUrl, final JsonCompletionHandler inCompletionHandler) {
		downloadUtf8StringFromUrl(inUrl, new Utf8CompletionHandler() {
			@Override
			public void onFailure(String inUrl, Throwable inThrowable) {
				inCompletionHandler.onFailure(inUrl, inThrowable);
			}
			
			@Override
			public void onSuccess(String inString) {
				// The try also covers the caller's onSuccess, so if that throws, the exception is
				// also reported through onFailure after onSuccess has run.
				try {
					JsonObject jsonObject = new JsonObject(inString);
					inCompletionHandler.onSuccess(jsonObject.toMap());
					
				} catch (Throwable t) {
					exceptionHandler.handleException(t);
					// inUrl here is this method's own parameter, not the onFailure argument of the
					// same name above.
					inCompletionHandler.onFailure(inUrl, t);
				}
			}
		});
	}

	/**
	 * Works like downloadJsonDictionaryFromUrl but passes on the parsed JsonObject itself.
	 */
	public void downloadJsonObjectFromUrl(String inUrl, final JsonObjectCompletionHandler inCompletionHandler) {
		downloadUtf8StringFromUrl(inUrl, new Utf8CompletionHandler() {
			@Override
			public void onFailure(String inUrl, Throwable inThrowable) {
				inCompletionHandler.onFailure(inUrl, inThrowable);
			}

			@Override
			public void onSuccess(String inString) {
				try {
					JsonObject jsonObject = new JsonObject(inString);
					inCompletionHandler.onSuccess(jsonObject);

				} catch (Throwable t) {
					exceptionHandler.handleException(t);
					inCompletionHandler.onFailure(inUrl, t);
				}
			}
		});
	}
	
	public void setExceptionHandler(ExceptionHandler inExceptionHandler) {
		exceptionHandler = inExceptionHandler;
	}
	
	public void setContext(Context inContext) {
		context = inContext;
	}
}
