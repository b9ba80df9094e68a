/*
 * Runs one hand of Hearts as a stage machine. The stages are a three-card exchange, thirteen
 * tricks, an optional shooter's choice, and then hand over. continuePlay works out the legal
 * actions for whoever must act, hands them over with makePlayInGame and posts a request
 * notification. playAction applies the chosen action, moves turn, trick and stage forward, and
 * posts the matching notifications. Scores come afterwards from the winners recorded on
 * completedTricks. Stage, hearts state, direction, exchanges and shooter's choice survive saving
 * through the Coder methods, on top of what the base class encodes.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsHand extends CardGameHand<HeartsGame, PlayerHand> {
    private static final Logger logger = LoggerFactory.getLogger(HeartsHand.class);

    /**
     * Both continuePlay and playAction branch on this value, and handOver is true only at
     * HandOverStage.
     */
    private HeartsHandGameplayStage currentStage;

    /**
     * Stays false until the first heart is played, or the queen of spades when isQueenSpadesBreaks
     * is on. Until then continuePlay keeps hearts out of the leads it offers.
     */
    private boolean heartsOpen;

    private HeartsExchangeDirection direction;
    /**
     * Holds one exchange per player as each one arrives. playAction performs the actual swap only
     * once this list is as long as players.
     */
    private List<HeartsExchangeAction> exchangeActions;

    // Whether the rest of the hand can be played out automatically
    private boolean autoplayHand;
    /**
     * Filled only when autoplay is triggered by a leader whom nobody can beat. It records whether
     * the other players had taken no points at that moment.
     */
    private boolean autoplayPlayerWillShootMoon;
    /**
     * Left null when autoplay is triggered because every point card is gone. When set, playAction
     * logs an error if any other player wins a later trick.
     */
    Player autoplayPlayer;

    /**
     * Stays null until a ShootersChoiceAction arrives, and it is written to the coder only when
     * set.
     */
    private ShootersChoiceOption shootersChoice;

    /**
     * The deck must hold at least 52 cards and players at least four, because makeHands slices
     * thirteen cards for each of four seats. Play starts at the exchange stage with seat 0 as a
     * placeholder turn.
     */
    public HeartsHand(List<Player> players, HeartsGame game, HeartsExchangeDirection direction, List<Card> deck) {
        this.game = game;
        turn = 0;
        this.players = players;
        completedTricks = new ArrayList<>();

        currentStage = HeartsHandGameplayStage.ExchangeCardsStage;

        heartsOpen = false;
        this.direction = direction;
        exchangeActions = new ArrayList<>();

        currentTrick = new Trick();
        trickFirstPlayer = 0;

        this.deck = deck;
        makeHands();
    }

    /**
     * The keyed object factory uses this for decoding, and initializeWithCoder then fills in the
     * fields.
     */
    public HeartsHand() {
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);
        // These keys must match the ones written in encodeWithCoder.
        currentStage = coder.decodeEnum("currentStage", HeartsHandGameplayStage.class);
        heartsOpen = coder.decodeBoolean("isHeartsOpen");
        direction = coder.decodeEnum("direction", HeartsExchangeDirection.class);

        exchangeActions = coder.decodeObject("exchangeActions");

        // An absent key leaves shootersChoice null, and pointsForPlayer then scores a moon shot
        // the AddToOpponents way.
        if (coder.containsKey("shooterChoice"))
            shootersChoice = coder.decodeEnum("shooterChoice", ShootersChoiceOption.class);
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);
        coder.encodeEnum("currentStage", currentStage);
        coder.encodeBoolean("isHeartsOpen", heartsOpen);
        coder.encodeEnum("direction", direction);

        coder.encodeObject("exchangeActions", exchangeActions);

        if (shootersChoice != null)
            coder.encodeEnum("shooterChoice", shootersChoice);
    }

    public void createDeck() {
        // Builds the deck in unshuffled Suit and Rank enum order.
        deck = HeartsUtils.heartsDeck();
    }

    public void makeHands() {
        playerHands = new ArrayList<>(4);

        for (int i = 0; i < 4; ++i) {
            PlayerHand hand = new PlayerHand();
            hand.setPlayer(players.get(i));
            // Seat i gets deck indices i*13 through i*13+12, so seat 2 gets indices 26 to 38. The
            // working card list is a new ArrayList copied from the initial cards, so plays and
            // exchanges change that list rather than the initial cards.
            hand.setInitialCards(deck.subList(i * 13, (i + 1) * 13));
            hand.setCards(new ArrayList<>(hand.getInitialCards()));
            playerHands.add(hand);
        }
    }

    /**
     * Deals from the unshuffled deck, so each player holds a run of consecutive cards in enum
     * order.
     */
    public void makeEasyToMoonShootHands() {
        createDeck();

        makeHands();
    }

    @Override
    public boolean handOver() {
        return currentStage == HeartsHandGameplayStage.HandOverStage;
    }

    /**
     * Maps a giver to a receiver by seat offset modulo the player count. For example, seat 3
     * passing Across gives to (3+2)%4 = 1. Any other direction, such as None, maps a player to
     * themself.
     */
    public Player exchangePlayerForPlayer(Player p) {
        int currentIndex = players.indexOf(p);
        switch (direction) {
            case Left: currentIndex = (currentIndex + 1) % players.size(); break;
            case Across: currentIndex = (currentIndex + 2) % players.size(); break;
            case Right: currentIndex = (currentIndex + 3) % players.size(); break;
            default:
                break;
        }

        return players.get(currentIndex);
    }

    @Override
    public void playAction(Action action) {
        logger.trace("HeartsGame.HeartsHand.Action:" + action.toString());
        // Captured before turn moves, so the notifications name the player who acted.
        Player oldPlayer = getCurrentPlayer();
        HeartsHandGameplayStage oldStage = currentStage;

        Player trickWinner = null;
        boolean newTrick = false;

        if (action instanceof HeartsExchangeAction) {
            HeartsExchangeAction exchangeAction = (HeartsExchangeAction)action;
            // Exchanges can arrive in any order from any seat, so the actor is taken from the
            // action and not from turn.
            oldPlayer = exchangeAction.getPlayer();

            exchangeActions.add(exchangeAction);
            // Each player's three cards came from their dealt cards, so cards received earlier in
            // this loop never collide with a later giver's removal.
            if (exchangeActions.size() >= players.size()) {
                for (HeartsExchangeAction eAction : exchangeActions) {
                    Player exchangePlayer = exchangePlayerForPlayer(eAction.getPlayer());

                    PlayerHand oldHand = getHandForPlayer(eAction.getPlayer());
                    List<Card> removed = Arrays.asList(eAction.getC1(), eAction.getC2(), eAction.getC3());
                    oldHand.getCards().removeAll(removed);

                    PlayerHand newHand = getHandForPlayer(exchangePlayer);
                    newHand.getCards().addAll(removed);

                    oldHand.setGivenCards(removed);
                    newHand.setReceivedCards(removed);
                }

                completeExchangeCardsStage();
            }
        } else if (action instanceof PlayCardAction) {
            PlayCardAction cardAction = (PlayCardAction)action;
            Card newCard = cardAction.getCard();

            // The played card is taken from the hand at seat turn. It is not checked here against
            // the actions that were offered.
            currentTrick.addCard(newCard);
            getHandForPlayer(players.get(turn)).getCards().remove(newCard);

            turn = (turn + 1) % players.size();

            // The heartsOpen test comes first, so the broken notification is posted at most once
            // per hand.
            if (!this.heartsOpen && (newCard.getSuit() == Suit.Hearts ||
                    (game.getOptions().isQueenSpadesBreaks() && newCard.getSuit() == Suit.Spades && newCard.getRank() == Rank.Queen))) {
                notificationCenter.postNotification(HeartsNotifications.HeartsWasBrokenNotification, game, null);
                heartsOpen = true;
            }

            if (currentTrick.getCards().size() == players.size()) {
                newTrick = true;

                // Trick cards are in play order, so index 0 is the lead. cardBeatsCard only
                // compares cards of one suit, so an off-suit card never replaces topCard and the
                // highest card of the led suit wins.
                int trickWinnerIndex = 0;
                Card topCard = currentTrick.getCards().get(0);

                for (int i = 1; i < players.size(); ++i) {
                    Card trickCard = currentTrick.getCards().get(i);
                    if (HeartsUtils.cardBeatsCard(trickCard, topCard)) {
                        trickWinnerIndex = i;
                        topCard = trickCard;
                    }
                }

                // Turns the play-order index into a seat. With trickFirstPlayer 2 and play index
                // 3, the winner is seat (3+2)%4 = 1.
                trickWinnerIndex = (trickWinnerIndex + trickFirstPlayer) % players.size();

                trickWinner = players.get(trickWinnerIndex);
                if (autoplayPlayer != null && autoplayPlayer != trickWinner) {
                    logger.error("There is an autoplayer player but someone else won the trick! This shouldn't happen!!!");
                }
                currentTrick.setWinner(trickWinner);
                completedTricks.add(currentTrick);
                logger.trace(trickWinner+" wins trick");

                // The winner leads the next trick, and its Trick object records that lead player.
                turn = trickWinnerIndex;
                trickFirstPlayer = turn;
                setCurrentTrick(new Trick());
                currentTrick.setLeadPlayer(players.get(trickFirstPlayer));

                // After the thirteenth trick, the hand goes to ShootersChoiceStage when the option
                // is on and someone took at least 26 points, and that player gets the turn.
                // Otherwise the hand is over.
                if (completedTricks.size() >= 13) {
                    if (game.getOptions().isShootersChoice() && moonShootPlayerInHand() != null) {
                        turn=players.indexOf(moonShootPlayerInHand());
                        currentStage = HeartsHandGameplayStage.ShootersChoiceStage;
                    } else {
                        currentStage = HeartsHandGameplayStage.HandOverStage;
                    }
                } else if (completedTricks.size() < 12 && allowsAutoplay && !game.isMultiplayer()) {
                    checkForAutoplay();
                }
            }
        }  else if (action instanceof ShootersChoiceAction) {
            // The shooter's choice ends the hand, and pointsForPlayer then scores by it.
            shootersChoice = ((ShootersChoiceAction)action).getChoice();
            currentStage = HeartsHandGameplayStage.HandOverStage;
        }

        Player newPlayer = getCurrentPlayer();

        final HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoHandKey, this);
        userInfo.put(CardGameNotifications.UserInfoPlayerKey, oldPlayer);
        userInfo.put(CardGameNotifications.UserInfoPlayerActionKey, action);

        // Carries the stage from before the action, so listeners know which stage the action
        // belonged to.
        final HashMap<String, Object> stageUserInfo = new HashMap<>();
        stageUserInfo.putAll(userInfo);
        stageUserInfo.put(CardGameNotifications.UserInfoHandStageKey, oldStage);

        notificationCenter.postNotification("PlayerDidTakeActionNotification", game, stageUserInfo);

        // Only card plays post turn and trick notifications here. A completed exchange posts its
        // own from completeExchangeCardsStage.
        if (action instanceof PlayCardAction) {
            // The newTrick check matters because the last player to play can win the trick. In
            // that case turn returns to the same player, and oldPlayer equals newPlayer.
            if (newTrick || oldPlayer != newPlayer) {
                final Player actionPlayerFinal = oldPlayer;
                notificationCenter.postNotification("PlayerTurnDidEndNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                            put(CardGameNotifications.UserInfoPlayerKey, actionPlayerFinal);
                        }});
            }

            if (newTrick) {
                logger.trace("HeartsGame.HeartsHand.TrickEnded");
                final Player trickWinnerFinal = trickWinner;
                notificationCenter.postNotification("TrickDidEndNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                            put(CardGameNotifications.UserInfoTrickWinnerKey, trickWinnerFinal);
                            put(CardGameNotifications.UserInfoTrickKey, completedTricks.get(completedTricks.size()-1));
                            // For example, after the fifth trick this reports 13 - 5 = 8 tricks
                            // left.
                            put(CardGameNotifications.UserInfoTricksLeftInHandKey, 13 - completedTricks.size());
                        }});

                if (!handOver()) {
                    notificationCenter.postNotification("TrickDidStartNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                        }});
                }
            }

            if (!handOver()) {
                if (oldPlayer != newPlayer || newTrick) {
                    notificationCenter.postNotification("PlayerTurnDidStartNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                            put(CardGameNotifications.UserInfoPlayerKey, newPlayer);
                        }});
                }
            }
        }
    }

    /**
     * Moves to the play stage and gives the lead to the seat holding the two of clubs, found by
     * card equality through contains. If no hand holds that card, turn keeps its previous value.
     * It then posts the trick start followed by the first player's turn start.
     */
    public void completeExchangeCardsStage() {
        currentStage = HeartsHandGameplayStage.PlayCardsStage;

        for (int i = 0; i < players.size(); ++i) {
            if (getHandForPlayer(players.get(i)).getCards().contains(new Card(Suit.Clubs, Rank.Two))) {
                turn = i;
                break;
            }
        }

        trickFirstPlayer = turn;
        currentTrick.setLeadPlayer(players.get(turn));

        notificationCenter.postNotification("TrickDidStartNotification", game,
                new HashMap<String, Object>() {{
                    put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                }});
        notificationCenter.postNotification("PlayerTurnDidStartNotification", game,
                new HashMap<String, Object>() {{
                    put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                    put(CardGameNotifications.UserInfoPlayerKey, HeartsHand.this.players.get(HeartsHand.this.turn));
                }});
    }

    /**
     * Intended for a hand restored while it was waiting on exchanges. It drops any exchanges that
     * were decoded and asks every player again, because the swap only runs once all players have
     * submitted.
     */
    public void setupContinuedGame() {
        if (currentStage == HeartsHandGameplayStage.ExchangeCardsWaitStage) {
            exchangeActions.clear();

            for (Player p : players) {
                List<Action> actions = new ArrayList<>();

                HeartsExchangeAction action = new HeartsExchangeAction();
                action.setPlayer(p);
                actions.add(action);
                p.makePlayInGame(game, actions);

                notificationCenter.postNotification("PlayerDidReceiveActionRequestNotification", game,
                    new HashMap<String, Object>() {{
                        put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                        put(CardGameNotifications.UserInfoPlayerKey, p);
                    }});
            }
        }
    }

    @Override
    public void continuePlay() {
        // With no exchange direction the hand skips straight to play. The recursive call then
        // finds PlayCardsStage and sends the first play request.
        if (currentStage == HeartsHandGameplayStage.ExchangeCardsStage) {
            if (direction == HeartsExchangeDirection.None) {
                completeExchangeCardsStage();

                continuePlay();
            } else {
                // The wait stage is set before the requests go out, so a later continuePlay call
                // does nothing until the exchange completes. Every player is asked at once.
                currentStage = HeartsHandGameplayStage.ExchangeCardsWaitStage;

                for (Player p : players) {
                    List<Action> actions = new ArrayList<>();

                    HeartsExchangeAction action = new HeartsExchangeAction();
                    action.setPlayer(p);
                    actions.add(action);
                    p.makePlayInGame(game, actions);

                    notificationCenter.postNotification("PlayerDidReceiveActionRequestNotification", game,
                            new HashMap<String, Object>() {{
                                put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                                put(CardGameNotifications.UserInfoPlayerKey, p);
                            }});
                }
            }
        } else if (currentStage != HeartsHandGameplayStage.ExchangeCardsWaitStage) {
            if (currentStage == HeartsHandGameplayStage.PlayCardsStage) {
                List<Action> actions = new ArrayList<>();
                PlayerHand currentHand = getHandForPlayer(players.get(turn));

                // When following, the player must follow the led suit whenever they can.
                if (currentTrick.getCards().size() > 0) {
                    Suit leadSuit = currentTrick.getCards().get(0).getSuit();

                    for (Card c : currentHand.getCards()) {
                        if (c.getSuit() == leadSuit) {
                            actions.add(new PlayCardAction(c));
                        }
                    }

                    // On the first trick, a player with no card of the led suit may only discard
                    // cards worth no points. If every card carries points, the catch-all below
                    // offers the whole hand.
                    if (actions.size() == 0 && completedTricks.size() == 0) {
                        for (Card c : currentHand.getCards()) {
                            if (HeartsUtils.pointsForCard(c) == 0) {
                                actions.add(new PlayCardAction(c));
                            }
                        }
                    }
                } else {
                    // The first lead of the hand is always the two of clubs, built as a new Card
                    // and not looked up in the hand.
                    if (completedTricks.size() == 0) {
                        actions.add(new PlayCardAction(new Card(Suit.Clubs, Rank.Two)));
                    } else {
                        for (Card c : currentHand.getCards()) {
                            // Hearts cannot be led before they are broken. A hand holding only
                            // hearts ends up with no actions here, and the catch-all then offers
                            // every card.
                            if (heartsOpen || c.getSuit() != Suit.Hearts) {
                                actions.add(new PlayCardAction(c));
                            }
                        }
                    }
                }

                // This fallback ensures the player always receives at least one action, as long as
                // their hand is not empty.
                if (actions.isEmpty()) {
                    for (Card c : currentHand.getCards()) {
                        actions.add(new PlayCardAction(c));
                    }
                }

                Player currentPlayer = getCurrentPlayer();
                currentPlayer.makePlayInGame(game, actions);

                notificationCenter.postNotification("PlayerDidReceiveActionRequestNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                            put(CardGameNotifications.UserInfoPlayerKey, currentPlayer);
                        }});
            } else if (currentStage == HeartsHandGameplayStage.ShootersChoiceStage) {
                // Recomputed from completed tricks, which gives the same player that playAction
                // gave the turn to.
                Player shooterPlayer = moonShootPlayerInHand();
                List<Action> shooterActions = new ArrayList<>();
                shooterActions.add(new ShootersChoiceAction());
                shooterPlayer.makePlayInGame(game, shooterActions);

                notificationCenter.postNotification("PlayerDidReceiveActionRequestNotification", game,
                        new HashMap<String, Object>() {{
                            put(CardGameNotifications.UserInfoHandKey, HeartsHand.this);
                            put(CardGameNotifications.UserInfoPlayerKey, shooterPlayer);
                        }});
            }
        }
    }

    @Override
    public Player getCurrentPlayer() {
        return players.get(turn);
    }

    @Override
    public void startHand() {
        logger.trace("HeartsGame.HeartsHand.Started");
        continuePlay();
    }

    public boolean didShootMoon() {
        return moonShootPlayer() != null;
    }

    /**
     * Returns null until the stage reaches HandOverStage, so during ShootersChoiceStage no moon
     * shot is reported yet.
     */
    public Player moonShootPlayer() {
        if (this.handOver()) {
            return moonShootPlayerInHand();
        }
        return null;
    }

    /**
     * Adds pointsForCard over every trick this player won, matched by reference. A won trick
     * holding two hearts and the queen of spades adds 1 + 1 + 13 = 15.
     */
    public int cardPointsForPlayer(Player p) {
        int points = 0;

        for (Trick trick : completedTricks) {
            if (trick.getWinner() == p) {
                for (Card tCard : trick.getCards()) {
                    points += HeartsUtils.pointsForCard(tCard);
                }
            }
        }

        return points;
    }

    public Player moonShootPlayerInHand() {
        for (Player p : players) {
            int points = cardPointsForPlayer(p);
            // The first player found with 26 or more card points counts as the shooter.
            if (points >= 26) {
                return p;
            }
        }

        return null;
    }

    @Override
    public int getTotalTricksCount() {
        return 13;
    }

    /**
     * True while no other player has taken any points, whatever p has taken. The player's own
     * points are not checked.
     */
    public boolean playerCanShootMoon(Player p) {
        for (Player player : players) {
            if (player == p) continue;

            if (cardPointsForPlayer(player) > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * After a moon shot, SubtractFromSelf gives the shooter -26 and everyone else 0. Any other
     * choice, including null, gives each player 26 minus their own points, which is 0 for the
     * shooter and 26 for the rest. With the jack option, the winner of the trick holding the jack
     * of diamonds then loses 10, so 5 heart points plus the jack scores -5.
     */
    public int pointsForPlayer(Player p) {
        int points = 0;

        if (didShootMoon()) {
            if (shootersChoice == ShootersChoiceOption.SubtractFromSelf) {
                points = -cardPointsForPlayer(p);
            } else {
                points = 26 - cardPointsForPlayer(p);
            }
        } else {
            points = cardPointsForPlayer(p);
        }

        if (game.getOptions().isJackOfDiamonds()) {
            for (Trick trick : completedTricks) {
                if (trick.getWinner() == p && trick.getCards().contains(new Card(Suit.Diamonds, Rank.Jack))) {
                    points -= 10;
                }
            }
        }

        return points;
    }

    @Override
    public boolean isAutoplayable() {
        return autoplayHand;
    }

    /**
     * Turns on autoplay in one of two ways. The first is when every point card is gone: thirteen
     * hearts, the queen of spades, and the jack of diamonds if that option is on. The second is
     * when no other hand holds a higher card in the suit of any card the current leader holds.
     */
    public void checkForAutoplay() {
        // Once autoplay is on it stays on for the rest of the hand.
        if (autoplayHand) return;

        boolean allHeartsPlayed = false;
        int heartsCount = 0;
        boolean queenSpadesPlayed = false;
        boolean jackDiamondsPlayed = false;

        for (Trick trick : completedTricks) {
            for (Card tCard : trick.getCards()) {
                if (tCard.getSuit() == Suit.Hearts) {
                    heartsCount += 1;
                } else if (tCard.getSuit() == Suit.Spades && tCard.getRank() == Rank.Queen) {
                    queenSpadesPlayed = true;
                } else if (tCard.getSuit() == Suit.Diamonds && tCard.getRank() == Rank.Jack) {
                    jackDiamondsPlayed = true;
                }
            }
        }

        if (heartsCount == 13) {
            allHeartsPlayed = true;
        }

        if (allHeartsPlayed && queenSpadesPlayed && (!game.getOptions().isJackOfDiamonds() || jackDiamondsPlayed) && !this.handOver()) {
            this.autoplayHand = true;
            return;
        }

        boolean foundCardThatBeatsLeadCard = false;
        // playerHands is indexed like players because makeHands adds the hands in seat order.
        for (Card leadCard : playerHands.get(trickFirstPlayer).getCards()) {
            for (int i = 0; i < playerHands.size(); ++i) {
                if (i == trickFirstPlayer) continue;

                for (Card c : playerHands.get(i).getCards()) {
                    if (HeartsUtils.cardBeatsCard(c, leadCard)) {
                        foundCardThatBeatsLeadCard = true;
                        break;
                    }
                }

                if (foundCardThatBeatsLeadCard)
                    break;
            }
        }

        if (!foundCardThatBeatsLeadCard) {
            this.autoplayHand = true;
            this.autoplayPlayer = players.get(trickFirstPlayer);
            // This is decided from the tricks taken at this moment, so it relies on the leader
            // winning every remaining trick.
            autoplayPlayerWillShootMoon = playerCanShootMoon(this.autoplayPlayer);
        }
    }

    public void setDirection(HeartsExchangeDirection direction) { this.direction = direction; }

    public HeartsHandGameplayStage getCurrentStage() {
        return currentStage;
    }

    public void setCurrentStage(HeartsHandGameplayStage currentStage) {
        this.currentStage = currentStage;
    }

    public HeartsExchangeDirection getDirection() {
        return direction;
    }

    public Player getAutoplayPlayer() {
        return autoplayPlayer;
    }

    public boolean getAutoplayPlayerWillShootMoon() {
        return autoplayPlayerWillShootMoon;
    }

    public boolean isHeartsOpen() {
        return heartsOpen;
    }
}
