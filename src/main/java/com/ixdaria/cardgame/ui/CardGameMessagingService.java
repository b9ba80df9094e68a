/*
 * Push-message service that hands each message's user info to the multiplayer UI delegate obtained
 * from the injector.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.android.google.AstarMessagingService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

import java.util.Map;

public class CardGameMessagingService extends AstarMessagingService {

    MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public CardGameMessagingService() {
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    @Override
    protected void handleUserInfo(Map<String, Object> userInfo) {
        // Relies on the delegate having been injected by the time a message arrives; the map is
        // passed on as received.
        this.multiplayerUIDelegate.handlePushNotificationUserInfo(userInfo);
    }
}
