/*
 * Passes activity results on to the Facebook controller. The constructor gets the controller and
 * the notification center by injection, registers itself, and subscribes activityGotResult to
 * "ActivityGotResult". Each notification carries the activity as its object and the request code,
 * result code and intent in its user info; these are unpacked and forwarded unchanged.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;

import com.ixdaria.accountclient.authenticator.FacebookController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Handles the ActivityGotResult notification by invoking the onActivityResult of the
 * FacebookController
 */
public class MultiplayerActivityResultHandler {

    FacebookController facebookController;

    NotificationCenter notificationCenter;

    public MultiplayerActivityResultHandler() {
        DependencyInjector.requestInjection(this, "FacebookController", "facebookController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.registerObject(this, "MultiplayerActivityResultHandler");

        // notificationCenter must be injected before this line, since the subscription uses it
        // directly.
        notificationCenter.addObserver(this, "activityGotResult", "ActivityGotResult");
    }

    public void activityGotResult(Notification notification) {
        final Activity activity = (Activity)notification.getObject();
        final Integer requestCode = (Integer)notification.getUserInfoKey("requestCode");
        final Integer resultCode = (Integer)notification.getUserInfoKey("resultCode");
        final Intent data = (Intent)notification.getUserInfoKey("intent");

        // The Integer codes are unboxed into int parameters here, so a null request or result code
        // throws NullPointerException.
        onActivityResult(activity, requestCode, resultCode, data);
    }

    private void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        facebookController.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void setFacebookController(FacebookController facebookController) {
        this.facebookController = facebookController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
