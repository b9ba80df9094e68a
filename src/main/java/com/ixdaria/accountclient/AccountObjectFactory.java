/*
 * Builds the account layer's service objects at startup and registers a factory with the global
 * key-value store, so stored account models can be recreated from a type name. No reference to the
 * services is kept here. AccountService gets the device type, UUID, app group, app id, app version
 * and OS version from AndroidUtils.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.model.AppGroupUser;
import com.ixdaria.accountclient.model.ServiceAccount;
import com.ixdaria.accountclient.model.TokenLedger;
import com.ixdaria.accountclient.model.TokenPurchase;
import com.ixdaria.accountclient.model.TokenRefund;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.SharedPreferencesAppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.factory.KeyedObjectFactory;

public class AccountObjectFactory {

    public static void createObjects() {
        new AccountUtils();

        new AccountService(AndroidUtils.getDeviceType(), AndroidUtils.getDeviceUuid(), AndroidUtils.getAppGroupName(), AndroidUtils.getAppUniqueId(),
                AndroidUtils.getAppVersion().toString(), AndroidUtils.getOSVersion());

        new TokenLedgerManager();

        new TokenService();

        new FriendService();

        ((SharedPreferencesAppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore")).addObjectFactory(new KeyedObjectFactory() {

            // Maps a stored type name to a new, empty model object. Matching is exact and
            // case-sensitive, and any other key returns null. Because the cast is unchecked, a
            // caller expecting a different type only fails when it uses the result.
            @Override
            @SuppressWarnings("unchecked")
            public <T> T createObject(String key) {
                if (key.equals("TokenLedger")) {
                    return (T)(new TokenLedger());
                } else if (key.equals("TokenPurchase")) {
                    return (T)(new TokenPurchase());
                } else if (key.equals("TokenRefund")) {
                    return (T)(new TokenRefund());
                } else if (key.equals("ServiceAccount")) {
                    return (T)(new ServiceAccount());
                } else if (key.equals("User")) {
                    return (T)(new User());
                } else if (key.equals("AppGroupUser")) {
                    return (T)(new AppGroupUser());
                }

                return null;
            }
        });
    }
}
