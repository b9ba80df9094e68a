/*
 * Presents card hands in a card-game scene graph. It builds a HandBase/HumanHandBase node pair,
 * fans the local player's cards on an arc, and animates cards played from any seat into the trick
 * area. It also dims unplayable cards and hides or shows every hand when notified. Shared state
 * lives in named scene groups such as "PlayerCards", "CardNodes:<position>",
 * "PlayerCardPitchNodes" and "TrickPlayedCards", which later calls look up again. Animated methods
 * gather their animations into a FinishableSet the caller can wait on. Subclasses supply the fan
 * geometry, the card order and the re-layout of the bottom hand.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationObserver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base: subclasses decide fan angle, fan radius, the sort order of the local card nodes
 * and how the bottom hand is reorganized after a play.
 */
public abstract class HandController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {
    private static final Logger logger = LoggerFactory.getLogger("HandController");

    /**
     * Played once for each card that gets animated in playCard, for both AI and human plays.
     */
    private Sound playCardSound;

    /**
     * Halves card travel times in playCard; changed only through setAutoplaying, which also posts
     * the start or end notification.
     */
    private boolean autoplaying;
    /**
     * When true, hideUnplayableCards also lowers each dimmed card by 0.2 in y; the constructor
     * sets it true and subclasses may turn it off.
     */
    protected boolean moveUnplayableCardsDownward;
    private boolean enableSwipeAndFlick;
    /**
     * Grows by one with each playCard call and sets the trick card's z as count*0.001, so the
     * third card of a trick sits at 0.003, above the first two; only setCardsPlayedInCurrentTrick
     * puts it back.
     */
    private int cardsPlayedInCurrentTrick;

    private boolean canPlayCard;
    /**
     * Set false at construction and by resetGraphics; otherwise only changed and read through its
     * accessors.
     */
    private boolean cardPlayingAllowed;

    /**
     * Human card travel time for a play; halved to 0.075 while autoplaying.
     */
    public static final float HUMAN_CARD_SPEED = 0.15f;
    /**
     * AI card travel time; halved to 0.125 while autoplaying.
     */
    public static final float AI_CARD_SPEED = 0.25f;

    /**
     * Registers this instance by name with the injector and subscribes to the reset, hide and show
     * notifications, so other components drive these graphics without a direct reference.
     */
    public HandController() {
        DependencyInjector.registerObject(this, "HandController");
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                resetGraphics();
            }
        }, "ResetGraphicsNotification");
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                hidePlayerCards();
            }
        }, "HideGraphicsNotification");
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                showPlayerCards();
            }
        }, "ShowGraphicsNotification");

        playCardSound = new Sound(R.raw.swoosh);

        cardPlayingAllowed = false;
        moveUnplayableCardsDownward = true;
    }

    /**
     * Subclass hooks: the fan code reads the angle and radius, and playCard calls
     * organizeBottomPlayersCards after a human play to re-lay out the remaining hand.
     */
    public abstract Finishable organizeBottomPlayersCards(CardGameHand hand);
    public abstract float getCardFanAngle();
    protected abstract void sortLocalPlayerCardNodes(List<SceneNode> cardNodes, CardGameHand hand);
    public abstract float getCardFanRadius();

    public abstract FinishableSet fanOutLocalPlayerCards(CardGameHand hand);

    /**
     * Needs a node named "pivotNode" in the scene; the HumanHandBase created here is the parent
     * that fanOutLocalPlayerCardsInternal looks up for every card chain.
     */
    @Override
    public void initializeSceneGraph() {
        super.initializeSceneGraph();
        SceneNode handBase = scene.getSceneNodeByName("pivotNode").createChild();
        handBase.addName("HandBase");

        SceneNode humanHandBase = handBase.createChild();
        humanHandBase.addName("HumanHandBase");
    }

    /**
     * Detaches the whole hand subtree and blocks card play until setCardPlayingAllowed is called
     * again.
     */
    public void resetGraphics() {
        cleanupHandBase();

        cardPlayingAllowed = false;
    }

    public void cleanupHandBase() {
        SceneNode handBase = scene.getSceneNodeByName("HandBase");
        // With no HandBase, such as before initialization or after an earlier reset, nothing
        // happens, so repeated resets are harmless.
        if (handBase != null) {
            SceneNode root = handBase.getParent();
            root.detach(handBase);
        }
    }

    /**
     * Builds, for each card in subclass-sorted order, the chain HumanHandBase > pitch node >
     * translate node > roll node > card, then animates it into the fan; playCard and
     * cleanupBottomPlayersCards later walk this chain upward with getParent.
     */
    protected FinishableSet fanOutLocalPlayerCardsInternal(CardGameHand hand, boolean alphaTest, boolean fanAngle) {
        FinishableSet ret = new FinishableSet();
        ret.setName("HandController.fanOutLocalPlayerCards");

        List<SceneNode> cards = scene.getSceneNodeGroupByName("PlayerCards");
        sortLocalPlayerCardNodes(cards, hand);

        int arraySize = cards.size();
        float tilt = getCardFanAngle();
        // Roll starts at half the total spread and drops by tilt per card, centring the fan on
        // zero: 5 cards with tilt 10 give 20, 10, 0, -10, -20; one card gets 0 and tilt 0.
        float rollAngle = arraySize == 1 ? 0 : ((arraySize - 1.0f) * tilt) / 2.0f;
        if (arraySize == 1) {
            tilt = 0;
        }

        // Base node the cards fan out from.
        SceneNode base = scene.getSceneNodeByName("HumanHandBase");

        // Only the final card in sorted order is marked last; an empty list gives null and the
        // loop does not run.
        SceneNode lastCard = cards.isEmpty() ? null : cards.get(cards.size() - 1);
        int i = 0;
        for (SceneNode card : cards) {
            GraphicsCard cardObject = (GraphicsCard)card.getSceneObject(0);
            cardObject.setLastCard(lastCard == card);
            // Alpha testing is only switched on here, never off.
            if (alphaTest) {
                cardObject.setAlphaTestOn(true);
            }

            SceneNode fanAngleNode = base.createChild();
            // Every pitch node leans 13 degrees; the human play animation brings it back to 0, and
            // hide/show move these nodes through their group.
            fanAngleNode.setPitchAngle(13.0f);
            fanAngleNode.addName(String.format("CardPitchNode-%s", cardObject.getCard().toString()));
            fanAngleNode.addToGroup("PlayerCardPitchNodes");

            SceneNode cardEntryPosition = fanAngleNode.createChild();
            cardEntryPosition.attach(card);
            cardEntryPosition.addName(String.format("CardTranslateNode-%s", cardObject.getCard().toString()));

            SceneNode cardAnimation = cardEntryPosition.createChild();
            // The card ends up under the roll node, so rolling that node swings the card around
            // the translate node's origin.
            cardAnimation.attach(card);
            cardAnimation.addName(String.format("CardRollNode-%s", cardObject.getCard().toString()));

            card.resetRotation();
            cardAnimation.resetRotation();

            // A 0.001 z step per card layers the fanned cards and avoids coincident depth.
            card.translateTo(0.0f, 0.0f, i * 0.001f);
            cardEntryPosition.translate(0.0f, -5.25f, 0.75f);

            // The card moves up to 4.0, the roll node turns to this card's angle, then the card
            // settles at the fan radius R while the translate node goes to -1.85-R; at roll 0 the
            // card's y therefore sums to -1.85-R+R = -1.85.
            List<EndPropertyAnimationDesc> animations = Arrays.asList(
                    new EndPropertyAnimationDesc(card, "yPos", 4.0f, 0.25f, -1.0f),
                    new EndPropertyAnimationDesc(cardAnimation, "rollAngle", rollAngle, 0.5f, 0.25f),
                    new EndPropertyAnimationDesc(card, "yPos", getCardFanRadius(), 0.25f, 0.5f),
                    new EndPropertyAnimationDesc(cardEntryPosition, "yPos", -1.85f - getCardFanRadius(), 0.25f, 0.5f));

            List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
            for (Animation animation : cardNodeAnimations) {
                ret.add(animation);
            }

            rollAngle -= tilt;
            ++i;
        }

        // Despite its name, this flag only makes every local card untouchable, for example until
        // playability is decided.
        if (fanAngle) {
            List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
            for (SceneObject card : cardObjects) {
                card.setIntersectable(false);
            }
        }

        // Called after all animations are added, which covers a hand with no cards where nothing
        // else would be in the set.
        ret.runIfEmpty();
        return ret;
    }

    /**
     * Linear search of every graphics card by Card equality; returns null when none matches.
     */
    public GraphicsCard graphicsCardForCard(Card card) {
        List<GraphicsCard> cards = scene.getSceneObjectGroupByName("AllGraphicsCards");
        for (GraphicsCard candidateCard : cards) {
            if (candidateCard.getCard().equals(card)) {
                return candidateCard;
            }
        }

        return null;
    }

    /**
     * Only turns touch on for cards the local player may play, never off, so callers clear the
     * others first, e.g. with makeCardsUnselectable; the local player must be a
     * CardGameUIHumanPlayer or the cast fails.
     */
    public void setHumanCardsPlayability() {
        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject sceneObject : cardObjects) {
            GraphicsCard cardObject = (GraphicsCard) sceneObject;
            for (Card playableCard : (List<Card>) ((CardGameUIHumanPlayer) localPlayer).getPlayableCards()) {
                if (cardObject.getCard().equals(playableCard)) {
                    cardObject.setIntersectable(true);
                }
            }
        }
    }

    /**
     * The only way to lower the per-trick counter that playCard raises.
     */
    public void setCardsPlayedInCurrentTrick(int cardsPlayed) {
        this.cardsPlayedInCurrentTrick = cardsPlayed;
    }

    public boolean isCardPlayingAllowed() {
        return cardPlayingAllowed;
    }

    public void setCardPlayingAllowed(boolean cardPlayingAllowed) {
        this.cardPlayingAllowed = cardPlayingAllowed;
    }

    public boolean isAutoplaying() {
        return autoplaying;
    }

    /**
     * Notifications are posted only on a real change: calling with true twice posts
     * AutoplayStarted once, and the hand goes in the user info under UserInfoHandKey.
     */
    public void setAutoplaying(final CardGameHand hand, boolean autoplaying) {
        boolean safeAutoplaying = autoplaying;

        boolean oldAutoplaying = this.autoplaying;
        this.autoplaying = autoplaying;

        if (safeAutoplaying != oldAutoplaying) {
            if (safeAutoplaying) {
                logger.debug("Autoplay stared.");

                notificationCenter.postNotification("AutoplayStarted", new HashMap<String, Object>() {
                    {
                        put(CardGameNotifications.UserInfoHandKey, hand);
                    }
                });
            } else {
                logger.debug("Autoplay ended.");

                notificationCenter.postNotification("AutoplayEnded", new HashMap<String, Object>() {
                    {
                        put(CardGameNotifications.UserInfoHandKey, hand);
                    }
                });
            }
        }
    }

    /**
     * Locates the scene node of the played card in the seat's "CardNodes:<relative position>"
     * group, animates it to the trick, and returns a set that finishes after the animation plus a
     * pause based on game speed.
     */
    public Finishable playCard(CardGameType game, PlayCardAction action, Player player) {
        // Counted first, so the first card of a trick already gets z 0.001 below.
        ++cardsPlayedInCurrentTrick;

        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.playCard");

        String nodeGroupName = String.format("CardNodes:%s", player.getPositionStringRelativeToPlayer(localPlayer));

        List<SceneNode> nodes = scene.getSceneNodeGroupByName(nodeGroupName);
        SceneNode cardNode = null;

        // Dig through the nodes and extract the one corresponding to the played card.
        for (SceneNode node : nodes) {
            GraphicsCard objectCard = (GraphicsCard)node.getSceneObject(0);

            Card boardCard = objectCard.getCard();
            if (boardCard.equals(action.getCard())) {
                cardNode = node;
                // Leaving the group keeps later plays and hide/show passes from finding this card
                // again.
                cardNode.removeFromGroup(nodeGroupName);
                break;
            }
        }

        // No node matched: the game is archived to JSON for the log, sent to Crashlytics when
        // active or else the debug log, and an empty set is returned so the caller can carry on.
        if (cardNode == null) {
            JsonArchiver jsonArchiver = new JsonArchiver();
            jsonArchiver.encodeRootObject(game);
            String gameJson = jsonArchiver.toString();

            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log(String.format("HandControllerPlayCardError player: %s\naction card: %s\ngame json: %s", player.getPosition(), action.getCard(), gameJson));
            } else {
                logger.debug("HandControllerPlayCardError: player={}, action.card={}, game.json={}", player.getPosition(), action.getCard(), gameJson);
            }

            finishable.runIfEmpty();
            return finishable;
        }

        boolean isHuman = player instanceof CardGameUIHumanPlayer;
        if (!isHuman) {
            // Opponent card nodes may be hidden; show the played one.
            cardNode.setVisible(true);
        }

        // Marked played before any animation, for either kind of player.
        GraphicsCard card = (GraphicsCard) cardNode.getSceneObjects().get(0);
        card.setPlayed(true);

        // AI player: move the card to its trick position.
        if (player instanceof CardGameAsynchronousAIPlayer) {
            // AI plays use the AI speed and any other non-human player type gets no animation; the
            // card is placed at its z at once rather than animated.
            float playSpeed = isAutoplaying() ? AI_CARD_SPEED / 2 : AI_CARD_SPEED;

            cardNode.setzPos(cardsPlayedInCurrentTrick * 0.001f);

            cardNode.resetRotation();
            // After the rotation reset, the target roll is the current roll plus 360, less 90 for
            // a Left or Right seat; the immediate 180 roll below flips the card before it
            // animates.
            float rollAngle = cardNode.getRollAngle() + 360.0f;

            switch (player.getPositionRelativeToPlayer(localPlayer)) {
                case Right:
                    rollAngle -= 90.0f;
                    break;

                case Left:
                    rollAngle -= 90.0f;
                    break;
            }

            cardNode.roll(180.0f);
            List<EndPropertyAnimationDesc> animations = Arrays.asList(
                    new EndPropertyAnimationDesc(cardNode, "xPos", trickCardXPos(player.getPositionRelativeToPlayer(localPlayer)), playSpeed, -1.0f),
                    new EndPropertyAnimationDesc(cardNode, "rollAngle", rollAngle, playSpeed, -1.0f),
                    new EndPropertyAnimationDesc(cardNode, "yPos", trickCardYPos(player.getPositionRelativeToPlayer(localPlayer)), playSpeed, -1.0f));

            List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
            for (Animation animation : cardNodeAnimations) {
                finishable.add(animation);
            }

            playCardSound.play();
            cardNode.getSceneObjects().get(0).addToGroup("TrickPlayedCards");
            cardNode.getSceneObjects().get(0).setIntersectable(false);

            // The timed entry keeps the set open past the animation by a game-speed-dependent
            // pause, so the next play waits for the card to land.
            finishable.add(AndroidTimedFinishable.withTime(playSpeed + GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));

        } else if (isHuman) {
            SceneObject playedCard = cardNode.getSceneObjects().get(0);
            // Uses the chain built by the fan code: roll node, then translate node, then pitch
            // node.
            SceneNode rollNode = cardNode.getParent();
            SceneNode yPlayerNode = rollNode.getParent();
            SceneNode xPlayerNode = yPlayerNode.getParent();

            float moveSpeed = isAutoplaying() ? HUMAN_CARD_SPEED / 2.0f : HUMAN_CARD_SPEED;

            // Centres the card, undoes the fan roll, flips the card 180, drops the translate node
            // to y -0.5 and z 0, and levels the pitch node from 13 to 0; the z step always takes a
            // fixed 0.1 regardless of autoplay.
            List<EndPropertyAnimationDesc> animations = Arrays.asList(
                    new EndPropertyAnimationDesc(cardNode, "xPos", 0.0f, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(rollNode, "rollAngle", 0, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(cardNode, "yPos", 0.0f, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(yPlayerNode, "yPos", -0.5f, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(cardNode, "rollAngle", 180, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(xPlayerNode, "pitchAngle", 0.0f, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(cardNode, "zPos", cardsPlayedInCurrentTrick * 0.001f, 0.1f, -1.0f),
                    new EndPropertyAnimationDesc(yPlayerNode, "zPos", 0.0f, moveSpeed, -1.0f));
            List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
            for (Animation animation : cardNodeAnimations) {
                finishable.add(animation);
            }

            playCardSound.play();

            // Dropping the card from every hand group keeps fan, hide/show and playability passes
            // from moving it once it sits in the trick.
            playedCard.removeFromGroup("PlayerCards");
            playedCard.getSceneNode().removeFromGroup("PlayerCards");
            playedCard.getSceneNode().removeFromGroup("CardNodes:Bottom");
            xPlayerNode.removeFromGroup("PlayerCardPitchNodes");
            playedCard.addToGroup("TrickPlayedCards");
            playedCard.setIntersectable(false);

            // The rest of the hand stays untouchable until play is enabled again; colours are
            // restored and the subclass re-lays out the hand from the game's current hand.
            List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
            for (SceneObject cardObject : cardObjects) {
                cardObject.setIntersectable(false);
            }

            finishable.add(resetAllowableCards());
            makeCardsUnselectable();
            finishable.add(organizeBottomPlayersCards(game.getCurrentHand()));

            finishable.add(AndroidTimedFinishable.withTime(moveSpeed + GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }

        return finishable;
    }

    /**
     * Pushes the local fan down by 2 and shows opponents' cards flipped and spread 0.25 apart:
     * Left rises from y -1 (-1, -0.75, -0.5...), Top runs right from x -1, and Right falls from y
     * 1.
     */
    public void hidePlayerCards() {
        List<SceneNode> nodes = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");
        for (SceneNode node : nodes) {
            node.setyPos(-2.0f);
        }

        int cardCount = 0;
        nodes = scene.getSceneNodeGroupByName("CardNodes:Left");
        for (SceneNode node : nodes) {
            node.setVisible(true);

            node.setPitchAngle(180.0f);
            node.setyPos(-1.0f + cardCount * 0.25f);
            ++cardCount;
        }

        cardCount = 0;
        nodes = scene.getSceneNodeGroupByName("CardNodes:Top");
        for (SceneNode node : nodes) {
            node.setVisible(true);

            node.setPitchAngle(180.0f);
            node.setYawAngle(0.0f);
            node.setxPos(-1.0f + cardCount * 0.25f);
            node.setzPos(cardCount * 0.001f);
            ++cardCount;
        }

        cardCount = 0;
        nodes = scene.getSceneNodeGroupByName("CardNodes:Right");
        for (SceneNode node : nodes) {
            node.setVisible(true);

            node.setRollAngle(270.0f);
            node.setPitchAngle(180.0f);
            node.setyPos(1.0f - cardCount * 0.25f);
            ++cardCount;
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Bottom");
        for (SceneNode node : nodes) {
            node.setVisible(true);
            // Only bottom nodes with zero yaw are flipped; every bottom card is made untouchable.
            if (node.getYawAngle() == 0.0f) {
                node.setPitchAngle(180.0f);
            }
            node.getSceneObjects().get(0).setIntersectable(false);
        }
    }

    /**
     * Reverses hidePlayerCards: the fan returns to y 0 and bottom cards face up, while opponent
     * nodes are hidden, turned edge-on and recentred.
     */
    public void showPlayerCards() {
        List<SceneNode> nodes = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");
        for (SceneNode node : nodes) {
            node.setyPos(0.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Bottom");
        for (SceneNode node : nodes) {
            node.setPitchAngle(0.0f);
            GraphicsCard card = (GraphicsCard)node.getSceneObjects().get(0);
            // Only fully opaque cards regain touch, so faded cards stay inert.
            if (card.getOpacity() > 0.98f) {
                card.setIntersectable(true);
            }
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Left");
        for (SceneNode node : nodes) {
            node.setVisible(false);

            node.setPitchAngle(90.0f);
            node.setyPos(0);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Top");
        for (SceneNode node : nodes) {
            node.setVisible(false);

            node.setPitchAngle(90.0f);
            node.setxPos(0);
            node.setzPos(3.0f);
        }

        nodes = scene.getSceneNodeGroupByName("CardNodes:Right");
        for (SceneNode node : nodes) {
            node.setVisible(false);

            node.setPitchAngle(270.0f);
            node.setyPos(0);
        }
    }

    /**
     * Dims every local card not in the player's playable list to 0.5 grey over 0.2; the parameter
     * shadows the inherited localPlayer field.
     */
    public Finishable hideUnplayableCards(CardGameUIHumanPlayer localPlayer) {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.hideUnplayableCards");

        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject sceneObject : cardObjects) {
            GraphicsCard cardObject = (GraphicsCard) sceneObject;
            boolean isCardPlayable = false;

            for (Card playableCard : (List<Card>) localPlayer.getPlayableCards()) {
                if (cardObject.getCard().equals(playableCard)) {
                    isCardPlayable = true;
                    break;
                }
            }

            if (!isCardPlayable) {
                SceneNode node = cardObject.getSceneNode();
                final float speed = 0.2f;

                List<EndPropertyAnimationDesc> animations = new ArrayList<>(Arrays.asList(
                        new EndPropertyAnimationDesc(cardObject, "colorR", 0.5f, speed, -1.0f),
                        new EndPropertyAnimationDesc(cardObject, "colorG", 0.5f, speed, -1.0f),
                        new EndPropertyAnimationDesc(cardObject, "colorB", 0.5f, speed, -1.0f)));
                if (moveUnplayableCardsDownward) {
                    // The drop is relative to the card's y at call time.
                    animations.add(new EndPropertyAnimationDesc(node, "yPos", node.getyPos() - 0.2f, speed, -1.0f));
                }

                List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
                for (Animation animation : cardNodeAnimations) {
                    finishable.add(animation);
                }
            }
        }

        return finishable;
    }

    /**
     * Trick x offset by seat: Right 1, Left -1, any other seat 0.
     */
    public float trickCardXPos(final RelativePlayerPosition position) {
        switch (position) {
            default:
                return 0.0f;

            case Right:
                return 1.0f;

            case Left:
                return -1.0f;
        }
    }

    /**
     * Trick y offset by seat: Top 1, Bottom -1, any other seat 0.
     */
    public float trickCardYPos(final RelativePlayerPosition position) {
        switch (position) {
            default:
                return 0.0f;

            case Top:
                return 1.0f;

            case Bottom:
                return -1.0f;
        }
    }

    public void makeCardsSelectable() {
        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject cardObject : cardObjects) {
            cardObject.setIntersectable(true);
        }
    }

    public void makeCardsUnselectable() {
        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject cardObject : cardObjects) {
            cardObject.setIntersectable(false);
        }
    }

    /**
     * Slides every remaining local card away: the pitch node levels to 0, the card drops 2 in y
     * and the translate node moves to z 0.30, with the node moves taking 0.8 of the card's 1.0
     * time.
     */
    public Finishable cleanupBottomPlayersCards() {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.cleanupBottomPlayersCards");

        final float moveSpeed = 1.0f;

        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject sceneObject : cardObjects) {
            GraphicsCard cardObject = (GraphicsCard) sceneObject;
            SceneNode card = cardObject.getSceneNode();
            // Two parents up from the card is the translate node and its parent is the pitch node,
            // matching the chain built when fanning.
            SceneNode playerCard = card.getParent().getParent();
            SceneNode baseNode = playerCard.getParent();

            List<EndPropertyAnimationDesc> animations = Arrays.asList(new EndPropertyAnimationDesc(baseNode, "pitchAngle", 0.0f, moveSpeed * 0.8f, -1.0f),
                    new EndPropertyAnimationDesc(card, "yPos", card.getyPos() - 2.0f, moveSpeed, -1.0f),
                    new EndPropertyAnimationDesc(playerCard, "zPos", 0.30f, moveSpeed * 0.8f, -1.0f));
            List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
            for (Animation animation : cardNodeAnimations) {
                finishable.add(animation);
            }

            // Leaving "PlayerCards" keeps later passes over the hand from touching these cards;
            // they stay in their other groups.
            cardObject.removeFromGroup("PlayerCards");
            cardObject.getSceneNode().removeFromGroup("PlayerCards");
        }

        return finishable;
    }

    /**
     * Undoes hideUnplayableCards; the red channel alone tells a dimmed card (0.5) from a full one
     * (1.0) because all three channels are animated together, and full cards add no animation.
     */
    public Finishable resetAllowableCards() {
        FinishableSet finishable = new FinishableSet();
        finishable.setName("HandController.resetAllowableCards");

        // Restore full color on dimmed cards
        List<SceneObject> cardObjects = scene.getSceneObjectGroupByName("PlayerCards");
        for (SceneObject sceneObject : cardObjects) {
            GraphicsCard cardObject = (GraphicsCard) sceneObject;
            if (cardObject.getColorR() < 0.98f) {
                final float speed = 0.2f;

                List<EndPropertyAnimationDesc> animations = Arrays.asList(new EndPropertyAnimationDesc(cardObject, "colorR", 1.0f, speed, -1.0f),
                        new EndPropertyAnimationDesc(cardObject, "colorG", 1.0f, speed, -1.0f),
                        new EndPropertyAnimationDesc(cardObject, "colorB", 1.0f, speed, -1.0f));
                List<Animation> cardNodeAnimations = scene.submitAnimations(animations);
                for (Animation animation : cardNodeAnimations) {
                    finishable.add(animation);
                }
            }
        }

        return finishable;
    }
}
