/*
 * Builds a Hearts game for the shared card game lifecycle. It reads the saved settings from the
 * app key-value store into a HeartsGameOptions and creates the game with the given players. It
 * also supplies the Hearts AI engine, human player, JSON unarchiver and game class that the base
 * manager asks for. The score button is hidden and shown together with the other game buttons.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsLosingScore;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.hearts.json.HeartsJsonUnarchiver;
import com.ixdaria.json.JsonUnarchiver;

import java.util.List;

public class HeartsGameLifecycleManager extends CardGameLifecycleManager<HeartsGame> {

    @Override
    protected HeartsGame getCardGame(List<Player> players) {
        HeartsGameOptions options = new HeartsGameOptions();
        // The stored speed is an integer percentage, so a stored 150 becomes a speed of 1.5.
        options.setGameSpeed((float)appKeyValueStore.getInt("ASGameSpeedKey")/100.0f);
        // The stored difficulty is used as an index into AiLevel.values(); a value outside that
        // range throws ArrayIndexOutOfBoundsException.
        options.setAiLevel(AiLevel.values()[appKeyValueStore.getInt("ASDifficultyKey")]);
        options.setJackOfDiamonds(appKeyValueStore.getBoolean(HeartsGameKeys.ASJackOfDiamondsKey));
        // The stored losing score is an int code that HeartsLosingScore.fromIntValue maps back to
        // its enum value.
        options.setLosingScore(HeartsLosingScore.fromIntValue(appKeyValueStore.getInt(HeartsGameKeys.ASLosingScoreKey)));
        options.setPassCards(appKeyValueStore.getBoolean(HeartsGameKeys.ASPassCardsKey));
        options.setQueenSpadesBreaks(appKeyValueStore.getBoolean(HeartsGameKeys.ASQueenOfSpadesBreaksKey));
        options.setShootersChoice(appKeyValueStore.getBoolean(HeartsGameKeys.ASShootersChoiceKey));
        return new HeartsGame(players, options);
    }

    @Override
    protected Class getCardGameClass() {
        return HeartsGame.class;
    }

    @Override
    protected CardGameAIEngine getAIEngine() {
        return new HeartsAIEngine();
    }

    @Override
    protected CardGameUIHumanPlayer getUIHumanPlayer() {
        return new HeartsUIHumanPlayer();
    }

    @Override
    public JsonUnarchiver getJsonArchiver() {
        return new HeartsJsonUnarchiver();
    }

    @Override
    public void hideGameButtons() {
        super.hideGameButtons();
        mainActivity.hideScoreButton(true);
    }

    @Override
    public void showGameButtons(boolean animated) {
        super.showGameButtons(animated);
        mainActivity.showScoreButton(true);
    }

}
