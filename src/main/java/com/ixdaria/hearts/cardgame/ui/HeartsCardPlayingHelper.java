/*
 * Turns the local player's card inputs into Hearts moves. While cards are being passed, a card
 * moved from the hand goes to the exchange slots and a card moved back toward the hand leaves
 * them, with all of it inside one scene transaction. In later stages, a card from the hand is
 * played as a PlayCardAction and play is switched off until the hand controller allows it again.
 * The controllers, scene and local player all arrive by injection through the setters.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.ui.input.CardPlayType;
import com.ixdaria.cardgame.ui.input.CardPlayingHelper;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;
import com.ixdaria.mobilestorm.scenegraph.Scene;

import java.util.HashSet;
import java.util.Set;

public class HeartsCardPlayingHelper implements CardPlayingHelper<HeartsGame> {
    private HeartsExchangeController exchangeController;
    private HandController<HeartsGame> handController;
    private Scene scene;
    private Player localPlayer;

    public HeartsCardPlayingHelper() {
        DependencyInjector.requestInjection(this, HeartsExchangeController.class);
        DependencyInjector.requestInjection(this, Scene.class);
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
    }

    @Override
    public boolean awaitingActionFromLocalPlayer(HeartsGame game) {
        return this.handController.isCardPlayingAllowed();
    }

    @Override
    public boolean handlePlayOfCard(HeartsGame game, Card card, CardPlayType cardPlayType) {
        // If the current stage is passing cards, we have different behavior when input is received.
        if (game.getCurrentHand().getCurrentStage().intValue() > HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
            // CardPlayType is a bit set; the input only plays a card when the FromHand bit is set.
            if ((cardPlayType.intValue() & CardPlayType.FromHand.intValue()) > 0) {
                // Switching play off first makes awaitingActionFromLocalPlayer report false until
                // the hand controller enables play again.
                this.handController.setCardPlayingAllowed(false);
                Action playAction = new PlayCardAction(card);
                game.playAction(playAction);
                return true;
            }
        }
        else {
            // The transaction groups the scene changes of a pass move; the finally block commits
            // it on every path, including the early returns.
            this.scene.startTransaction();
            try {
                GraphicsCard graphicsCard = this.handController.graphicsCardForCard(card);
                // Whether the card is still in the PlayerCards group decides whether it is in the
                // hand or already in an exchange slot.
                if (graphicsCard.getGroupNames().contains("PlayerCards")) {
                    if ((cardPlayType.intValue() & CardPlayType.FromHand.intValue()) > 0) {
                        return playGraphicsCardToExchangeSlots(graphicsCard, game);
                    }
                }
                else if ((cardPlayType.intValue() & CardPlayType.ToHand.intValue()) > 0) {
                    return exchangeController.removeGraphicsCardFromExchangeSlots(graphicsCard);
                }
            }
            finally {
                this.scene.commitTransaction();
            }
        }

        // Reached when the play type matches no branch, so the input is reported as not handled.
        return false;
    }

    private boolean playGraphicsCardToExchangeSlots(GraphicsCard graphicsCard, HeartsGame game) {
        // A pass is allowed only while fewer than three cards have left the PlayerCards group.
        // With 13 cards in hand the group must still hold more than 10, so a fourth attempt, at
        // group size 10, is refused. Cards tagged TemporaryIgnore are refused too.
        if (graphicsCard != null &&
                !graphicsCard.getGroupNames().contains("TemporaryIgnore") &&
                this.scene.getSceneNodeGroupByName("PlayerCards").size() >
                    game.getCurrentHand().getHandForPlayer(localPlayer).getCards().size()-3) {
            // The card leaves the group both on the graphics card and on its scene node, so the
            // size check above counts it as passed. The hand is laid out again before the card
            // moves to the slots.
            graphicsCard.removeFromGroup("PlayerCards");
            graphicsCard.getSceneNode().removeFromGroup("PlayerCards");
            this.handController.organizeBottomPlayersCards(game.getCurrentHand());
            this.exchangeController.moveGraphicsCardToExchangeSlots(graphicsCard);
            return true;
        }

        return false;
    }

    public void setHeartsExchangeController(HeartsExchangeController exchangeController) {
        this.exchangeController = exchangeController;
    }

    public void setHandController(HandController<HeartsGame> handController) {
        this.handController = handController;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    private static final Set<HeartsHandGameplayStage> CardPlayingStages = new HashSet<HeartsHandGameplayStage>() {{
        add(HeartsHandGameplayStage.ExchangeCardsStage);
        add(HeartsHandGameplayStage.PlayCardsStage);
    }};
}
