/*
 * Base scene controller for card games that holds the game, the local player and the texture
 * services it needs, each delivered by the injector through the setters below.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.TextureLoader;

public class CardGameSceneController<CardGameType extends CardGame<?, ?>> extends SceneController {

    protected CardGameType game;
    protected CardTextureManager cardTextureManager;
    protected TextureLoader textureLoader;
    protected Player localPlayer;

    public CardGameSceneController() {
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        // The "Scene" object goes to a scene property this class does not declare, so its receiver
        // comes from SceneController; the last two objects are requested by type rather than by
        // name.
        DependencyInjector.requestInjection(this, "Scene", "scene");
        DependencyInjector.requestInjection(this, CardTextureManager.class);
        DependencyInjector.requestInjection(this, TextureLoader.class);
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setCardTextureManager(CardTextureManager cardTextureManager) {
        this.cardTextureManager = cardTextureManager;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }
}
