package com.galroren.security;

/**
 * Signs data with a secret key.
 */
public interface Signer {

    String sign(String data, String key);
}
