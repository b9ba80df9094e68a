/*
 * Represents a user built either from a server property map or from a Coder. It holds linked
 * service accounts keyed by service name and app-group memberships keyed by group name. The map
 * constructor turns nested maps into ServiceAccount and AppGroupUser objects, and encodeWithCoder
 * and initializeWithCoder save and restore the same fields. The getters hand back the stored maps
 * themselves.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.HashMap;
import java.util.Map;

public class User implements  Codable {
    private int userId;
    private String username;
    private String displayName;

    private Map<String, ServiceAccount> serviceAccountsByServiceName;

    private Map<String, AppGroupUser> appGroupUsersByAppGroupName;

    private long createdAt;

    private boolean hasVIPSubscription;

    /**
     * Leaves every field unset so that initializeWithCoder can fill it.
     */
    public User() {

    }

    /**
     * userId comes from the argument, not from the map. "serviceAccounts" and "appGroupUsers" must
     * be present, because their key sets are walked without a null check.
     */
    public User(int userId, Map<String, Object> user) {
        this.userId = userId;
        username = (String)user.get("username");
        displayName = (String)user.get("displayName");

        // Without the key, createdAt stays 0.
        if (user.containsKey("createdAt")) {
            createdAt = ((Number)user.get("createdAt")).longValue();
        }

        // Only an explicit true from the server counts; an absent key means no VIP subscription.
        hasVIPSubscription = Boolean.TRUE.equals(user.get("hasVIPSubscription"));

        Map<String, Object> serviceAccountInfos = (Map<String, Object>) user.get("serviceAccounts");
        Map<String, ServiceAccount> userServiceAccounts = new HashMap<>();

        // Each entry's outer key supplies the service name. The inner map gives name,
        // serviceUserId and an optional createdAt, which stays 0 when absent.
        for (String serviceName : serviceAccountInfos.keySet()) {
            Map<String, Object> serviceAccountInfo = (Map<String, Object>) serviceAccountInfos.get(serviceName);
            ServiceAccount account = new ServiceAccount();
            account.setName((String)serviceAccountInfo.get("name"));
            account.setServiceUserId((String)serviceAccountInfo.get("serviceUserId"));
            account.setServiceName(serviceName);

            if (serviceAccountInfo.containsKey("createdAt")) {
                account.setCreatedAt(((Number)serviceAccountInfo.get("createdAt")).longValue());
            }

            userServiceAccounts.put(serviceName, account);
        }
        serviceAccountsByServiceName = userServiceAccounts;

        Map<String, Object> appGroupNames = (Map<String, Object>) user.get("appGroupUsers");
        Map<String, AppGroupUser> appGroupUserMap = new HashMap<>();
        // Only the group names are used; each value in the map is ignored and replaced by an empty
        // AppGroupUser.
        for (String appGroupName : appGroupNames.keySet()) {
            appGroupUserMap.put(appGroupName, new AppGroupUser());
        }
        appGroupUsersByAppGroupName = appGroupUserMap;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        userId = coder.decodeInt("userId");
        username = (String) coder.decodeObject("username");
        displayName = (String) coder.decodeObject("displayName");
        // The maps come back as whatever the Coder decoded under these keys, with an unchecked
        // cast to the declared element types.
        appGroupUsersByAppGroupName = (Map<String, AppGroupUser>) coder.decodeObject("appGroupUsersByAppGroupName");
        serviceAccountsByServiceName = (Map<String, ServiceAccount>) coder.decodeObject("serviceAccountsByServiceName");
        createdAt = coder.decodeLong("createdAt");
        // A user stored before this key existed decodes as having no VIP subscription.
        hasVIPSubscription = coder.containsKey("hasVIPSubscription") && coder.decodeBoolean("hasVIPSubscription");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeInt("userId", userId);
        coder.encodeObject("username", username);
        coder.encodeObject("displayName", displayName);
        coder.encodeObject("appGroupUsersByAppGroupName", appGroupUsersByAppGroupName);
        coder.encodeObject("serviceAccountsByServiceName", serviceAccountsByServiceName);
        coder.encodeLong("createdAt", createdAt);
        coder.encodeBoolean("hasVIPSubscription", hasVIPSubscription);
    }

    public int getUserId() {
        return userId;
    }

    public Map<String, ServiceAccount> getServiceAccountsByServiceName() {
        return serviceAccountsByServiceName;
    }

    /**
     * Returns null for a service the user has no account on.
     */
    public ServiceAccount getServiceAccountForService(String serviceName) {
        return serviceAccountsByServiceName.get(serviceName);
    }

    /**
     * Returns null when the user is not in that app group.
     */
    public AppGroupUser getAppGroupUserForAppGroup(String appGroupName) {
        return appGroupUsersByAppGroupName.get(appGroupName);
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() { return displayName; }

    public boolean hasVIPSubscription() {
        return hasVIPSubscription;
    }
}
