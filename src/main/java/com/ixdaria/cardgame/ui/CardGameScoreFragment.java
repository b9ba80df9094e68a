/*
 * Base score screen that redraws scores once it has a game, a local player and a view, whichever
 * of them arrives last. The game, player and lifecycle manager come from the injector through the
 * setters, and onViewCreated and both object setters each call updateScores once all three are
 * present. continueGame asks the lifecycle manager to hide the scores once per showing.
 */
package com.ixdaria.cardgame.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;

public abstract class CardGameScoreFragment<CardGameType extends CardGame<?, ?>> extends Fragment {

    protected CardGameType game;
    protected Player localPlayer;
    protected CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;
    protected boolean didContinue = false;

    public CardGameScoreFragment() {
        super();

        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view exists at this point, so only the game and player need checking.
        if (game != null && localPlayer != null) {
            this.updateScores();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-arms continueGame each time the fragment resumes.
        this.didContinue = false;
    }

    public void continueGame() {
        // Repeated calls before the next resume do nothing, so hideScores runs at most once per
        // showing.
        if (!this.didContinue) {
            // This triggers dismissing the fragment
            this.didContinue = true;
            this.cardGameLifecycleManager.hideScores();
        }
    }

    public abstract void updateScores();

    public void setGame(CardGameType game) {
        this.game = game;

        if (game != null && localPlayer != null && getView() != null) {
            this.updateScores();
        }
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;

        if (game != null && localPlayer != null && getView() != null) {
            this.updateScores();
        }
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }
}
