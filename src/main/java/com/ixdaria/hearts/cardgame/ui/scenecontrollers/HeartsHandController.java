/*
 * Drives the 3D scene for the local player's Hearts hand. It fans the bottom player's cards into a
 * sorted arc, animates cards received in the exchange into that arc, regroups and turns exchanged
 * cards toward the other seats, and returns a card pulled back out of the exchange slot. Cards are
 * found through scene groups such as "PlayerCards", "PlayerCardPitchNodes" and
 * "CardNodes:<position>", and each hand card hangs under a pitch, translate and roll node chain
 * beneath "HumanHandBase". organizeBottomPlayersCards is the shared re-layout step, called again
 * whenever "PlayerCards" membership changes.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.hearts.R;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HeartsHandController extends HandController<HeartsGame> {

    /**
     * Roll animations from the most recent organizeBottomPlayersCards call; the next call stops
     * them first so a new layout does not compete with one still running.
     */
    private List<Animation> rollAnimations = new ArrayList<Animation>();
    private Sound playCardSound = new Sound(R.raw.play_card);


    public HeartsHandController()
    {
        super();
        // Notifications named CardWasRemovedFromExchangeSlot are routed to
        // cardWasRemovedFromExchangeSlot, which reads the card from the "graphicsCard" user-info
        // key.
        notificationCenter.addObserver(this, "cardWasRemovedFromExchangeSlot", "CardWasRemovedFromExchangeSlot", null);

        // In Hearts, we don't move unplayable cards downward.
        moveUnplayableCardsDownward = false;
    }

    @Override
    public FinishableSet fanOutLocalPlayerCards(CardGameHand currentHand) {
        return fanOutLocalPlayerCardsInternal(currentHand, false, false);
    }

    /**
     * Lays the hand out as a centred fan: cards are sorted, stacked by zPos in sorted order, set
     * to x 0 and y at the fan radius, and each roll node is turned to its own angle. An empty
     * "PlayerCards" group yields an empty set.
     */
    @Override
    public Finishable organizeBottomPlayersCards(CardGameHand currentHand)
    {
        FinishableSet finishableMultiCallbackResult = new FinishableSet();
        finishableMultiCallbackResult.setName("HeartsHandController.organizeBottomPlayersCards");

        // Stopping and clearing here leaves only this call's roll animations in the list.
        if (rollAnimations.size() > 0) {
            for (Animation a : rollAnimations) {
                a.stop();
            }
            rollAnimations.clear();
        }

        List<SceneNode> playerCards = scene.getSceneNodeGroupByName("PlayerCards");
        if (playerCards.isEmpty()) return finishableMultiCallbackResult;

        // First, sort the player cards.
        int cardCount = playerCards.size();
        float baseRollAngle = 0;
        // The fan is centred on zero with a 1.5 degree step: for 13 cards the first angle is 1.5 *
        // 12 / 2 = 9, and subtracting 1.5 per card ends at -9. A single card gets 0.
        if (cardCount != 1) baseRollAngle = 1.5f * (float) (cardCount - 1) / 2;

        // The sorted order drives the zPos, roll angle and last-card flag assigned in the loop
        // below.
        Collections.sort(playerCards, getPlayerCardNodeComparator((HeartsHand) currentHand));

        // Reorder the associated pitch nodes too, so that a particular CardPitchNode has the correct zPos
        List<SceneNode> pitchNodes = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");
        if (pitchNodes != null && !pitchNodes.isEmpty()) {
            // Sorting is done on the first pitch node's parent, so all pitch nodes are expected to
            // share it.
            SceneNode pitchNodeParent = pitchNodes.get(0).getParent();
            pitchNodeParent.sortChildren(getPitchNodeComparator());
        }

        int currentCard = 0;
        SceneNode lastCardNode = playerCards.get(cardCount - 1);
        for (SceneNode cardNode : playerCards) {
            GraphicsCard card = (GraphicsCard) cardNode.getSceneObject(0);
            // Only the final card in sorted order is flagged as last.
            card.setLastCard(lastCardNode == cardNode);
            // zPos rises by 0.001 per position, so the fifth card sits at 0.004, above the cards
            // sorted before it.
            finishableMultiCallbackResult.add(scene.submitAnimation(new StartEndPropertyAnimationDesc(cardNode, "zPos", cardNode.getzPos(), 0.001f * currentCard, 0.5f, 0)));

            // The roll animation targets the card's parent, its roll node, and is kept for the
            // next call to stop.
            Animation a = scene.submitAnimation(new EndPropertyAnimationDesc(cardNode.getParent(), "rollAngle", baseRollAngle, 0.5f, 0));
            finishableMultiCallbackResult.add(a);
            rollAnimations.add(a);
            finishableMultiCallbackResult.add(scene.submitAnimation(new EndPropertyAnimationDesc(cardNode, "xPos", 0.0f, 0.2f, 0)));
            finishableMultiCallbackResult.add(scene.submitAnimation(new EndPropertyAnimationDesc(cardNode, "yPos", getCardFanRadius(), 0.2f, 0)));

            baseRollAngle -= 1.5f;
            ++currentCard;
        }

        return finishableMultiCallbackResult;
    }

    /**
     * Brings received exchange cards into the local hand: it first shows the cards passed to the
     * local player, then gives each local hand card not yet in "PlayerCards" a pitch, translate
     * and roll node chain and animates it up from below. Cards already in the group are left
     * alone.
     */
    public Finishable animateNewExchangeCardsIntoHand()
    {
        FinishableSet rc = new FinishableSet();
        rc.setName("HeartsHandController.animateNewExchangeCardsIntoHand");
        List<SceneObject> playerCards = scene.getSceneObjectGroupByName("PlayerCards");

        HeartsHand hand = game.getCurrentHand();

        // Before we determine which cards are the NEW cards and should be animated,
        // first make the cards passed to the local player visible again.
        PlayerHand localPlayerHand = hand.getHandForPlayer(localPlayer);
        for (PlayerHand playerHand : hand.getPlayerHands()) {
            // exchangePlayerForPlayer gives the receiver of this player's passed cards; only hands
            // passing to the local player are revealed.
            Player receivingPlayer = game.getCurrentHand().exchangePlayerForPlayer(playerHand.getPlayer());
            if (receivingPlayer.equals(localPlayer)) {
                for (Card local : playerHand.getGivenCards()) {
                    GraphicsCard card = (GraphicsCard) scene.getSceneNodeByName(String.format("cardNode%s",local)).getSceneObject(0);
                    card.getSceneNode().setVisible(true);
                }
            }
        }

        // We have the local player's hand. Now, let's take stock.
        SceneNode handBase = scene.getSceneNodeByName("HumanHandBase");

        int currentCard = 0;
        for (Card local : localPlayerHand.getCards()) {
            GraphicsCard card = (GraphicsCard) scene.getSceneNodeByName(String.format("cardNode%s", local)).getSceneObject(0);
            // A local hand card missing from "PlayerCards" is treated as newly received.
            if (!playerCards.contains(card)) {
                // This is a new card. Let's make it part of our hand, and animate it in.
                SceneNode cardNode = card.getSceneNode();
                cardNode.translateTo(0.0f, 0, 0.0f);

                card.addToGroup("PlayerCards");
                cardNode.addToGroup("PlayerCards");
                // The chain built here, pitch node, then translate node, then roll node holding
                // the card, is the shape getPitchNodeComparator walks and that
                // cardWasRemovedFromExchangeSlot reaches through getParent().getParent().
                SceneNode pitchNode = handBase.createChild();
                pitchNode.setPitchAngle(13.0f);
                pitchNode.attach(cardNode);
                pitchNode.addName(String.format("CardPitchNode-%s", local.getLogDescription()));
                pitchNode.addToGroup("PlayerCardPitchNodes");

                SceneNode translateNode = pitchNode.createChild();
                translateNode.attach(cardNode);
                translateNode.addName(String.format("CardTranslateNode-%s", local.getLogDescription()));

                SceneNode rollNode = translateNode.createChild();
                rollNode.attach(cardNode);
                rollNode.addName(String.format("CardRollNode-%s", local.getLogDescription()));

                // Rotation is reset on the card and roll nodes so no earlier rotation carries into
                // the fan.
                cardNode.resetRotation();
                rollNode.resetRotation();

                // Set this card's starting position prior to animating it in on the fanout.
                cardNode.translateTo(-1.2f + 1.2f * currentCard, 0.0f, 0.001f * currentCard);
                // New cards start 1.2 apart, the first at x -1.2, the second at 0, the third at
                // 1.2, with zPos stepping 0.001; the translate node starts low at y -5.25.
                translateNode.translateTo(0.0f, -5.25f, 0.75f);

                // cardNode: move into its place in the hand
                rc.add(scene.submitAnimation(new EndPropertyAnimationDesc(cardNode, "yPos", 4.0f, 0.25f, 0.0f)));

                // translateNode: Move us into position.
                rc.add(scene.submitAnimation(new EndPropertyAnimationDesc(translateNode, "yPos", -1.85f - getCardFanRadius(), 0.2f, 1.0f)));

                // Increment our current card, so we can set a good zPos.
                ++currentCard;
            }
        }

        return rc;
    }

    /**
     * Moves every exchanged card into its receiver's "CardNodes:<position>" group, turns and
     * places the Left, Right and Top groups to face those seats, then resets each hand pitch
     * node's y to 0. In landscape the side shift is 7.4 and the top shift 7.4 * 5 / 7, about 5.29;
     * portrait swaps the two.
     */
    public void moveNonHumanPlayerExchangeCards() {
        int width = AndroidUtils.getDisplayMetrics().widthPixels;
        int height = AndroidUtils.getDisplayMetrics().heightPixels;
        float rightLeftCardShift = 7.4f;
        float topCardShift = 7.4f * 5.0f / 7.0f;
        if (width < height) {
            float temp = topCardShift;
            topCardShift = rightLeftCardShift;
            rightLeftCardShift = temp;
        }

        // First, move each exchange card from its giver's "CardNodes:<position>" group to its receiver's.
        for (PlayerHand playerHand : game.getCurrentHand().getPlayerHands()) {
            for (Card givenCard : playerHand.getGivenCards()) {
                GraphicsCard card = (GraphicsCard) scene.getSceneNodeByName(String.format("cardNode%s",givenCard)).getSceneObject(0);
                SceneNode cardNode = card.getSceneNode();
                // The card joins the receiver's group before leaving the giver's; positions are
                // named relative to the local player.
                cardNode.addToGroup(String.format("CardNodes:%s",game.getCurrentHand().exchangePlayerForPlayer(playerHand.getPlayer()).getPositionStringRelativeToPlayer(localPlayer)));
                cardNode.removeFromGroup(String.format("CardNodes:%s", playerHand.getPlayer().getPositionStringRelativeToPlayer(localPlayer)));
            }
        }

        // Next, let's modify the orientation of all cards with group assignment.
        List<SceneNode> left = scene.getSceneNodeGroupByName("CardNodes:Left");
        for (SceneNode cardNode : left) {
            cardNode.setRollAngle(270.0f);
            cardNode.setPitchAngle(90.0f);
            // Left cards go to x = -1.5 * shift / 2, which is -5.55 with the landscape shift of
            // 7.4, keeping their zPos; right cards mirror this.
            cardNode.translateTo((-1.5f * rightLeftCardShift) / 2, 0, cardNode.getzPos());
        }
        List<SceneNode> right = scene.getSceneNodeGroupByName("CardNodes:Right");
        for (SceneNode cardNode : right) {
            cardNode.setRollAngle(90.0f);
            cardNode.setPitchAngle(270.0f);
            cardNode.translateTo((1.5f * rightLeftCardShift) / 2, 0, cardNode.getzPos());
        }
        List<SceneNode> top = scene.getSceneNodeGroupByName("CardNodes:Top");
        for (SceneNode cardNode : top) {
            cardNode.setRollAngle(180.0f);
            cardNode.setPitchAngle(90.0f);
            // Top cards go to y equal to topCardShift, since 2 * shift / 2 is the shift itself,
            // and are raised to zPos 3.
            cardNode.translateTo(0, (2 * topCardShift) / 2, 3.0f);
        }

        // Return to resting state.
        List<SceneNode> pitch = scene.getSceneNodeGroupByName("PlayerCardPitchNodes");
        for (SceneNode p : pitch) {
            p.setyPos(0);
        }

    }


    /**
     * When autoplaying, the re-layout is not added to the set, so the caller does not wait for it;
     * otherwise the caller also waits a delay picked from 0.3, 0.2 or 0.1 by the game speed
     * option.
     */
    public void finishPlayHumanCard(FinishableSet finishable, float duration)
    {
        if (isAutoplaying()) {
            organizeBottomPlayersCards(((HeartsGame) game).getCurrentHand());
        }
        else {
            finishable.add(organizeBottomPlayersCards(((HeartsGame) game).getCurrentHand()));
            finishable.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }
    }

    /**
     * Returns a card taken back out of the exchange slot: it rejoins "PlayerCards", its translate
     * node slides back to the fan height, and the hand is re-laid out so the card lands in sorted
     * order.
     */
    public void cardWasRemovedFromExchangeSlot(Notification n)
    {
        final GraphicsCard graphicsCard = (GraphicsCard) n.getUserInfoKey("graphicsCard");

        graphicsCard.addToGroup("TemporaryIgnore"); // Prevent input from reentrancy while input guard is up
        final SceneNode cardNode = graphicsCard.getSceneNode();
        // The card's grandparent is its translate node, per the chain built in
        // animateNewExchangeCardsIntoHand.
        final SceneNode translateNode = cardNode.getParent().getParent();
        // Membership must be restored before organizeBottomPlayersCards runs, or the card would be
        // left out of the sort and layout.
        graphicsCard.addToGroup("PlayerCards");
        cardNode.addToGroup("PlayerCards");

        float animTime = 0.2f;
        // -1.85 minus the fan radius is the resting height animateNewExchangeCardsIntoHand gives a
        // translate node, for example -15.85 with radius 14.
        scene.submitAnimation(new EndPropertyAnimationDesc(translateNode, "yPos", -1.85f - getCardFanRadius(), animTime, -1.0f));
        playCardSound.play();

        // Re-fan the bottom player's cards so the returned card moves into its sorted place.
        organizeBottomPlayersCards(((HeartsGame) game).getCurrentHand());

        // After the animation time, take the input guard down.
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
            @Override
            public void run() {
                // The guard is removed inside a scene transaction, after a delay equal to the
                // animation time.
                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        graphicsCard.removeFromGroup("TemporaryIgnore");
                    }
                });
            }
        },animTime);
    }

    /**
     * Drops every card out of the bottom hand: each tilts 90 degrees back in pitch and moves 2
     * down in y over 1.0, and leaves "PlayerCards" on both card and node, so a later
     * organizeBottomPlayersCards sees none of them.
     */
    public Finishable cleanupBottomPlayerCards() {
        FinishableSet wait = new FinishableSet();
        wait.setName("HeartsHandController.cleanupBottomPlayerCards");

        List<SceneObject> playerCards = scene.getSceneObjectGroupByName("PlayerCards");
        Iterator<SceneObject> it = playerCards.iterator();
        while (it.hasNext()) {
            SceneObject o = it.next();
            GraphicsCard card = (GraphicsCard) o;

            // Do animation here
            wait.add(scene.submitAnimation(new EndPropertyAnimationDesc(card.getSceneNode(), "pitchAngle", card.getSceneNode().getPitchAngle() - 90.0f, 1.0f, 0)));
            wait.add(scene.submitAnimation(new EndPropertyAnimationDesc(card.getSceneNode(), "yPos", card.getSceneNode().getyPos() - 2.0f, 1.0f, 0)));

            card.removeFromGroup("PlayerCards");
            card.getSceneNode().removeFromGroup("PlayerCards");

        }

        return wait;
    }

    /**
     * Orders cards by suit, higher suit value first, then within a suit by
     * HeartsUtils.cardBeatsCard, so a card that beats another sorts after it.
     */
    protected Comparator<SceneNode> getPlayerCardNodeComparator(final HeartsHand heartsHand)
    {
        return new Comparator<SceneNode>() {
            @Override
            public int compare(SceneNode lhsSceneNode, SceneNode rhsSceneNode) {
                GraphicsCard lhsGraphicsCard = (GraphicsCard) lhsSceneNode.getSceneObject(0);
                GraphicsCard rhsGraphicsCard = (GraphicsCard) rhsSceneNode.getSceneObject(0);

                Card lhs = lhsGraphicsCard.getCard();
                Card rhs = rhsGraphicsCard.getCard();
                // Distinct cards never compare as 0, since a suit tie falls through to the beats
                // test.
                if (lhs.equals(rhs)) return 0;

                Suit lhsSuit = lhs.getSuit();
                Suit rhsSuit = rhs.getSuit();
                // Suit values 3 on the left and 1 on the right give 1 - 3 = -2, placing the suit-3
                // card first.
                if (lhsSuit != rhsSuit) return rhsSuit.intValue() - lhsSuit.intValue();
                boolean cardBeatsPerTrickOnHearts = HeartsUtils.cardBeatsCard(lhs, rhs);
                if (cardBeatsPerTrickOnHearts) return 1;
                else return -1;
            }
        };
    }

    /**
     * Orders pitch nodes by the card at the bottom of each pitch, translate and roll chain, with
     * the same rules as getPlayerCardNodeComparator, so pitch nodes line up with the sorted cards.
     */
    protected Comparator<SceneNode> getPitchNodeComparator()
    {
        return new Comparator<SceneNode>() {
            @Override
            public int compare(SceneNode lhsPitchNode, SceneNode rhsPitchNode) {
                // If a pitch node doesn't have the expected child chain, don't try to sort.
                if (lhsPitchNode.getChildren().isEmpty() ||
                        lhsPitchNode.getChildren().get(0).getChildren().isEmpty() ||
                        lhsPitchNode.getChildren().get(0).getChildren().get(0).getChildren().isEmpty() ||
                        rhsPitchNode.getChildren().isEmpty() ||
                        rhsPitchNode.getChildren().get(0).getChildren().isEmpty() ||
                        rhsPitchNode.getChildren().get(0).getChildren().get(0).getChildren().isEmpty()) return 1;

                SceneNode lhsSceneNode = lhsPitchNode.getChildren().get(0).getChildren().get(0).getChildren().get(0);
                SceneNode rhsSceneNode = rhsPitchNode.getChildren().get(0).getChildren().get(0).getChildren().get(0);

                GraphicsCard lhsGraphicsCard = (GraphicsCard) lhsSceneNode.getSceneObject(0);
                GraphicsCard rhsGraphicsCard = (GraphicsCard) rhsSceneNode.getSceneObject(0);

                Card lhs = lhsGraphicsCard.getCard();
                Card rhs = rhsGraphicsCard.getCard();
                if (lhs.equals(rhs)) return 0;

                Suit lhsSuit = lhs.getSuit();
                Suit rhsSuit = rhs.getSuit();
                if (lhsSuit != rhsSuit) return rhsSuit.intValue() - lhsSuit.intValue();
                boolean cardBeatsPerTrickOnHearts = HeartsUtils.cardBeatsCard(lhs, rhs);
                if (cardBeatsPerTrickOnHearts) return 1;
                else return -1;
            }
        };
    }

    /**
     * Uses the same comparator as organizeBottomPlayersCards so both layouts agree on order.
     */
    @Override
    protected void sortLocalPlayerCardNodes(List<SceneNode> cardList, CardGameHand hand) {
        // In hearts, sort by suit.
        Collections.sort(cardList, getPlayerCardNodeComparator((HeartsHand) hand));
    }

	/**
	 * The radius is 14 when the aspect ratio is below 1.77 and 18 otherwise, so 1.6 gives 14 and
	 * 2.0 gives 18. A larger radius also lowers translate nodes, whose y target is -1.85 minus
	 * this value.
	 */
	@Override
	public float getCardFanRadius()
	{
        if (AndroidUtils.aspectRatio() < 1.77f) return 14.0f;
        else return 18.0f;
	}

	/**
	 * The 1.5 degree step matches the roll spacing written into organizeBottomPlayersCards.
	 */
	@Override
	public float getCardFanAngle() { return 1.5f; }

}
