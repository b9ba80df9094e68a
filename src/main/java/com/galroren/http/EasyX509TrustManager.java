/*
 * Wraps the default X509 trust manager, built from a supplied key store, and passes every trust
 * decision on to it. Its only added behaviour is debug logging of each certificate in a server
 * chain before the server check runs.
 */
package com.galroren.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple Trust Manager implementation leveraging the standard trust manager.
 * This implementation is necessary when the user needs to examine the certificate
 * being used by the server.
 */
public class EasyX509TrustManager implements X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(EasyX509TrustManager.class);

    private X509TrustManager standardTrustManager = null;

    public EasyX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // Makes a factory for the platform's default algorithm and initialises it with the given
        // key store, so the delegate trusts exactly what that store and algorithm accept.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(keyStore);
        // Only the first manager the factory returns is kept; the cast throws ClassCastException
        // if that manager is not an X509TrustManager.
        standardTrustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {

        // Client chains go straight to the delegate without any logging.
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
        // Logging happens before the check, so a chain that the delegate then rejects is still
        // written to the debug log.
        for (int i = 0; i < certificates.length; i++) {
            logger.debug("X509Certificate[" + i + "]=" + certificates[i]);
        }

        standardTrustManager.checkServerTrusted(certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
