package com.galroren.security;

import com.galroren.hash.Hasher;

import java.util.Map;
import java.util.TreeMap;

public class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * Signs a payload the way the account API requests are signed. The canonical string is the
     * payload plus "apiPublicKey" (publicKey) and "requestTimestamp" (timeMillis), as
     * "key=value" pairs sorted by key and joined by ','; for example
     * "apiPublicKey=pk,requestTimestamp=1700000000000,userId=7". It is signed with the hash of
     * privateKey as the key. The payload itself is not changed.
     */
    public static String sign(Signer signer, Hasher<String, String> privateKeyHasher, Map<String, Object> payload, long timeMillis, String publicKey, String privateKey) {
        Map<String, Object> canonicalParameters = new TreeMap<String, Object>(payload);

        canonicalParameters.put("apiPublicKey", publicKey);
        canonicalParameters.put("requestTimestamp", Long.toString(timeMillis));

        StringBuilder canonicalString = new StringBuilder(100);
        for (Map.Entry<String, Object> parameter : canonicalParameters.entrySet()) {
            if (canonicalString.length() > 0) {
                canonicalString.append(',');
            }

            canonicalString.append(parameter.getKey());
            canonicalString.append('=');
            canonicalString.append(parameter.getValue());
        }

        return signer.sign(canonicalString.toString(), privateKeyHasher.hash(privateKey));
    }
}
