/*
 * Shows each player's points for the current Hearts hand on the table score labels, and during the
 * card exchange wait stage shows the hand scores without the local player's. The whole-game score
 * methods do nothing, and showGameScores returns null. An ObjectSpaceMapper is requested by
 * dependency injection and kept through its setter.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.sceneobjects.OnTableScore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.ObjectSpaceMapper;

public class HeartsScoreDisplayController extends ScoreDisplayController<HeartsGame> {

    private ObjectSpaceMapper objectSpaceMapper;

    public HeartsScoreDisplayController() {
        DependencyInjector.requestInjection(this, ObjectSpaceMapper.class);
    }

    @Override
    public Finishable showGameScores() {
        // Callers get null here, not an empty Finishable.
        return null;
    }

    @Override
    public void hideGameScores() {

    }

    @Override
    public void initializeSceneGraphForGameScore() {

    }

    @Override
    public void resetGameScores(HeartsGame heartsGame) {

    }

    @Override
    public void updateGameScoreForGame(HeartsGame heartsGame) {

    }

    @Override
    public void updateScore(Player player, CardGameHand<?, ?> currentHand, OnTableScore score) {
        // Every label uses the blue background; a null hand or player gives an empty score,
        // otherwise the player's points in the current hand in decimal, such as 13.
        score.setColor(OnTableScore.ScoreBackgroundColor.Blue);
        if (currentHand == null || player == null) score.setScore("");
        else score.setScore(String.format("%d", ((HeartsHand) currentHand).pointsForPlayer(player)));
    }

    @Override
    public Finishable showHandScores() {
        // While waiting for the card exchange, use the variant that doesn't show the local player score.
        if (game.getCurrentHand() != null && game.getCurrentHand().getCurrentStage() == HeartsHandGameplayStage.ExchangeCardsWaitStage) return showHandScoresExceptForLocalPlayer();
        // Any other stage, or no current hand at all, falls back to the base display.
        return super.showHandScores();
    }

    public void setObjectSpaceMapper(ObjectSpaceMapper objectSpaceMapper) {
        this.objectSpaceMapper = objectSpaceMapper;
    }
}
