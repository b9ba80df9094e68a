/*
 * Preloads the textures of the cards once OpenGL is ready. The constructor injects a notification
 * center and a texture manager, then subscribes openGLInitialized to the "OpenGLInitialized"
 * notification. That handler builds every rank-and-suit combination and passes the whole list to
 * the texture manager in one call.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class HeartsGameAssetLoader {
    private NotificationCenter notificationCenter;
    private CardTextureManager cardTextureManager;

    public HeartsGameAssetLoader() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, CardTextureManager.class);
        // The notification center has to be injected before this line, since the observer is
        // registered with it inside the constructor.
        notificationCenter.addObserver(this, "openGLInitialized", "OpenGLInitialized");
    }

    public void openGLInitialized(Notification notification) {
        List<Card> allTypesofCards = new ArrayList<Card>();
        for (Rank rank : Rank.values()) {
            // Only Suit.realSuits() is iterated, so the list holds one card for each rank of each
            // of those suits.
            for (Suit suit : Suit.realSuits()) {
                Card card = new Card(suit, rank);
                allTypesofCards.add(card);
            }
        }

        cardTextureManager.loadCardTextures(allTypesofCards);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setCardTextureManager(CardTextureManager cardTextureManager) {
        this.cardTextureManager = cardTextureManager;
    }
}
