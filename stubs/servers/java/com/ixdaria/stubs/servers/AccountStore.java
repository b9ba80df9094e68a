// Stand-in for the game's account database, shared by the account API stand-in and the room and
// game server stand-ins: users with their service accounts (sign-in), authentication tokens, game
// tokens, ratings, friends, friend requests, key-value texts and the devices they get pushes on
// (sent through the PushService), kept in memory while the stand-ins run.
package com.ixdaria.stubs.servers;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

public class AccountStore {

    /**
     * A user's rating before the first rated game.
     */
    public static final int InitialRating = 1500;

    /**
     * Tokens come back one at a time while a user has fewer than this (the app's own
     * TokenMaxRegenCount default is the same); a new user starts with this many.
     */
    public static final int MaxRegeneratedTokens = 10;

    public static final long TokenRegenMillis = 30 * 60 * 1000L;

    public static final int TopRatingsCount = 10;

    public static final int MinDisplayNameLength = 2;
    public static final int MaxDisplayNameLength = 20;

    private static final String FriendRequestSource = "friendRequest";

    static class ServiceAccount {
        String serviceName;
        String serviceUserId;
        String name;
        String email;
        String imageUrl;
        long createdAtSeconds;
    }

    static class RatingEntry {
        final String date;
        final int rating;

        RatingEntry(String date, int rating) {
            this.date = date;
            this.rating = rating;
        }
    }

    static class User {
        long id;
        String username;
        String displayName;
        long createdAtSeconds;
        boolean vipSubscription;
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, ServiceAccount> serviceAccounts = new LinkedHashMap<>();
        final Set<String> appGroups = new LinkedHashSet<>();
        final Set<String> authenticationTokens = new LinkedHashSet<>();

        int tokens;
        long tokenRegenStartMillis;
        final Set<String> tokenTransactionIds = new HashSet<>();

        final List<RatingEntry> ratingHistory = new ArrayList<>();

        /**
         * Friend's user id to the source of the friendship ("friendRequest" or a service name).
         */
        final Map<Long, String> friends = new LinkedHashMap<>();

        final Map<String, String> keyValueTexts = new HashMap<>();

        Integer rating() {
            return ratingHistory.isEmpty() ? null : ratingHistory.get(ratingHistory.size() - 1).rating;
        }
    }

    /**
     * The outcome of a login: user is null when there was no such user and none was created.
     */
    static class Login {
        final User user;
        final boolean newUser;
        final String authenticationToken;

        Login(User user, boolean newUser, String authenticationToken) {
            this.user = user;
            this.newUser = newUser;
            this.authenticationToken = authenticationToken;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> userIdsByServiceAccount = new HashMap<>();
    private final Map<String, Long> friendRequestOwners = new HashMap<>();
    private final Map<String, Map<String, String>> deviceAppProperties = new HashMap<>();
    private final Map<String, Long> userIdsByDeviceToken = new HashMap<>();
    private final PushService pushService = new PushService();
    private int notificationIds;
    private final List<Map<String, String>> abuseReports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1;
    private LongSupplier clock = System::currentTimeMillis;
    private ZoneId zone = ZoneId.systemDefault();

    // ---- For the room and game server stand-ins ------------------------------------------------

    /**
     * Whether token is an authentication token this store gave userId at a login.
     */
    public synchronized boolean isAuthenticated(long userId, String token) {
        User user = users.get(userId);
        return user != null && token != null && user.authenticationTokens.contains(token);
    }

    public synchronized boolean userExists(long userId) {
        return users.containsKey(userId);
    }

    public synchronized String getDisplayName(long userId) {
        User user = users.get(userId);
        return user == null ? null : user.displayName;
    }

    /**
     * The user's current rating, or null while unrated (or for an unknown user).
     */
    public synchronized Integer getRating(long userId) {
        User user = users.get(userId);
        return user == null ? null : user.rating();
    }

    /**
     * Applies a rated game's rating change (an unrated user starts from InitialRating) and records
     * the new rating as today's. Returns the new rating.
     */
    public synchronized int applyRatingChange(long userId, int ratingChange) {
        User user = requireUser(userId);
        Integer current = user.rating();
        int rating = ((current == null) ? InitialRating : current) + ratingChange;

        String today = today();
        if (!user.ratingHistory.isEmpty() && user.ratingHistory.get(user.ratingHistory.size() - 1).date.equals(today)) {
            user.ratingHistory.remove(user.ratingHistory.size() - 1);
        }
        user.ratingHistory.add(new RatingEntry(today, rating));

        return rating;
    }

    /**
     * Whether the user has unlimited tokens (a VIP subscription; the billing stand-in sells none).
     */
    public synchronized boolean hasUnlimitedTokens(long userId) {
        return requireUser(userId).vipSubscription;
    }

    public synchronized int getAvailableTokens(long userId) {
        User user = requireUser(userId);
        regenerateTokens(user);
        return user.tokens;
    }

    /**
     * Takes one token for a rated game. False when the user has none left (and no unlimited
     * tokens): the room server then refuses the pool with "OutOfTokens".
     */
    public synchronized boolean spendToken(long userId) {
        User user = requireUser(userId);
        if (user.vipSubscription) {
            return true;
        }

        regenerateTokens(user);
        if (user.tokens <= 0) {
            return false;
        }

        if (user.tokens == MaxRegeneratedTokens) {
            // Regeneration starts when the count drops below the maximum.
            user.tokenRegenStartMillis = clock.getAsLong();
        }
        user.tokens--;
        return true;
    }

    public synchronized List<Long> getFriendIds(long userId) {
        return new ArrayList<>(requireUser(userId).friends.keySet());
    }

    /**
     * Sends a push (its user info, e.g. aps and invite) to the user's devices, with a new
     * notificationId, which it returns: a copy sent on another route with the same id is dropped
     * by the app.
     */
    public synchronized int push(long userId, Map<String, Object> userInfo) {
        Map<String, Object> numbered = new LinkedHashMap<>(userInfo);
        numbered.put("notificationId", ++notificationIds);
        for (Map.Entry<String, Long> device : userIdsByDeviceToken.entrySet()) {
            if (device.getValue() == userId) {
                pushService.send(device.getKey(), numbered);
            }
        }
        return notificationIds;
    }

    public PushService getPushService() {
        return pushService;
    }

    /**
     * Replaces the clock that token regeneration and rating dates use (milliseconds since the
     * epoch), e.g. to let time pass in a test.
     */
    public synchronized void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    // ---- Users and sign-in ---------------------------------------------------------------------

    /**
     * Logs in the user of a service account, creating the user when asked to. The caller has
     * checked the service's credentials. Each login gets a new authentication token.
     */
    synchronized Login login(String serviceName, String serviceUserId, String serviceUserName, String email, String imageUrl,
                             boolean createUserIfNeeded, String newUserDisplayName, String appGroupName) {
        Long userId = userIdsByServiceAccount.get(serviceAccountKey(serviceName, serviceUserId));
        boolean newUser = false;
        User user;

        if (userId != null) {
            user = users.get(userId);
        } else if (createUserIfNeeded) {
            user = new User();
            user.id = nextUserId++;
            user.username = "player" + user.id;
            user.displayName = validDisplayNameOr(newUserDisplayName, serviceUserName, "Player " + user.id);
            user.createdAtSeconds = nowSeconds();
            user.tokens = MaxRegeneratedTokens;
            users.put(user.id, user);
            newUser = true;
        } else {
            return new Login(null, false, null);
        }

        ServiceAccount account = user.serviceAccounts.get(serviceName);
        if (account == null) {
            account = linkAccount(user, serviceName, serviceUserId);
        }
        account.name = serviceUserName;
        if (email != null) {
            account.email = email;
        }
        if (imageUrl != null) {
            account.imageUrl = imageUrl;
        }

        if (appGroupName != null) {
            user.appGroups.add(appGroupName);
        }

        String token = newAuthenticationToken();
        user.authenticationTokens.add(token);

        return new Login(user, newUser, token);
    }

    /**
     * Links a further service account to a user. Returns an error message for the user, or null.
     */
    synchronized String linkServiceAccount(long userId, String serviceName, String serviceUserId, String serviceUserName) {
        User user = requireUser(userId);
        Long owner = userIdsByServiceAccount.get(serviceAccountKey(serviceName, serviceUserId));
        String serviceDisplayName = serviceDisplayName(serviceName);

        if (owner != null && owner != userId) {
            return String.format("This %s login is already used by another player.", serviceDisplayName);
        }
        ServiceAccount existing = user.serviceAccounts.get(serviceName);
        if (existing != null && !existing.serviceUserId.equals(serviceUserId)) {
            return String.format("Your account is already linked to another %s login.", serviceDisplayName);
        }

        ServiceAccount account = (existing != null) ? existing : linkAccount(user, serviceName, serviceUserId);
        account.name = serviceUserName;
        return null;
    }

    private ServiceAccount linkAccount(User user, String serviceName, String serviceUserId) {
        ServiceAccount account = new ServiceAccount();
        account.serviceName = serviceName;
        account.serviceUserId = serviceUserId;
        account.createdAtSeconds = nowSeconds();
        user.serviceAccounts.put(serviceName, account);
        userIdsByServiceAccount.put(serviceAccountKey(serviceName, serviceUserId), user.id);
        return account;
    }

    /**
     * The id of the user that userIdText and token authenticate, or -1.
     */
    synchronized long authenticatedUserId(String userIdText, String token) {
        long userId;
        try {
            userId = Long.parseLong(userIdText);
        } catch (NumberFormatException e) {
            return -1;
        }
        return isAuthenticated(userId, token) ? userId : -1;
    }

    synchronized User getUser(long userId) {
        return users.get(userId);
    }

    /**
     * Sets the display name. Returns an error message for the user, or null.
     */
    synchronized String updateDisplayName(long userId, String displayName) {
        String trimmed = displayName.trim();
        if (trimmed.length() < MinDisplayNameLength || trimmed.length() > MaxDisplayNameLength) {
            return String.format("Your name must be %d to %d characters long.", MinDisplayNameLength, MaxDisplayNameLength);
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                return "Your name can't contain control characters.";
            }
        }

        requireUser(userId).displayName = trimmed;
        return null;
    }

    synchronized void setUserProperty(long userId, String name, String value) {
        User user = requireUser(userId);
        if (value == null) {
            user.properties.remove(name);
        } else {
            user.properties.put(name, value);
        }
    }

    synchronized void setDeviceAppProperty(String deviceUniqueId, String appGroupName, String name, String value) {
        deviceAppProperties.computeIfAbsent(deviceUniqueId + "/" + appGroupName, k -> new HashMap<>()).put(name, value);
    }

    /**
     * A device's push registration token (the app's firebaseDeviceToken): it gets the pushes of the
     * user who sent it, the last one signed in on that device.
     */
    synchronized void setDeviceToken(long userId, String deviceToken) {
        userIdsByDeviceToken.put(deviceToken, userId);
    }

    public synchronized String getDeviceAppProperty(String deviceUniqueId, String appGroupName, String name) {
        Map<String, String> properties = deviceAppProperties.get(deviceUniqueId + "/" + appGroupName);
        return properties == null ? null : properties.get(name);
    }

    /**
     * Deletes the user with everything that refers to them: service account links, friendships,
     * friend requests and push devices (api/deleteUser; public for a test's account deleted from
     * another device).
     */
    public synchronized void deleteUser(long userId) {
        User user = users.remove(userId);
        if (user == null) {
            return;
        }

        for (ServiceAccount account : user.serviceAccounts.values()) {
            userIdsByServiceAccount.remove(serviceAccountKey(account.serviceName, account.serviceUserId));
        }
        for (Long friendId : user.friends.keySet()) {
            User friend = users.get(friendId);
            if (friend != null) {
                friend.friends.remove(userId);
            }
        }
        friendRequestOwners.values().removeIf(owner -> owner == userId);
        userIdsByDeviceToken.values().removeIf(owner -> owner == userId);
    }

    /**
     * The user as the client reads it (AccountService.setLocalUserData, User(int, Map)).
     */
    synchronized Map<String, Object> userJson(User user, String authenticationToken) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.username);
        json.put("displayName", user.displayName);
        json.put("properties", new LinkedHashMap<>(user.properties));
        if (authenticationToken != null) {
            json.put("userAuthenticationToken", authenticationToken);
        }
        json.put("createdAt", user.createdAtSeconds);
        json.put("hasVIPSubscription", user.vipSubscription);

        Map<String, Object> serviceAccounts = new LinkedHashMap<>();
        for (ServiceAccount account : user.serviceAccounts.values()) {
            Map<String, Object> accountJson = new LinkedHashMap<>();
            accountJson.put("name", account.name);
            accountJson.put("serviceUserId", account.serviceUserId);
            accountJson.put("createdAt", account.createdAtSeconds);
            serviceAccounts.put(account.serviceName, accountJson);
        }
        json.put("serviceAccounts", serviceAccounts);

        Map<String, Object> appGroupUsers = new LinkedHashMap<>();
        for (String appGroup : user.appGroups) {
            appGroupUsers.put(appGroup, new LinkedHashMap<String, Object>());
        }
        json.put("appGroupUsers", appGroupUsers);

        return json;
    }

    // ---- Ratings -------------------------------------------------------------------------------

    /**
     * {userId, displayName} plus rating and date ("yyyy-MM-dd") once the user has a rating.
     */
    synchronized Map<String, Object> ratingJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", user.id);
        json.put("displayName", user.displayName);
        if (!user.ratingHistory.isEmpty()) {
            RatingEntry current = user.ratingHistory.get(user.ratingHistory.size() - 1);
            json.put("rating", current.rating);
            json.put("date", current.date);
        }
        return json;
    }

    /**
     * The rating report (RatingFragment): the user's rating, their rank among the rated users, the
     * number of rated users, the top ratings and the user's earlier ratings.
     */
    synchronized Map<String, Object> ratingReport(User user) {
        List<User> rated = new ArrayList<>();
        for (User candidate : users.values()) {
            if (candidate.rating() != null) {
                rated.add(candidate);
            }
        }
        rated.sort((a, b) -> (a.rating().intValue() != b.rating().intValue()) ? Integer.compare(b.rating(), a.rating()) : Long.compare(a.id, b.id));

        Map<String, Object> report = new LinkedHashMap<>();
        report.put("userRating", ratingJson(user));
        if (user.rating() != null) {
            report.put("userRanking", rated.indexOf(user) + 1);
        }
        report.put("activeUsers", rated.size());

        List<Object> topRatings = new ArrayList<>();
        for (User top : rated.subList(0, Math.min(TopRatingsCount, rated.size()))) {
            topRatings.add(ratingJson(top));
        }
        report.put("topRatings", topRatings);

        // The client adds the current rating as the newest point itself.
        List<Object> pastRatings = new ArrayList<>();
        for (RatingEntry entry : user.ratingHistory.subList(0, Math.max(0, user.ratingHistory.size() - 1))) {
            Map<String, Object> past = new LinkedHashMap<>();
            past.put("rating", entry.rating);
            past.put("date", entry.date);
            pastRatings.add(past);
        }
        report.put("pastUserRatings", pastRatings);

        return report;
    }

    // ---- Tokens --------------------------------------------------------------------------------

    /**
     * availableTokens and unlimitedTokens, and while tokens are coming back, the seconds until the
     * next one and how far it has come (0 to 1).
     */
    synchronized Map<String, Object> tokenData(User user) {
        regenerateTokens(user);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("availableTokens", user.tokens);
        json.put("unlimitedTokens", user.vipSubscription);
        if (!user.vipSubscription && user.tokens < MaxRegeneratedTokens) {
            long elapsed = clock.getAsLong() - user.tokenRegenStartMillis;
            long remainingMillis = TokenRegenMillis - elapsed;
            json.put("secondsUntilNextTokenRegen", (remainingMillis + 999) / 1000);
            json.put("nextTokenProgress", (double)elapsed / TokenRegenMillis);
        }
        return json;
    }

    /**
     * Adds a purchase's tokens, once per transaction id. Returns an error type, or null.
     */
    synchronized String syncTokenPurchase(long userId, String transactionId, String productId, String tokenCountText) {
        User user = requireUser(userId);
        if (transactionId == null || transactionId.isEmpty() || productId == null) {
            return "InvalidPurchase";
        }

        int tokenCount;
        try {
            tokenCount = Integer.parseInt(tokenCountText);
        } catch (NumberFormatException e) {
            return "InvalidPurchase";
        }
        // The product id names the count, e.g. "com.ixdaria.hearts.25tokens".
        String lastComponent = productId.substring(productId.lastIndexOf('.') + 1);
        if (tokenCount <= 0 || !lastComponent.equals(tokenCount + "tokens")) {
            return "InvalidPurchase";
        }

        if (user.tokenTransactionIds.add(transactionId)) {
            regenerateTokens(user);
            user.tokens += tokenCount;
        }
        return null;
    }

    private void regenerateTokens(User user) {
        if (user.tokens >= MaxRegeneratedTokens) {
            return;
        }

        long now = clock.getAsLong();
        long periods = Math.max(0, (now - user.tokenRegenStartMillis) / TokenRegenMillis);
        if (periods > 0) {
            user.tokens = (int)Math.min(MaxRegeneratedTokens, user.tokens + periods);
            user.tokenRegenStartMillis += periods * TokenRegenMillis;
        }
    }

    // ---- Friends -------------------------------------------------------------------------------

    /**
     * A friend as the client reads it (FriendInfo): the friend's first service account, where the
     * friendship came from, and their rating when they have one.
     */
    synchronized Map<String, Object> friendInfo(User friend, String sourceServiceName) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("userId", friend.id);
        json.put("displayName", friend.displayName);
        if (!friend.serviceAccounts.isEmpty()) {
            ServiceAccount account = friend.serviceAccounts.values().iterator().next();
            json.put("serviceName", account.serviceName);
            json.put("serviceUserName", account.name);
        }
        json.put("sourceServiceName", sourceServiceName);
        if (friend.rating() != null) {
            json.put("userRating", ratingJson(friend));
        }
        return json;
    }

    synchronized List<Object> friendInfos(User user) {
        List<Object> infos = new ArrayList<>();
        for (Map.Entry<Long, String> friendship : user.friends.entrySet()) {
            User friend = users.get(friendship.getKey());
            if (friend != null) {
                infos.add(friendInfo(friend, friendship.getValue()));
            }
        }
        return infos;
    }

    /**
     * A new friend request id of the user; anyone who opens its link becomes their friend.
     */
    synchronized String generateFriendRequest(long userId) {
        requireUser(userId);
        String uniqueId = randomHex(12);
        friendRequestOwners.put(uniqueId, userId);
        return uniqueId;
    }

    /**
     * Makes the user and the request's owner friends. Returns the owner as a friend info map, or an
     * error message for the user as a String.
     */
    synchronized Object acceptFriendRequest(long userId, String friendRequestUniqueId) {
        User user = requireUser(userId);
        Long ownerId = (friendRequestUniqueId == null) ? null : friendRequestOwners.get(friendRequestUniqueId);
        User owner = (ownerId == null) ? null : users.get(ownerId);

        if (owner == null) {
            return "This friend request is not valid any more.";
        }
        if (owner.id == user.id) {
            return "This is your own friend request. Send it to a friend to play together.";
        }

        befriend(user, owner, FriendRequestSource);
        return friendInfo(owner, FriendRequestSource);
    }

    synchronized void unfriend(long userId, long friendId) {
        User user = requireUser(userId);
        user.friends.remove(friendId);
        User friend = users.get(friendId);
        if (friend != null) {
            friend.friends.remove(userId);
        }
    }

    /**
     * Befriends the users whose serviceName accounts are among serviceUserIds (the user's friends on
     * that service who play too). Returns how many of them are players.
     */
    synchronized int updateServiceFriends(long userId, String serviceName, List<String> serviceUserIds) {
        User user = requireUser(userId);
        int found = 0;
        for (String serviceUserId : serviceUserIds) {
            Long friendId = userIdsByServiceAccount.get(serviceAccountKey(serviceName, serviceUserId));
            if (friendId != null && friendId != userId) {
                befriend(user, users.get(friendId), serviceName);
                found++;
            }
        }
        return found;
    }

    private void befriend(User a, User b, String source) {
        a.friends.putIfAbsent(b.id, source);
        b.friends.putIfAbsent(a.id, source);
    }

    // ---- Abuse reports and key-value texts -----------------------------------------------------

    synchronized void addAbuseReport(Map<String, String> report) {
        abuseReports.add(Collections.unmodifiableMap(new LinkedHashMap<>(report)));
    }

    public synchronized List<Map<String, String>> getAbuseReports() {
        return new ArrayList<>(abuseReports);
    }

    synchronized void saveKeyValueText(long userId, String key, String value) {
        requireUser(userId).keyValueTexts.put(key, value);
    }

    synchronized String readKeyValueText(long userId, String key) {
        return requireUser(userId).keyValueTexts.get(key);
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private User requireUser(long userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userId);
        }
        return user;
    }

    private static String serviceAccountKey(String serviceName, String serviceUserId) {
        return serviceName + ":" + serviceUserId;
    }

    static String serviceDisplayName(String serviceName) {
        if ("google".equals(serviceName)) {
            return "Google";
        } else if ("facebook".equals(serviceName)) {
            return "Facebook";
        }
        return (serviceName == null || serviceName.isEmpty()) ? "" : serviceName.substring(0, 1).toUpperCase(Locale.ROOT) + serviceName.substring(1);
    }

    private String validDisplayNameOr(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null) {
                String trimmed = candidate.trim();
                if (trimmed.length() >= MinDisplayNameLength && trimmed.length() <= MaxDisplayNameLength) {
                    return trimmed;
                }
            }
        }
        return candidates[candidates.length - 1];
    }

    private String newAuthenticationToken() {
        return randomHex(24);
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private long nowSeconds() {
        return clock.getAsLong() / 1000;
    }

    private String today() {
        return LocalDate.ofInstant(Instant.ofEpochMilli(clock.getAsLong()), zone).toString();
    }
}
