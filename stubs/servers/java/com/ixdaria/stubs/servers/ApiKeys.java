// Part of the stand-ins for the game's servers: the API key pairs the stand-ins accept
// (stubs/servers/data/api-keys.json; the values are the placeholders that the client carries) and
// the signature check, done with the project's own signing code as the client signs.
package com.ixdaria.stubs.servers;

import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonObject;
import com.galroren.security.HmacSha256Signer;
import com.galroren.security.SecurityUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class ApiKeys {

    public static final String SupportApi = "SupportApi";
    public static final String AccountApi = "AccountApi";
    public static final String RoomServer = "RoomServer";

    private final Map<String, Map<String, String>> privateKeysByPublicKeyByApi = new HashMap<>();

    private ApiKeys() {
    }

    static ApiKeys load() throws IOException {
        ApiKeys apiKeys = new ApiKeys();

        JsonObject json = StandInData.readJson("api-keys.json");
        for (String api : json.keySet()) {
            apiKeys.privateKeysByPublicKeyByApi.put(api, json.getJsonObject(api).toStringMap());
        }

        return apiKeys;
    }

    /**
     * The private key that belongs to publicKey for api, or null for a key the stand-ins don't know.
     */
    public String privateKeyFor(String api, String publicKey) {
        Map<String, String> privateKeysByPublicKey = privateKeysByPublicKeyByApi.get(api);
        return (privateKeysByPublicKey == null || publicKey == null) ? null : privateKeysByPublicKey.get(publicKey);
    }

    /**
     * Whether signature is the signature of payload, timeMillis and publicKey made with the private
     * key of publicKey (SecurityUtil.sign: HMAC-SHA256 of the sorted "key=value" list, keyed with the
     * MD5 of the private key).
     */
    public boolean verify(String api, Map<String, ?> payload, long timeMillis, String publicKey, String signature) {
        String privateKey = privateKeyFor(api, publicKey);
        if (privateKey == null || signature == null) {
            return false;
        }

        String expected = SecurityUtil.sign(new HmacSha256Signer(), new Md5Hasher(), new HashMap<String, Object>(payload),
                timeMillis, publicKey, privateKey);

        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks an HTTP API request: its parameters carry apiPublicKey, requestTimestamp and
     * requestSignature, and the signature covers every other parameter as well.
     */
    public boolean verifyApiRequest(String api, Map<String, String> parameters) {
        String publicKey = parameters.get("apiPublicKey");
        String timestamp = parameters.get("requestTimestamp");
        String signature = parameters.get("requestSignature");
        if (publicKey == null || timestamp == null || signature == null) {
            return false;
        }

        long timeMillis;
        try {
            timeMillis = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return false;
        }
        // SecurityUtil writes the timestamp as Long.toString: any other spelling is not the signed one.
        if (!Long.toString(timeMillis).equals(timestamp)) {
            return false;
        }

        Map<String, String> payload = new HashMap<>(parameters);
        payload.remove("apiPublicKey");
        payload.remove("requestTimestamp");
        payload.remove("requestSignature");

        return verify(api, payload, timeMillis, publicKey, signature);
    }
}
