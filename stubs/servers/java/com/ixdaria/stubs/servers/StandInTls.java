// Part of the stand-ins for the game's servers: their TLS identity. stubs/servers/data/tls/
// stand-in-servers.p12 holds one self-signed certificate (made once with keytool, valid for 36500
// days) for every host name the stand-ins answer for (config-v2.appconfig.example, static-v2.example,
// config.example, adtester-config.example, localhost, 127.0.0.1). The servers use its key; the JVM's
// default TLS context trusts it while the stand-ins run.
package com.ixdaria.stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTls {

    static final String KeyStorePath = "tls/stand-in-servers.p12";
    static final String KeyAlias = "stand-in-servers";
    private static final char[] KeyStorePassword = "stand-in".toCharArray();

    private final SSLContext serverContext;
    private final SSLContext clientContext;

    private StandInTls(SSLContext serverContext, SSLContext clientContext) {
        this.serverContext = serverContext;
        this.clientContext = clientContext;
    }

    static StandInTls load() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            byte[] keyStoreBytes = StandInData.readBytes(KeyStorePath);
            if (keyStoreBytes == null) {
                throw new IOException("Missing " + KeyStorePath + " (is stubs/servers/data on the class path?)");
            }
            keyStore.load(new ByteArrayInputStream(keyStoreBytes), KeyStorePassword);

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KeyStorePassword);
            // The JVM's first TLS provider, as the app's code gets it: in a Robolectric JVM that is
            // Conscrypt, and the JDK's own provider can't start there (its EC curve list fails).
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(keyManagers.getKeyManagers(), null, null);

            Certificate certificate = keyStore.getCertificate(KeyAlias);
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(KeyAlias, certificate);

            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trustStore);
            SSLContext clientContext = SSLContext.getInstance("TLS");
            clientContext.init(null, trustManagers.getTrustManagers(), null);

            return new StandInTls(serverContext, clientContext);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not load the stand-in servers' TLS key", e);
        }
    }

    /**
     * For a TLS server socket or HttpsServer that presents the stand-in certificate.
     */
    public SSLContext getServerContext() {
        return serverContext;
    }

    /**
     * Trusts the stand-in certificate (and nothing else): the JVM's default while the stand-ins run.
     */
    public SSLContext getClientContext() {
        return clientContext;
    }
}
