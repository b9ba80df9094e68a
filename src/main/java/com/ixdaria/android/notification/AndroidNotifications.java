/*
 * Holds the string names used to post and observe notifications through the notification center;
 * each constant's value equals its field name, so posters and observers must use the same
 * constant.
 */
package com.ixdaria.android.notification;

/**
 * Constant notification names used with the notification center.
 */
public class AndroidNotifications {
    /**
     * Names are compared as plain strings, so two constants with equal values would reach the same
     * observers.
     */
    public static final String ActivityDidResumeNotification = "ActivityDidResumeNotification";
    public static final String ActivityDidPauseNotification = "ActivityDidPauseNotification";
    public static final String AppWillEnterForegroundNotification = "AppWillEnterForegroundNotification";
    public static final String ActivityDidStartNotification = "ActivityDidStartNotification";
    public static final String ActivityDidStopNotification = "ActivityDidStopNotification";
    public static final String ActivityIsBeingDestroyedNotification = "ActivityIsBeingDestroyedNotification";

    public static final String AppDidEnterBackgroundNotification = "AppDidEnterBackgroundNotification";
    /**
     * GeoLocationService observes this one and removes itself after the first delivery, so only
     * the first config update after launch triggers its geolocation download.
     */
    public static final String AppConfigDidUpdateNotification = "AppConfigDidUpdateNotification";
    public static final String AppConfigDidFailToUpdateNotification = "AppConfigDidFailToUpdateNotification";
    public static final String FirstLaunchOfNewAppVersion = "FirstLaunchOfNewAppVersion";
    public static final String AppDidOpenURLNotification = "AppDidOpenURLNotification";

    public static final String ActivityGotResult = "ActivityGotResult";
    public static final String ActivityGotPermissionsRequestResult = "ActivityGotPermissionsRequestResult";


    public static final String AppDidOpenURLUserInfoKey = "AppDidOpenURLUserInfoKey";
    public static final String GameplayDidStart = "GameplayDidStart";
    public static final String GameplayDidPause = "GameplayDidPause";
}
