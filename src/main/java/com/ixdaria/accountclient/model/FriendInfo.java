/*
 * Builds read-only friend records from property maps, one FriendInfo per map, with an optional
 * nested UserRating built from the "userRating" sub-map. Values are cast straight from the map, so
 * each key must hold the expected type.
 */
package com.ixdaria.accountclient.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendInfo {
    private long userId;
    private String displayName;
    private String serviceName;
    private String serviceUserName;
    private String sourceServiceName;

    private UserRating userRating;

    /**
     * Keeps input order; an empty list yields an empty list.
     */
    public static List<FriendInfo> createFriendInfosWithPropertiesDicts(List<Map<String, Object>> propertyDicts) {
        List<FriendInfo> infos = new ArrayList<>();

        for (Map<String, Object> props : propertyDicts) {
            infos.add(new FriendInfo(props));
        }
        return infos;
    }

    public FriendInfo(Map<String, Object> connectionInfo) {
        // userId must be present and numeric, because an absent key fails the unboxing with a
        // NullPointerException. The string fields simply stay null when their keys are absent.
        userId = ((Number)connectionInfo.get("userId")).longValue();
        displayName = (String) connectionInfo.get("displayName");
        sourceServiceName = (String) connectionInfo.get("sourceServiceName");
        serviceName = (String) connectionInfo.get("serviceName");
        serviceUserName = (String) connectionInfo.get("serviceUserName");
        // Without the key, userRating stays null, so callers of getUserRating must check for null.
        if (connectionInfo.containsKey("userRating")) {
            userRating = new UserRating((Map<String, Object>) connectionInfo.get("userRating"));
        }
    }

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSourceServiceName() {
        return sourceServiceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceUserName() {
        return serviceUserName;
    }

    public UserRating getUserRating() {
        return userRating;
    }
}
