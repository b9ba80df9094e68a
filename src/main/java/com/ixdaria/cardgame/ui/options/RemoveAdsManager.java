/*
 * Listens for restored non-subscription purchases and, when the restored transaction id equals the
 * remove-ads SKU string resource, tells the ad helper to remove ads permanently. The constructor
 * requests its three collaborators from the dependency injector, registers itself, and then
 * subscribes. The handler is bound by its method name given as a string, so that name and the
 * method must stay in step.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;

import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

public class RemoveAdsManager {
    private Context context;
    private NotificationCenter notificationCenter;
    private AdHelper adHelper;

    public RemoveAdsManager() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AdHelper", "adHelper");
        DependencyInjector.registerObject(this);

        // The notification center is used right after its injection request, so this relies on the
        // field being set by then.
        notificationCenter.addObserver(this, "nonSubscriptionTransactionDidRestore", "NonSubscriptionTransactionDidRestoreNotification");
    }

    /**
     *  Removes ads permanently when the restored transaction is the remove-ads purchase.
     */
    public void nonSubscriptionTransactionDidRestore(Notification notification) {
        // The SKU is read from resources on each call rather than cached.
        String sku = context.getResources().getString(R.string.remove_ads_sku);
        if (((String)notification.getUserInfoKey("NonSubscriptionTransactionId")).equals(sku)) {
            adHelper.removeAdsPermanently();
        }
    }

    /**
     * The setters match the field names passed to requestInjection in the constructor.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }
}
