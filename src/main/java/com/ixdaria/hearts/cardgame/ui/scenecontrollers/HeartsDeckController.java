/*
 * Builds the card scene nodes for a Hearts hand. dealCards creates all 52 card nodes using the
 * dealer's relative seat and animates them out to the four seats. It then gathers each opponent's
 * cards toward that seat's table edge and hides them, while the local player's cards stay visible,
 * and returns a FinishableSet of the submitted animations. continueSavedGame rebuilds the same end
 * state without animation from the saved hand's remaining cards, then lays out the cards of the
 * current trick. Both methods use the same orientation-dependent offsets and the CardNodes:<seat>
 * and PlayerCards groups.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.PropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.galroren.util.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsDeckController extends DeckController<HeartsGame> {

    private static final Logger logger = LoggerFactory.getLogger("HeartsDeckController");

    /**
     * Timeline, with speed modifier m: card k (1 to 52) starts flying at 1.0 + k·0.02m seconds and
     * takes 1.25m. The gather phase for every card starts together at 1.0 + totalAnimationTime and
     * lasts 1.0m. At m = 1, totalAnimationTime is 1.25 + 1.04 + 0.05 = 2.34, so gathering runs
     * from 3.34 s to 4.34 s, which is when opponents' cards are hidden.
     */
    @Override
    public Finishable dealCards(final HeartsGame game) {
        shuffleSound.play();
        // Dealer seat as seen from the local player; it is handed to createCardNode for every
        // card.
        RelativePlayerPosition dealerPosition = game.getCurrentHand().getDealer().getPositionRelativeToPlayer(localPlayer);
        FinishableSet animationSet = new FinishableSet();
        animationSet.setName("HeartsDeckController.dealCards");
        
        // create the cards
        final ArrayList<SceneNode> cardNodes = new ArrayList<>();
        // Nodes are created in deal order, round by round: node i·4 + p holds card i of
        // playerHands.get(p). Each of the first four hands therefore needs at least 13 initial
        // cards.
        for (int i = 0; i < 13; i++) {
            for (int p = 0; p < 4; p++) {
                SceneNode cardNode = createCardNode(
                        game.getCurrentHand()
                                .getPlayerHands()
                                .get(p)
                                .getInitialCards()
                                .get(i), cardNodes.size(), dealerPosition);
                cardNodes.add(cardNode);
            }
        }
        
        // All three timings take the same speed factor, so a factor of 2 doubles every flight,
        // every gap between cards and the gather time alike.
        float modifiedDealingDurationBase = 1.25f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());
        float modifiedDealingDurationDelay = 1.0f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());
        float dealingCardOffset = 0.02f * GameSpeedUtil.getSpeedModifier(game.getOptions().getGameSpeed());
        
        int cardCount = 0;
        int cardIndex = 0;
        // Landscape offsets; in portrait they are swapped below, so the larger offset always
        // follows the longer screen axis.
        float xDealingOffset = 7.4f;
        float yDealingOffset = 5.2857146f;
        
        if (AndroidUtils.getDisplayMetrics().widthPixels < AndroidUtils.getDisplayMetrics().heightPixels) {
            xDealingOffset = 5.2857146f; 
            yDealingOffset = 7.4f;
        }
        // account for the animation duration
        float totalAnimationTime = modifiedDealingDurationBase + (dealingCardOffset * 52) + 0.05f;
        
        
        for (int i = 0; i < 13; i++) {
            // One sound per round, played while cardCount is still 4i: for round 1 at m = 1 that
            // is 1.08 s, one offset before that round's first card leaves at 1.10 s.
            playCardSound.playAfterDelay((cardCount * dealingCardOffset) + 1.0f);
            
            // cardIndex walks the nodes in creation order, so the k-th player of getPlayers
            // receives the node built from playerHands.get(k). Both lists must hold the players in
            // the same order for cards to reach their owners.
            for (Player player : game.getCurrentHand().getPlayers()) {
                
                // Incremented before use, so the first card's flight starts at 1.0 + 0.02m rather
                // than at 1.0.
                cardCount++;
                
                // The cards all land somewhat randomly
                float cardMod = RandomUtil.randomInt() % 25;
                // A Java remainder keeps the sign of its left operand, so cardMod lies within
                // -24..24 and multi within -9..9 whatever randomInt returns.
                float multi = (RandomUtil.randomInt() % 10);
                // spreadOffset jitters a card along its seat and depthOffset toward or away from
                // the centre, only during the flight. The gather animations start from positions
                // without either offset, except that Bottom cards keep their sideways spread.
                float spreadOffset = RandomUtil.randomFloat(-0.5f, 0.5f);
                float depthOffset = RandomUtil.randomFloat(-0.15f, 0.15f);
                RelativePlayerPosition playerPosition = player.getPositionRelativeToPlayer(localPlayer);
                // A single pass with reverse at 0, so the 0.5·reverse terms add nothing and
                // orientation is cardMod + multi/2; for example, cardMod 12 and multi -4 give a
                // 10-degree tilt.
                for (int reverse = 0; reverse < 1; reverse++) {
                    
                    SceneNode cardNode = cardNodes.get(cardIndex);
                    final SceneNode activeCardNode = cardNode;
                    float orientation = (cardMod + (multi * ((1/2.0f) - reverse)));
                    
                    // Every card sinks 0.5 in z during its flight, whichever seat it goes to.
                    animationSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(cardNode, "zPos", cardNode.getzPos() - 0.5f, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset))));
                    
                    // Left seat: the card flies to x = -xOffset/2 (±0.15), tilted to 270 +
                    // orientation. At gather time it straightens to 270, turns to pitch 90,
                    // recentres y to 0 and slides out to x = -0.75·xOffset; with the landscape
                    // value of 7.4 that is a slide from -3.7 to -5.55.
                    if (playerPosition == RelativePlayerPosition.Left) {
                        cardNode.addToGroup("CardNodes:Left");
                        
                        List<PropertyAnimationDesc> properties = Arrays.asList(
                                new EndPropertyAnimationDesc(cardNode, "xPos", -xDealingOffset/2 + depthOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new EndPropertyAnimationDesc(cardNode, "rollAngle", 270 + orientation, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "rollAngle", 270 + orientation, 270, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "yPos", (-0.5f * 0)/2 + (0.5f * reverse) + spreadOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "yPos", (-0.5f * 0)/2 + (0.5f * reverse), 0.0f, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "pitchAngle", 90, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new StartEndPropertyAnimationDesc(cardNode, "xPos", -xDealingOffset/2, -xDealingOffset * 1.5f/2, modifiedDealingDurationDelay, 1.0f + totalAnimationTime)
                                );
                        
                        for (Animation animation : scene.submitAnimations(properties)) {
                            animationSet.add(animation);
                        }
                        
                        // The card is hidden only when its gather ends, at 1.0 +
                        // totalAnimationTime + gather duration. The change runs on the main looper
                        // inside a scene transaction, and this callback is not part of the
                        // returned set.
                        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                scene.runInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        activeCardNode.setVisible(false);
                                    }
                                });                                
                            }
                            
                        }, 1.0f + totalAnimationTime + modifiedDealingDurationDelay);
                        
                    } else if (playerPosition == RelativePlayerPosition.Top) {
                        
                        // Top seat follows the Left pattern on the y axis: the card flies to y =
                        // yOffset/2, settles to roll 180 and slides to y = yOffset while rising to
                        // z = 3, the pose continueSavedGame also gives it.
                        cardNode.addToGroup("CardNodes:Top");

                        List<PropertyAnimationDesc> properties = Arrays.asList(
                                new EndPropertyAnimationDesc(cardNode, "yPos", yDealingOffset/2 + depthOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new EndPropertyAnimationDesc(cardNode, "rollAngle", 180 + orientation, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "rollAngle", 180 + orientation, 180, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "xPos", (-0.5f * 0)/2 + (0.5f * reverse) + spreadOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "xPos", (-0.5f * 0)/2 + (0.5f * reverse), 0.0f, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "pitchAngle", 90, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new StartEndPropertyAnimationDesc(cardNode, "yPos", yDealingOffset/2, yDealingOffset, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "zPos", 3.0f, modifiedDealingDurationDelay, 1.0f + totalAnimationTime)
                                );
                        
                        for (Animation animation : scene.submitAnimations(properties)) {
                            animationSet.add(animation);
                        }
                        
                        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                scene.runInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        activeCardNode.setVisible(false);
                                    }
                                });                                
                            }
                            
                        }, 1.0f + totalAnimationTime + modifiedDealingDurationDelay);
                    } else if (playerPosition == RelativePlayerPosition.Right) {
                        // Right seat mirrors the Left pattern to positive x. Its final pitch is
                        // the node's pitch, read when this list is built, plus 90, rather than a
                        // fixed 90.
                        cardNode.addToGroup("CardNodes:Right");
                        
                        List<PropertyAnimationDesc> properties = Arrays.asList(
                                new EndPropertyAnimationDesc(cardNode, "xPos", xDealingOffset/2 + depthOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new EndPropertyAnimationDesc(cardNode, "rollAngle", 270 + orientation, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "rollAngle", 270 + orientation, 270, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "yPos", (0.5f * 0)/2 + (0.5f * reverse) + spreadOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "yPos", (0.5f * 0)/2 + (0.5f * reverse), 0.0f, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "pitchAngle", cardNodes.get(cardIndex).getPitchAngle() + 90, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new StartEndPropertyAnimationDesc(cardNode, "xPos", xDealingOffset/2, xDealingOffset * 1.5f/2, modifiedDealingDurationDelay, 1.0f + totalAnimationTime)
                                );
                        
                        for (Animation animation : scene.submitAnimations(properties)) {
                            animationSet.add(animation);
                        }
                        
                        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                scene.runInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        activeCardNode.setVisible(false);
                                    }
                                });                                
                            }
                            
                        }, 1.0f + totalAnimationTime + modifiedDealingDurationDelay);
                    } else if (playerPosition == RelativePlayerPosition.Bottom) {
                        // The local player's seat: cards settle to roll 180 and pitch 180 and
                        // slide to y = -0.75·yOffset. They keep their sideways spread, get no hide
                        // callback and so stay visible.
                        cardNode.addToGroup("CardNodes:Bottom");

                        List<PropertyAnimationDesc> properties = Arrays.asList(
                                new EndPropertyAnimationDesc(cardNode, "yPos", -yDealingOffset/2 + depthOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new EndPropertyAnimationDesc(cardNode, "rollAngle", 180 + orientation, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new StartEndPropertyAnimationDesc(cardNode, "rollAngle", 180 + orientation, 180, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new EndPropertyAnimationDesc(cardNode, "xPos", (0.5f * 0)/2 + (-0.5f * reverse) + spreadOffset, modifiedDealingDurationBase, 1.0f + (cardCount * dealingCardOffset)),
                                new EndPropertyAnimationDesc(cardNode, "pitchAngle", 180, modifiedDealingDurationDelay, 1.0f + totalAnimationTime),
                                new StartEndPropertyAnimationDesc(cardNode, "yPos", -yDealingOffset/2, -yDealingOffset * 1.5f/2, modifiedDealingDurationDelay, 1.0f + totalAnimationTime)
                                );
                        
                        for (Animation animation : scene.submitAnimations(properties)) {
                            animationSet.add(animation);
                        }

                        // Both the node and its first scene object join PlayerCards;
                        // continueSavedGame tags restored hand cards the same way.
                        cardNode.addToGroup("PlayerCards");
                        cardNode.getSceneObject(0).addToGroup("PlayerCards");
                    }
                    
                    cardIndex++;
                }
            }
        }
        
        return animationSet;
    }
    
    /**
     * Restores a saved hand without animation. Each card still held is placed in the pose
     * dealCards leaves it in after the gather, with opponents' cards hidden, and the cards already
     * played to the current trick are laid on the table.
     */
    @Override
    public void continueSavedGame(HeartsGame game) {
        
        // Same orientation check and offsets as dealCards, so restored cards line up with dealt
        // ones.
        int w = AndroidUtils.getDisplayMetrics().widthPixels;
        int h = AndroidUtils.getDisplayMetrics().heightPixels;
        float xDealingOffset = 7.4f;
        float yDealingOffset = 5.2857146f;

        if (w < h) {
            xDealingOffset = 5.2857146f; 
            yDealingOffset = 7.4f;
        }

        int cardCount = 0;
        for (PlayerHand playerHand : game.getCurrentHand().getPlayerHands()) {
            RelativePlayerPosition playerPosition = playerHand.getPlayer().getPositionRelativeToPlayer(localPlayer);
            // Uses the cards still in hand rather than the initial thirteen, and passes Bottom
            // instead of the dealer seat, since every pose is set directly below.
            for (Card card : playerHand.getCards()) {
                // cardCount gives each node a running index across all hands; for example, with
                // hands of 3, 3, 2 and 2 cards the indices run from 0 to 9.
                SceneNode cardNode = createCardNode(card, cardCount++, RelativePlayerPosition.Bottom);
                if (playerPosition == RelativePlayerPosition.Left) {
                    cardNode.addToGroup("CardNodes:Left");
                    cardNode.setRollAngle(270);
                    cardNode.setyPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setxPos(-xDealingOffset * 1.5f/2);
                    cardNode.setVisible(false);
                } else if (playerPosition == RelativePlayerPosition.Top) {
                    cardNode.addToGroup("CardNodes:Top");
                    cardNode.setRollAngle(180);
                    cardNode.setxPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setyPos(yDealingOffset);
                    cardNode.setzPos(3);
                    cardNode.setVisible(false);
                } else if (playerPosition == RelativePlayerPosition.Right) {
                    cardNode.addToGroup("CardNodes:Right");
                    cardNode.setRollAngle(270);
                    cardNode.setyPos(0);
                    cardNode.setPitchAngle(90);
                    cardNode.setxPos(xDealingOffset * 1.5f/2);
                    cardNode.setVisible(false);
                } else if (playerPosition == RelativePlayerPosition.Bottom) {
                    cardNode.addToGroup("CardNodes:Bottom");
                    cardNode.setRollAngle(180);
                    cardNode.setyPos(-yDealingOffset * 1.5f/2);
                    cardNode.setPitchAngle(180);
                    cardNode.setxPos(0);
                    cardNode.addToGroup("PlayerCards");
                    cardNode.getSceneObject(0).addToGroup("PlayerCards");
                }
            }
        }
        // Trick cards are in play order, so the player of card index is the lead player's position
        // in getPlayers plus index, wrapped around. With the lead at position 2 of 4 players, the
        // third card (index 2) belongs to player (2 + 2) % 4 = 0.
        List<Player> trickPlayers = game.getCurrentHand().getPlayers();
        Trick trick = game.getCurrentHand().getCurrentTrick();
        int index = 0;
        for (Card card : trick.getCards()) {
            Player player = trickPlayers.get((trickPlayers.indexOf(trick.getLeadPlayer()) + index) % trickPlayers.size());
            SceneNode cardNode = createCardNode(card, index, RelativePlayerPosition.Bottom);
            // Trick cards are stacked 0.001 apart in z: index 0 sits at 0.001 and index 3 at
            // 0.004.
            cardNode.setzPos((index * 0.001f) + 0.001f);
            // Clears whatever rotation createCardNode gave the node before the seat-specific
            // position and roll are set.
            cardNode.resetRotation();
            cardNode.setxPos(trickCardXPos(player.getPositionRelativeToPlayer(localPlayer)));
            cardNode.setyPos(trickCardYPos(player.getPositionRelativeToPlayer(localPlayer)));
            cardNode.setRollAngle(trickCardRollAngle(player.getPositionRelativeToPlayer(localPlayer)));
            cardNode.getSceneObject(0).addToGroup("TrickPlayedCards");
            // Unlike hand cards, trick cards are tagged TrickPlayedCards on their scene object and
            // made non-intersectable.
            cardNode.getSceneObject(0).setIntersectable(false);
            index++;
        }
    }
}
