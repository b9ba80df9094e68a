/*
 * Keeps the signed-in account's friend list in memory and wraps the friend-related account server
 * calls, each sent through AccountService.makeRequest with its result handed to a callback.
 * getFriends returns the cached list when there is one, and otherwise starts refreshFriends. While
 * a refresh runs, the refreshingFriends flag makes getFriends park its handler in
 * getFriendsCompletionHandler, and the refresh callbacks call that handler and then clear it. The
 * cache is filled only by a successful refresh and emptied only by clearCache; isFriendsWithUserId
 * reads it without fetching. Every failed request is reported to Analytics twice: once as a
 * tracked error and once as an "Error" event with Source, Type and ErrorId properties.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendService {
    private static final Logger logger = LoggerFactory.getLogger("FriendService");

    /**
     * Both collaborators come from the injection requested in the constructor or from the setters
     * below. Every request method dereferences accountService, so it must be set before any call.
     */
    private Analytics analytics;
    private AccountService accountService;

    /**
     * Holds the handler of a getFriends call that arrived while a refresh was running. Only one is
     * held, so a second such call replaces the first. It is cleared once it has been called.
     */
    private FriendCompletionHandler getFriendsCompletionHandler;
    /**
     * True from the start of refreshFriends until either of its callbacks runs. Only getFriends
     * checks it; refreshFriends itself does not.
     */
    private boolean refreshingFriends;

    /**
     * Null until the first successful refresh, and null again after clearCache. A failed refresh
     * leaves whatever list was here in place.
     */
    private List<FriendInfo> cachedFriendInfos;

    /**
     * On failure success is false and the list is null. On success the list is the cached instance
     * itself, shared by every caller.
     */
    public interface FriendCompletionHandler {
        public void onComplete(boolean success, List<FriendInfo> friendInfos);
    }

    public interface GenerateFriendRequestCompletionHandler {
        public void onComplete(boolean success, String friendRequestURL);
    }

    /**
     * onError receives either the server's errorMessage, which may be null, or a fixed
     * network-failure text.
     */
    public interface AcceptFriendRequestCompletionHandler {
        public void onSuccess(FriendInfo friendInfo);
        public void onError(String errorMessage);
    }

    public FriendService() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");

        DependencyInjector.registerObject(this, "FriendService");
    }

    /**
     * There are three outcomes. If a refresh is running, the handler is stored and no callback
     * happens now. If there is no cache, a refresh starts and calls the handler later. If there is
     * a cache, the handler is called synchronously before this returns. A null handler is accepted
     * in every case.
     */
    public void getFriends(final FriendCompletionHandler completionHandler) {
        if (refreshingFriends) {
            // Just note the completion handler and return.  It will be called by the friend request that is in progress
            if (completionHandler != null) {
                getFriendsCompletionHandler = completionHandler;
            }
        } else {
            if (cachedFriendInfos == null) {
                // We don't have a cached list of friend infos so refresh it and call the completion handler once done
                refreshFriends(completionHandler);
            } else {
                // Served from memory with no server call, so the list may be stale until
                // refreshFriends or clearCache is used.
                if (completionHandler != null) {
                    completionHandler.onComplete(true, cachedFriendInfos);
                }
            }
        }
    }

    /**
     * Always sends a new request, even when one is already in flight. The caller's handler and any
     * parked getFriends handler both receive the same outcome, the caller's handler first.
     */
    public void refreshFriends(final FriendCompletionHandler completionHandler) {
        refreshingFriends = true;

        HashMap<String, Object> requestParams = new HashMap<>();
        accountService.makeRequest("api/getFriends", requestParams,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // Reset before the cache and handlers are touched, so a getFriends call
                        // made from inside a handler is served rather than parked with no refresh
                        // left to call it.
                        refreshingFriends = false;

                        // The response's friendInfos entry is expected to be a list of property
                        // maps. FriendInfo builds the new list from it, and that list replaces the
                        // old cache.
                        cachedFriendInfos = FriendInfo.createFriendInfosWithPropertiesDicts((List<Map<String, Object>>) response.get("friendInfos"));

                        if (completionHandler != null) {
                            completionHandler.onComplete(true, cachedFriendInfos);
                        }
                        if (getFriendsCompletionHandler != null) {
                            getFriendsCompletionHandler.onComplete(true, cachedFriendInfos);
                            // Cleared after the call so the handler fires once and a later refresh
                            // does not call it again.
                            getFriendsCompletionHandler = null;
                        }
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        refreshingFriends = false;
                        analytics.trackError("FriendService/GetFriendsFailed/ane82mdnf");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "FriendService");
                        errorProperties.put("Type", "GetFriendsFailed");
                        errorProperties.put("ErrorId", "ane82mdnf");
                        // getMessage may return null, so an empty string is stored instead; the
                        // event never carries a null description.
                        errorProperties.put("ErrorDescription", exception.getMessage() != null ? exception.getMessage() : "");
                        analytics.trackEvent("Error", errorProperties);

                        if (completionHandler != null) {
                            // The cache keeps its previous list on failure, but handlers get false
                            // and null, not the older list.
                            completionHandler.onComplete(false, null);
                        }
                        if (getFriendsCompletionHandler != null) {
                            getFriendsCompletionHandler.onComplete(false, null);
                            getFriendsCompletionHandler = null;
                        }
                    }
                }
        );
    }

    /**
     * Both callbacks call completionHandler without a null check, so callers must pass one. The
     * URL comes from the response's friendRequestURL entry and is null if the server left it out.
     */
    public void generateFriendRequest(final GenerateFriendRequestCompletionHandler completionHandler) {
        HashMap<String, Object> postData = new HashMap<>();
        accountService.makeRequest("api/generateFriendRequest", postData,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        String friendRequestURL = (String)response.get("friendRequestURL");
                        completionHandler.onComplete(true, friendRequestURL);
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        analytics.trackError("FriendService/GenerateFriendRequestFailed/bsdjk289");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "FriendService");
                        errorProperties.put("Type", "GenerateFriendRequestFailed");
                        errorProperties.put("ErrorId", "bsdjk289");
                        errorProperties.put("ErrorDescription", exception.getMessage() != null ? exception.getMessage() : "");
                        analytics.trackEvent("Error", errorProperties);

                        completionHandler.onComplete(false, null);
                    }
                }
        );
    }

    public void acceptFriendRequest(final String friendRequestUniqueId, final AcceptFriendRequestCompletionHandler completionHandler) {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("friendRequestUniqueId", friendRequestUniqueId);
        accountService.makeRequest("api/acceptFriendRequest", requestParams,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // A successful call can still refuse the request: without a friendInfo
                        // entry, the server's errorMessage goes to onError. The accepted friend is
                        // not added to cachedFriendInfos, so the cache stays stale until the next
                        // refresh.
                        if (((Map<String, Object>)response).containsKey("friendInfo")) {
                            FriendInfo friendInfo = new FriendInfo((Map<String, Object>) response.get("friendInfo"));
                            completionHandler.onSuccess(friendInfo);
                        } else {
                            completionHandler.onError((String)response.get("errorMessage"));
                        }
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        analytics.trackError("FriendService/AcceptFriendRequestFailed/nmfo28sqo");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "FriendService");
                        errorProperties.put("Type", "AcceptFriendRequestFailed");
                        errorProperties.put("ErrorId", "nmfo28sqo");
                        errorProperties.put("ErrorDescription", exception.getMessage() != null ? exception.getMessage() : "");
                        analytics.trackEvent("Error", errorProperties);

                        // A network failure reaches the caller as this fixed text; the exception
                        // message goes only to analytics.
                        completionHandler.onError("A network error occurred accepting the friend request.");
                    }
                }
        );
    }

    public void unfriendUser(long unfriendUserId, final SuccessCompletionHandler completionHandler) {
        HashMap<String, Object> requestParams = new HashMap<>();
        // The id is sent as a decimal string, so 4207 becomes "4207". The cache is not updated
        // here either.
        requestParams.put("unfriendUserId", Long.toString(unfriendUserId));
        accountService.makeRequest("api/unfriendUser", requestParams,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        // The response body is not read; any successful reply counts as done.
                        completionHandler.onCompleted(true);
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        analytics.trackError("FriendService/UnfriendUserFailed/ndj28ckzo");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "FriendService");
                        errorProperties.put("Type", "UnfriendUserFailed");
                        errorProperties.put("ErrorId", "ndj28ckzo");
                        errorProperties.put("ErrorDescription", exception.getMessage() != null ? exception.getMessage() : "");
                        analytics.trackEvent("Error", errorProperties);

                        completionHandler.onCompleted(false);
                    }
                }
        );
    }

    /**
     * serviceUserIds ["12","34"] is sent as "12,34", and an empty list gives an empty string. For
     * a null list, commons-lang's join returns null, so the parameter is null.
     */
    public void updateServiceFriends(String serviceName, List<String> serviceUserIds, final SuccessCompletionHandler completionHandler) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("serviceName", serviceName);
        // Serialize the list of service user ids to a comma-separated string
        requestParams.put("serviceUserIds", StringUtils.join(serviceUserIds, ","));
        accountService.makeRequest("api/updateServiceFriends", requestParams,
                new AccountService.RequestSuccessHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> ignored) {
                        completionHandler.onCompleted(true);
                    }
                },
                new AccountService.RequestErrorHandler() {
                    @Override
                    public void onError(Throwable exception) {
                        analytics.trackError("FriendService/UpdateServiceFriendsFailed/mvid8s9l3");

                        HashMap<String, Object> errorProperties = new HashMap<>();
                        errorProperties.put("Source", "FriendService");
                        errorProperties.put("Type", "UpdateServiceFriendsFailed");
                        errorProperties.put("ErrorId", "mvid8s9l3");
                        errorProperties.put("ErrorDescription", exception.getMessage() != null ? exception.getMessage() : "");
                        analytics.trackEvent("Error", errorProperties);

                        completionHandler.onCompleted(false);
                    }
                }
        );
    }

    /**
     * Does not stop a refresh already in flight; if that refresh succeeds, it refills the cache.
     * Otherwise the next getFriends fetches again.
     */
    public void clearCache() {
        cachedFriendInfos = null;
    }

    // This will always return false until the friends list has been loaded
    public boolean isFriendsWithUserId(long userId) {
        // A linear scan of the cached list that stops at the first matching user id. A null cache
        // is logged and tracked as an "Error" event without an ErrorDescription.
        boolean isFriends = false;
        if (cachedFriendInfos == null) {
            logger.error("Call to isFriendsWithUserId without having previously loaded friends");
            Map<String, Object> errorProperties = new HashMap<>();
            errorProperties.put("Source", "FriendService");
            errorProperties.put("Type", "IsFriendsNoDataError");
            errorProperties.put("ErrorId", "ndkiwq9f");
            analytics.trackEvent("Error", errorProperties);
        } else {
            for (FriendInfo friendInfo : cachedFriendInfos) {
                if (friendInfo.getUserId() == userId) {
                    isFriends = true;
                    break;
                }
            }
        }
        return isFriends;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
