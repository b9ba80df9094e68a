/*
 * Builds signed requests to two backend services and sends them without reading the reply. The
 * public reporting helpers each put their own fields in a map and pass it to executeSecureRequest.
 * That method adds client, app and device fields, signs the sorted set with a key derived from the
 * private key, and hands it to NetworkUtils for the host chosen by ApiType. The context, config,
 * network and exception-handler fields come from DependencyInjector through the setters, so they
 * must be injected before any request; the signer, hasher, encoder and time source are built in
 * the constructor.
 */
package com.ixdaria.android.api;

import android.content.Context;
import android.util.Base64;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.codec.GzipBase58StringEncoder;
import com.galroren.exception.ExceptionHandler;
import com.galroren.hash.Hasher;
import com.galroren.hash.Md5Hasher;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.Signer;
import com.galroren.security.encryption.XorEncryptor;
import com.galroren.util.SystemTimeSource;
import com.galroren.util.TimeSource;
import com.galroren.util.TimeSourceAware;
import com.galroren.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiClient implements TimeSourceAware {
    private Signer requestSigner;
    private Hasher<String, String> keyHasher;
    private Context context;
    private AppConfig appConfig;
    private NetworkUtils networkUtils;
    private TimeSource timeSource;
    private ExceptionHandler exceptionHandler;
    private GzipBase58StringEncoder gzipBase58StringEncoder;

    /**
     * Registers itself and asks DependencyInjector to fill context, appConfig, networkUtils and
     * exceptionHandler through the matching setters; the other collaborators are created directly,
     * and setTimeSource can later replace the clock.
     */
    public ApiClient() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        this.requestSigner = new HmacSha256Signer();
        this.keyHasher = new Md5Hasher();
        this.timeSource = new SystemTimeSource();
        this.gzipBase58StringEncoder = new GzipBase58StringEncoder();
    }

    public void log(String category, String data) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("category", category);
        // The payload is prefixed with gzb58_ to mark its gzip plus Base58 encoding; the request
        // goes through the three-argument overload, so the last flag stays false.
        parameters.put("data", "gzb58_" + gzipBase58StringEncoder.encode(data));

        this.executeSecureRequest(ApiType.Support, "/api/log", parameters);
    }

    /**
     * Uploads binary data (a screenshot, a web archive) as a log entry; the data goes Base64
     * encoded in a POST body.
     */
    public void logRawData(String category, byte[] data, String fileExt) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("category", category);
        parameters.put("fileExt", fileExt);
        parameters.put("data", Base64.encodeToString(data, Base64.NO_WRAP));

        // The last argument reaches NetworkUtils as its send-as-POST flag.
        this.executeSecureRequest(ApiType.Support, "/api/logRawData", parameters, true);
    }

    /**
     * Reports a URL that an ad click-through tried to open.
     */
    public void reportClickthroughUrl(String url) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", url);

        this.executeSecureRequest(ApiType.Support, "/api/reportClickthroughUrl", parameters, true);
    }

    /**
     * Reports the Google Play package id of an app that an ad click-through led to, for the
     * server to check the advertiser.
     */
    public void checkAdvertiserApp(String packageId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("packageId", packageId);

        this.executeSecureRequest(ApiType.Support, "/api/checkAdvertiserApp", parameters, true);
    }

    public String getApiPublicKey(ApiType apiType) {
        // The five key strings are applied in reverse, from the fifth down to the first, each
        // XOR-decrypting the running result that starts as the sixth string; changing this order
        // or the set of resources yields a different key.
        List<String> xorKeys = Arrays.asList(
                this.context.getResources().getString(R.string.x_data_aapuk_1),
                this.context.getResources().getString(R.string.x_data_aapuk_2),
                this.context.getResources().getString(R.string.x_data_aapuk_3),
                this.context.getResources().getString(R.string.x_data_aapuk_4),
                this.context.getResources().getString(R.string.x_data_aapuk_5));

        String d = this.context.getResources().getString(R.string.x_data_aapuk_6);
        for (int i = xorKeys.size() - 1; i >= 0; i --) {
            XorEncryptor xorEncryptor = new XorEncryptor(xorKeys.get(i));
            d = xorEncryptor.decrypt(d);
        }

        return d;
    }

    public String getApiPrivateKey(ApiType apiType) {
        // Same layering as getApiPublicKey but over the aapk resources; within this class the
        // result is only hashed and used as the signing key in executeSecureRequest, never put
        // into the parameters.
        List<String> xorKeys = Arrays.asList(
                this.context.getResources().getString(R.string.x_data_aapk_1),
                this.context.getResources().getString(R.string.x_data_aapk_2),
                this.context.getResources().getString(R.string.x_data_aapk_3),
                this.context.getResources().getString(R.string.x_data_aapk_4),
                this.context.getResources().getString(R.string.x_data_aapk_5));

        String d = this.context.getResources().getString(R.string.x_data_aapk_6);
        for (int i = xorKeys.size() - 1; i >= 0; i --) {
            XorEncryptor xorEncryptor = new XorEncryptor(xorKeys.get(i));
            d = xorEncryptor.decrypt(d);
        }

        return d;
    }

    public String getApiBaseUrl(ApiType apiType) {
        // Multiplayer reads the Account host and port keys, Support the Support ones; AppConfig
        // may answer either from Firebase Remote Config or from its downloaded map.
        int port = 0;
        String host = null;

        if (apiType == ApiType.Multiplayer) {
            host = this.appConfig.getString("AccountApiHost");
            port = this.appConfig.getInteger("AccountApiPort");
        } else if (apiType == ApiType.Support) {
            host = this.appConfig.getString("SupportApiHost");
            port = this.appConfig.getInteger("SupportApiPort");
        }

        return UrlUtil.buildBaseUrl(host, port);
    }

    public void executeSecureRequest(ApiType apiType, String method, Map<String, String> parameters, boolean debugEndpoint) {
        // Works on a copy so the caller's map is left unchanged; any caller key equal to one of
        // the fields added below is overwritten.
        Map<String, String> allParameters = new HashMap<>(parameters);

        allParameters.put("apiPublicKey", this.getApiPublicKey(apiType));

        allParameters.put("requestTimestamp", Long.toString(this.timeSource.getCurrentTime()));

        // requestAction is the lowercased last path segment, e.g. /api/logRawData gives
        // lograwdata, and it is an empty string if method ends with a slash.
        allParameters.put("requestAction", method.toLowerCase(Locale.US).substring(method.lastIndexOf('/') + 1));

        allParameters.put("appPlatform", "android");
        allParameters.put("appGroupName", AndroidUtils.getAppGroupName());
        allParameters.put("appUniqueId", AndroidUtils.getAppUniqueId());
        allParameters.put("appVersion", AndroidUtils.getAppVersion().toString());

        allParameters.put("deviceUniqueId", AndroidUtils.getDeviceUuid());
        allParameters.put("deviceType", AndroidUtils.getDeviceType());

        allParameters.put("apiClientType", "android");
        allParameters.put("apiClientVersion", "1.0");

        // Keys are sorted so the signed string does not depend on HashMap iteration order.
        List<String> allParameterKeys = new ArrayList<>(allParameters.keySet());
        Collections.sort(allParameterKeys);

        // Builds key=value pairs each followed by a comma, e.g. a=1 and b=2 become a=1,b=2, and
        // the trailing comma is then removed; the map always holds the added fields here, so
        // deleteCharAt always has a character to drop.
        StringBuilder parameterString = new StringBuilder();
        for (String key : allParameterKeys) {
            parameterString.append(key);
            parameterString.append('=');
            parameterString.append(allParameters.get(key));
            parameterString.append(',');
        }

        parameterString.deleteCharAt(parameterString.length() - 1);

        // The signature covers every field except itself, since requestSignature is added only
        // after signing; its key is the hasher's digest of the private key.
        String signature = this.requestSigner.sign(parameterString.toString(), this.keyHasher.hash(this.getApiPrivateKey(apiType)));
        allParameters.put("requestSignature", signature);

        String baseUrl = this.getApiBaseUrl(apiType);
        // The request is asynchronous; a successful response is ignored, and failures go only to
        // the exception handler, so callers get no result or error back.
        this.networkUtils.downloadUtf8StringFromUrl(baseUrl + method,
                allParameters,
                debugEndpoint,
                new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailure(String responseOrMessage, Throwable throwable) {
                exceptionHandler.handleException(throwable);
            }
        });
    }

    /**
     * Convenience overload that passes false for the last flag.
     */
    public void executeSecureRequest(ApiType apiType, String method, Map<String, String> parameters) {
        this.executeSecureRequest(apiType, method, parameters, false);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    @Override
    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
