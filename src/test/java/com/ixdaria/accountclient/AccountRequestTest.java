/*
 * Starts an HTTP server on the loopback address that recomputes each request's signature from its
 * query parameters, then sends two AccountRequests from the test and checks the results their
 * completion handlers receive. setUp resets DependencyInjector and registers the app context and
 * exception handler before NetworkUtils and AccountUtils are constructed, and tearDown resets it
 * again, so nothing registered here reaches another test. The handlers run away from the test
 * thread, so the test pumps the Robolectric main looper until both have counted in.
 */
package com.ixdaria.accountclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.LoggingExceptionHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Account API requests against a small HTTP server on the loopback address, which checks each
 * request's signature the way the account server does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountRequestTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        DependencyInjector.reset();
        DependencyInjector.registerObject(RuntimeEnvironment.getApplication(), "AndroidAppContext");
        DependencyInjector.registerObject(new LoggingExceptionHandler(), "ExceptionHandler");
        new NetworkUtils();
        new AccountUtils();

        // Port 0 lets the system pick a free port, which the test reads back from
        // server.getAddress(); a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/api/" context takes every path below it, so both getTokenData and unfriendUser
        // reach this one handler.
        server.createContext("/api/", exchange -> {
            Map<String, String> params = queryParameters(exchange);
            String reply;
            // A signature mismatch is answered as InvalidSignature, which would reach
            // getTokenData's handler as an error and fail assertNull(errors[0]).
            if (!params.get("requestSignature").equals(expectedSignature(params))) {
                reply = "{\"success\":false,\"error\":\"InvalidSignature\"}";
            } else if (exchange.getRequestURI().getPath().equals("/api/getTokenData")
                    && params.get("requestAction").equals("gettokendata")
                    && params.get("apiPublicKey").equals("YOUR_API_PUBLIC_KEY")
                    && params.get("userId").equals("7")) {
                // Only a getTokenData request with the expected action, public key and userId 7
                // gets here; its 3 tokens are what the test asserts.
                reply = "{\"success\":true,\"availableTokens\":3}";
            } else {
                // Answers without "success": true are failures, with "error" as their type.
                reply = "{\"error\":\"NotFriends\"}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body; these replies are ASCII, so the byte count
            // equals the character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        DependencyInjector.reset();
    }

    @Test
    public void signsTheRequestAndFailsAnAnswerWithoutSuccess() throws Exception {
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        final Map<String, Object> tokenData = new HashMap<>();
        // Lambdas can only capture effectively final locals, so the results go into arrays: one
        // error slot per request and a shared completion count.
        final Throwable[] errors = new Throwable[2];
        final int[] completions = new int[1];

        Map<String, Object> params = new HashMap<>();
        params.put("userId", "7");
        AccountRequest getTokenData = new AccountRequest(params, "GET", null, baseUrl + "getTokenData");
        getTokenData.setCompletionHandler((request, result, error) -> {
            tokenData.putAll(result);
            errors[0] = error;
            completions[0]++;
        });
        getTokenData.connect();

        // The same params map is reused; the server does not match this path, so it answers with
        // NotFriends.
        AccountRequest unfriendUser = new AccountRequest(params, "GET", null, baseUrl + "unfriendUser");
        unfriendUser.setCompletionHandler((request, result, error) -> {
            errors[1] = error;
            completions[0]++;
        });
        unfriendUser.connect();

        long deadline = System.currentTimeMillis() + 10000;
        // Tasks posted to Robolectric's main looper run only when it is idled, so the loop idles
        // it every 10 ms until both handlers have run or 10 seconds pass.
        while (completions[0] < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // If the deadline passed first, this fails with a count below 2.
        assertEquals(2, completions[0]);
        assertNull(errors[0]);
        // The parsed JSON number is read through Number, so whichever numeric type the parser
        // chose gives 3.
        assertEquals(3, ((Number)tokenData.get("availableTokens")).intValue());
        assertNotNull(errors[1]);
        assertTrue(errors[1] instanceof AccountError);
        assertEquals("NotFriends", ((AccountError)errors[1]).getErrorType());
    }

    private static Map<String, String> queryParameters(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        // The raw query keeps its percent-encoding, so splitting on '&' and '=' happens before
        // decoding, and an encoded '&' or '=' inside a value does not split it.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            // A limit of 2 keeps any later '=' in the value.
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * HMAC-SHA256 over the sorted "key=value" pairs of every other parameter, keyed with the MD5
     * hex of the client's (placeholder) private key.
     */
    private static String expectedSignature(Map<String, String> params) {
        try {
            // The TreeMap copy sorts keys, so the canonical string does not depend on HashMap
            // order, and removing the signature leaves the caller's map intact.
            Map<String, String> signed = new TreeMap<>(params);
            signed.remove("requestSignature");
            StringBuilder canonical = new StringBuilder();
            for (Map.Entry<String, String> param : signed.entrySet()) {
                // Pairs are joined with commas; for example {userId=7, apiPublicKey=K} gives
                // "apiPublicKey=K,userId=7".
                canonical.append(canonical.length() > 0 ? "," : "").append(param.getKey()).append('=').append(param.getValue());
            }
            // The HMAC key is the 32-character hex text of the MD5 digest, not its 16 raw bytes.
            String key = hex(MessageDigest.getInstance("MD5").digest("YOUR_API_PRIVATE_KEY".getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The result is 64 lowercase hex characters from the 32-byte MAC.
            return hex(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Checked algorithm and key exceptions are wrapped so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %x formats the unsigned value, so 0xAB gives "ab" and 0x05 gives "05".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
