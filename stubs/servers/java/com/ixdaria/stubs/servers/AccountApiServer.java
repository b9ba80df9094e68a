// Stand-in for the game's account API (config AccountApiHost/AccountApiPort; the client is
// com.ixdaria.accountclient): the signed api/* requests of AccountService, TokenService and
// FriendService, and the unsigned getUserImage, answered from an AccountStore (which also pushes
// an accepted friend request to its owner). Plain HTTP on the loopback address, as the client uses
// for any port but 443.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AccountApiServer {

    private final AccountStore store;
    private final ApiKeys apiKeys;
    private final JsonObject localSignIns;
    private HttpServer server;
    private ExecutorService executor;

    AccountApiServer(AccountStore store, ApiKeys apiKeys) throws IOException {
        this.store = store;
        this.apiKeys = apiKeys;
        // The users that the sign-in stand-ins (Google sign-in, Facebook login) sign in, with the
        // credentials they hand out.
        this.localSignIns = StandInData.readJson("account-api/local-sign-in.json");
    }

    void start(InetAddress address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 32);
        executor = StandInServers.newExecutor("account-api");
        server.setExecutor(executor);
        server.createContext("/api/", this::handleApi);
        server.createContext("/getUserImage", this::handleUserImage);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handleUserImage(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> parameters = HttpExchanges.parameters(exchange);
            long userId = HttpExchanges.longParameter(parameters, "imageUserId", -1);
            if (!store.userExists(userId)) {
                HttpExchanges.sendError(exchange, 404, "UnknownUser");
                return;
            }
            // The stand-in keeps no uploaded pictures: every user has their placeholder figure.
            int size = HttpExchanges.intParameter(parameters, "size", 132);
            HttpExchanges.send(exchange, 200, "image/png", PlaceholderImage.png(userId, size));
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String action = path.substring("/api/".length());

            Map<String, String> parameters;
            try {
                parameters = HttpExchanges.parameters(exchange);
            } catch (HttpExchanges.TooLargeException e) {
                HttpExchanges.sendError(exchange, 413, "RequestTooLarge");
                return;
            }

            if (!apiKeys.verifyApiRequest(ApiKeys.AccountApi, parameters)
                    || !action.toLowerCase(Locale.US).equals(parameters.get("requestAction"))) {
                HttpExchanges.sendError(exchange, 200, "InvalidSignature");
                return;
            }

            JsonObject answer;
            try {
                answer = answer(action, parameters);
            } catch (IllegalArgumentException e) {
                answer = error("InvalidRequest");
            }

            if (answer == null) {
                HttpExchanges.sendError(exchange, 404, "UnknownAction");
            } else {
                HttpExchanges.sendJson(exchange, 200, answer);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The answer to one signed request, or null for an action the API doesn't have.
     */
    private JsonObject answer(String action, Map<String, String> parameters) {
        if (action.equals("loginUser")) {
            return loginUser(parameters);
        }
        if (action.equals("addDeviceAppProperty")) {
            store.setDeviceAppProperty(parameters.get("deviceUniqueId"), parameters.get("appGroupName"),
                    required(parameters, "propertyName"), required(parameters, "value"));
            // The push registration token, sent once a user is signed in: the user's pushes go there.
            long userId = store.authenticatedUserId(parameters.get("userId"), parameters.get("userAuthenticationToken"));
            if (parameters.get("propertyName").equals("firebaseDeviceToken") && userId >= 0) {
                store.setDeviceToken(userId, parameters.get("value"));
            }
            return success();
        }
        if (!isKnownUserAction(action)) {
            return null;
        }

        // Everything else is for the logged-in user.
        long userId = store.authenticatedUserId(parameters.get("userId"), parameters.get("userAuthenticationToken"));
        if (userId < 0) {
            return error("NotAuthenticated");
        }
        AccountStore.User user = store.getUser(userId);
        String token = parameters.get("userAuthenticationToken");

        switch (action) {
            case "linkServiceAccount": {
                String serviceName = required(parameters, "serviceName");
                String serviceUserId = required(parameters, "serviceUserId");
                if (!signInIsValid(serviceName, serviceUserId, parameters.get("serviceAuthenticationJson"))) {
                    return success().put("linkServiceAccountError", String.format("The %s login could not be confirmed.",
                            AccountStore.serviceDisplayName(serviceName)));
                }
                String linkError = store.linkServiceAccount(userId, serviceName, serviceUserId, parameters.get("serviceUserName"));
                if (linkError != null) {
                    return success().put("linkServiceAccountError", linkError);
                }
                return success().put("user", store.userJson(user, token));
            }
            case "updateUser": {
                if (!Long.toString(userId).equals(parameters.get("id"))) {
                    return error("NotAuthorized");
                }
                String displayName = parameters.get("displayName");
                if (displayName != null) {
                    String displayNameError = store.updateDisplayName(userId, displayName);
                    if (displayNameError != null) {
                        return success().put("displayNameError", displayNameError);
                    }
                }
                return success().put("user", store.userJson(user, token));
            }
            case "addUserProperty":
                store.setUserProperty(userId, required(parameters, "propertyName"), required(parameters, "value"));
                return success().put("user", store.userJson(user, token));
            case "removeUserProperty":
                store.setUserProperty(userId, required(parameters, "propertyName"), null);
                return success().put("user", store.userJson(user, token));
            case "deleteUser":
                if (!Long.toString(userId).equals(parameters.get("id"))) {
                    return error("NotAuthorized");
                }
                store.deleteUser(userId);
                return success();
            case "getUserRating":
                return success().put("userRating", store.ratingJson(user));
            case "getUserRatingReport":
                return new JsonObject(store.ratingReport(user)).put("success", true);
            case "getTokenData":
                return new JsonObject(store.tokenData(user)).put("success", true);
            case "syncTokenPurchase": {
                String purchaseError = store.syncTokenPurchase(userId, parameters.get("transactionId"), parameters.get("productId"),
                        parameters.get("tokenCount"));
                return (purchaseError != null) ? error(purchaseError) : success();
            }
            case "getFriends":
                return success().put("friendInfos", store.friendInfos(user));
            case "generateFriendRequest": {
                String uniqueId = store.generateFriendRequest(userId);
                // A link the app opens itself: host and path from the MultiplayerFriendURLHosts/Paths
                // defaults, the request id as the whole query.
                String appGroupName = parameters.getOrDefault("appGroupName", "hearts");
                return success().put("friendRequestURL", String.format("https://invite.example/%s?%s", appGroupName, uniqueId));
            }
            case "acceptFriendRequest": {
                Object accepted = store.acceptFriendRequest(userId, parameters.get("friendRequestUniqueId"));
                if (accepted instanceof String) {
                    return success().put("errorMessage", accepted);
                }
                // The request's owner hears of it on their devices.
                store.push(((Number)((Map<?, ?>)accepted).get("userId")).longValue(), new JsonObject()
                        .put("aps", new JsonObject()
                                .put("alert", store.getDisplayName(userId) + " accepted your friend request.")
                                .put("sound", "a3guitar.caf"))
                        .put("friendRequestAccepted", userId).toMap());
                return success().put("friendInfo", accepted);
            }
            case "unfriendUser":
                store.unfriend(userId, Long.parseLong(required(parameters, "unfriendUserId")));
                return success();
            case "updateServiceFriends": {
                String serviceUserIds = parameters.getOrDefault("serviceUserIds", "");
                List<String> ids = serviceUserIds.isEmpty() ? new ArrayList<>() : Arrays.asList(serviceUserIds.split(","));
                store.updateServiceFriends(userId, required(parameters, "serviceName"), ids);
                return success();
            }
            case "submitAbuseReport": {
                long reportedUserId = Long.parseLong(required(parameters, "reportedUserId"));
                if (!store.userExists(reportedUserId)) {
                    return error("UnknownUser");
                }
                Map<String, String> report = new LinkedHashMap<>();
                report.put("userId", Long.toString(userId));
                for (String key : new String[] { "reportedUserId", "abuseTypeName", "additionalInfo", "chatTranscript" }) {
                    if (parameters.containsKey(key)) {
                        report.put(key, parameters.get(key));
                    }
                }
                store.addAbuseReport(report);
                return success();
            }
            case "saveUserKeyValueText":
                store.saveKeyValueText(userId, required(parameters, "key"), parameters.getOrDefault("value", ""));
                return success();
            case "readUserKeyValueText": {
                JsonObject answer = success();
                String value = store.readKeyValueText(userId, required(parameters, "key"));
                if (value != null) {
                    answer.put("value", value);
                }
                return answer;
            }
            default:
                return null;
        }
    }

    private static boolean isKnownUserAction(String action) {
        switch (action) {
            case "linkServiceAccount":
            case "updateUser":
            case "addUserProperty":
            case "removeUserProperty":
            case "deleteUser":
            case "getUserRating":
            case "getUserRatingReport":
            case "getTokenData":
            case "syncTokenPurchase":
            case "getFriends":
            case "generateFriendRequest":
            case "acceptFriendRequest":
            case "unfriendUser":
            case "updateServiceFriends":
            case "submitAbuseReport":
            case "saveUserKeyValueText":
            case "readUserKeyValueText":
                return true;
            default:
                return false;
        }
    }

    private JsonObject loginUser(Map<String, String> parameters) {
        String serviceName = required(parameters, "serviceName");
        String serviceUserId = required(parameters, "serviceUserId");

        if (!signInIsValid(serviceName, serviceUserId, parameters.get("serviceAuthenticationJson"))) {
            return error("ServiceAuthenticationFailed");
        }

        AccountStore.Login login = store.login(serviceName, serviceUserId, parameters.get("serviceUserName"), parameters.get("email"),
                parameters.get("imageURL"), "true".equals(parameters.get("createUserIfNeeded")), parameters.get("newUserDisplayName"),
                parameters.get("appGroupName"));

        if (login.user == null) {
            return success().put("userExists", false).put("newUser", false);
        }

        return success()
                .put("userExists", true)
                .put("newUser", login.newUser)
                .put("user", store.userJson(login.user, login.authenticationToken));
    }

    /**
     * Whether the service credentials (serviceAuthenticationJson) are those the sign-in stand-in gave
     * that service user.
     */
    private boolean signInIsValid(String serviceName, String serviceUserId, String serviceAuthenticationJson) {
        JsonObject serviceUsers = localSignIns.optJsonObject(serviceName);
        JsonObject expected = (serviceUsers == null) ? null : serviceUsers.optJsonObject(serviceUserId);
        if (expected == null || serviceAuthenticationJson == null) {
            return false;
        }

        Map<String, String> given;
        try {
            given = new JsonObject(serviceAuthenticationJson).toStringMap();
        } catch (RuntimeException e) {
            return false;
        }

        for (Map.Entry<String, String> credential : expected.toStringMap().entrySet()) {
            if (!credential.getValue().equals(given.get(credential.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static String required(Map<String, String> parameters, String name) {
        String value = parameters.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    private static JsonObject success() {
        return new JsonObject().put("success", true);
    }

    private static JsonObject error(String type) {
        return new JsonObject().put("success", false).put("error", type);
    }
}
