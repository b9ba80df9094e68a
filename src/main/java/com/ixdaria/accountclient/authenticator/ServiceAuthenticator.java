/*
 * Contract each login provider implements, plus the callback shapes its asynchronous results use.
 * authenticate signs in, reAuthenticate turns an existing session into ServiceAccountProperties,
 * and requestServerServiceAuthenticationParameters yields string key-value pairs to send to a
 * server.
 */
package com.ixdaria.accountclient.authenticator;

import java.util.List;
import java.util.Map;

public interface ServiceAuthenticator {
    interface AuthenticateCompletionHandler {
        void onSuccess();
        /**
         * cancelledByUser separates a user cancel from a real failure; on a cancel the error may
         * be null.
         */
        void onFailure(boolean cancelledByUser, Throwable error);
    }

    interface ReAuthenticateCompletionHandler {
        void onSuccess(final ServiceAccountProperties serviceAccountProperties);
        void onFailure(Throwable error);
    }

    interface AuthenticationParametersCompletionHandler {
        void onSuccess(final Map<String, String> authParameters);
        void onFailure(final Throwable error);
    }

    interface LoadFriendsSuccessHandler {
        void onSuccess(final List<String> userId);
    }

    void authenticate(final AuthenticateCompletionHandler authenticateCompletionHandler);

    // Clears the login state the authenticator keeps for the service.
    void resetAuthenticator();

    void reAuthenticate(final ReAuthenticateCompletionHandler completionHandler);

    void requestServerServiceAuthenticationParameters(final AuthenticationParametersCompletionHandler authenticationParametersCompletionHandler);

    void loadFriends (final LoadFriendsSuccessHandler loadFriendsSuccessHandler);
}
