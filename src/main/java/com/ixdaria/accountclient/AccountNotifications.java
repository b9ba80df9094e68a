/*
 * Names of the notifications the account layer posts: logout, current-user update, avatar and
 * display-name changes, and login finished. Also holds the keys used to read values from their
 * user info.
 */
package com.ixdaria.accountclient;

public class AccountNotifications {

    public static final String AccountDidLogoutNotification = "AccountDidLogoutNotification";
    public static final String CurrentUserDidUpdateNotification = "CurrentUserDidUpdateNotification";
    public static final String CurrentUserKey = "CurrentUserKey";
    public static final String UserAvatarDidUpdate = "UserAvatarDidUpdate";
    public static final String UserDisplayNameDidUpdate = "UserDisplayNameDidUpdate";
    public static final String AccountLoginFinishedNotification = "AccountLoginFinishedNotification";
    public static final String UserInfoAuthenticatorKey = "UserInfoAuthenticator";
    public static final String UserInfoNewUserKey = "UserInfoNewUser";
}
