/*
 * Base for card games that holds players, options, dealer, multiplayer flag and current hand, and
 * saves and restores them through a Coder. The no-argument constructor asks DependencyInjector to
 * fill notificationCenter, which startGame uses to post GameDidStartNotification. For a new hand,
 * a set delegate prepares the deck. Without one, createDeck is shuffled by CardGameUtils and
 * passed to startNewHandWithShuffledDeck. Subclasses supply the deck, scoring, end-of-game tests
 * and playAction.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationCenterAware;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardGame<HandType extends CardGameHand, OptionsType extends CardGameOptions> implements NotificationCenterAware, Codable {
    private static final Logger logger = LoggerFactory.getLogger("CardGame");

    protected OptionsType options;
    protected List<Player> players;
    protected Player dealer;
    protected boolean multiplayer;
    protected NotificationCenter notificationCenter;
    protected CardGameDelegate cardGameDelegate;
    protected HandType currentHand;

    public CardGame(List<Player> players, OptionsType options) {
        // Chains to the no-argument constructor so injection is requested before players and
        // options are stored.
        this();

        this.players = players;
        this.options = options;
    }

    public CardGame() {
        // Asks for the dependency named "NotificationCenter" to be put in the notificationCenter
        // field; setNotificationCenter can also set it.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    public void startGame() {
        logger.trace(this.getClass().getSimpleName() + ".Started");

        // Throws NullPointerException when no notification center has been injected or set.
        this.notificationCenter.postNotification("GameDidStartNotification", this, null);
    }

    public void continueGame() {
    }

    protected void startNewHand() {
        // Read into a local once, so the null check and the call use the same delegate.
        CardGameDelegate delegate = this.cardGameDelegate;
        if (delegate != null) {
            // With a delegate, this method neither creates nor shuffles a deck and does not call
            // startNewHandWithShuffledDeck.
            delegate.prepareDeckForNewHandInGame(this);
        } else {
            List<Card> deck = this.createDeck();
            CardGameUtils.shuffleDeck(deck);
            this.startNewHandWithShuffledDeck(deck);
        }
    }

    public abstract void startNewHandWithShuffledDeck(List<Card> shuffledDeck);

    /**
     * Returns the first player at that position, or null when none has it.
     */
    public Player playerWithPosition(PlayerPosition playerPosition) {
        for (Player player : this.players) {
            if (player.getPosition() == playerPosition) {
                return player;
            }
        }

        return null;
    }

    public abstract List<Card> createDeck();
    public abstract int scoreForPlayer(Player player);
    public abstract boolean isGameOver();
    public abstract boolean playerDidWin(Player player);

    public HandType getCurrentHand() {
        return this.currentHand;
    }

    public void setCurrentHand(HandType currentHand) {
        this.currentHand = currentHand;
    }

    public abstract void playAction(Action action);

    public void setCardGameDelegate(CardGameDelegate cardGameDelegate) {
        this.cardGameDelegate = cardGameDelegate;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public OptionsType getOptions() {
        return options;
    }

    public void setOptions(OptionsType newOptions) {
        this.options = newOptions;
    }

    public List<Player> getPlayers() {
        return this.players;
    }

    public void setPlayers(List<Player> players) {
        this.players = players;
    }

    public Player getDealer() {
        return this.dealer;
    }

    public void setDealer(Player dealer) {
        this.dealer = dealer;
    }

    public boolean isMultiplayer() {
        return this.multiplayer;
    }

    public void setMultiplayer(boolean multiplayer) {
        this.multiplayer = multiplayer;
    }

    public void initializeWithCoder(Coder coder) {
        // Keys match those written by encodeWithCoder. The cast to List<Player> checks only that
        // the value is a List.
        this.currentHand = (HandType) coder.decodeObject("currentHand");
        this.options = (OptionsType) coder.decodeObject("options");
        this.multiplayer = coder.decodeBoolean("multiplayer");

        this.players = (List<Player>) coder.decodeObject("players");

        this.dealer = (Player) coder.decodeObject("dealer");
    }

    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("currentHand", this.currentHand);
        coder.encodeObject("options", this.options);
        coder.encodeBoolean("multiplayer", this.multiplayer);

        coder.encodeObject("players", this.players);

        coder.encodeObject("dealer", this.dealer);
    }
}
