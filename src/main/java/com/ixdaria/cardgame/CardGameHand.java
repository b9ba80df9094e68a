/*
 * Holds the shared state of one hand of a trick-taking card game and leaves the rules to
 * subclasses through the abstract methods. Players, their hands and the deck are kept as lists,
 * with players and playerHands matched by index. Completed tricks accumulate in completedTricks
 * while currentTrick holds the one in progress. All of that state, apart from the autoplay flag
 * and the notification center, is written and read back by name through the Coder methods.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationCenterAware;

import java.util.ArrayList;
import java.util.List;

public abstract class CardGameHand<GameType extends CardGame<?, ?>, PlayerHandType extends PlayerHand> implements NotificationCenterAware, Codable {

    protected GameType game;
    protected List<Player> players;
    /**
     * Kept in the same order as players, because getHandForPlayer looks a hand up by the player's
     * index in that list.
     */
    protected List<PlayerHandType> playerHands;
    protected List<Card> deck;
    protected int turn;
    protected int trickFirstPlayer;
    protected List<Trick> completedTricks;
    protected Trick currentTrick;

    protected boolean allowsAutoplay;

    protected NotificationCenter notificationCenter;

    public abstract void startHand();
    public abstract Player getCurrentPlayer();
    public abstract boolean handOver();
    public abstract void continuePlay();
    public abstract void playAction(Action a);
    public abstract int getTotalTricksCount();
    public abstract boolean isAutoplayable();

    /**
     * Starts with an empty current trick and no completed tricks, so tricks can be counted before
     * any are played. The notification center is requested from the DependencyInjector under the
     * key "NotificationCenter" for the notificationCenter field.
     */
    public CardGameHand() {
        this.currentTrick = new Trick();
        this.completedTricks = new ArrayList<Trick>();
        this.trickFirstPlayer = 0;

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }

    /**
     * Reads back exactly the keys that encodeWithCoder writes, so renaming a key on one side means
     * renaming it on the other. The casts are unchecked: a decoded list of the wrong element type
     * only fails later, when an element is used.
     */
    public void initializeWithCoder(Coder decoder) {
        this.game = (GameType)decoder.decodeObject("game");
        this.deck = (List<Card>)decoder.decodeObject("deck");
        this.players = (List<Player>)decoder.decodeObject("players");
        this.playerHands = (List<PlayerHandType>)decoder.decodeObject("playerHands");
        this.turn = decoder.decodeInt("turn");
        this.trickFirstPlayer = decoder.decodeInt("trickFirstPlayer");
        this.currentTrick = (Trick)decoder.decodeObject("currentTrick");
        this.completedTricks = (List<Trick>)decoder.decodeObject("completedTricks");
    }

    public void encodeWithCoder(Coder encoder) {
        encoder.encodeObject("game", this.game);
        encoder.encodeObject("deck", this.deck);
        encoder.encodeObject("players", this.players);
        encoder.encodeObject("playerHands", this.playerHands);

        encoder.encodeInt("turn", this.turn);
        encoder.encodeInt("trickFirstPlayer", this.trickFirstPlayer);

        encoder.encodeObject("currentTrick", this.currentTrick);
        encoder.encodeObject("completedTricks", this.completedTricks);
    }

    /**
     * Always the player at index 3, the fourth in the list, whatever the list's length; with fewer
     * than four players this throws IndexOutOfBoundsException.
     */
    public Player getDealer() {
        return this.players.get(3);
    }

    /**
     * p must be in players: indexOf returns -1 for an unknown player, and get(-1) throws
     * IndexOutOfBoundsException.
     */
    public PlayerHandType getHandForPlayer(Player p) {
        int idx = this.players.indexOf(p);

        return this.playerHands.get(idx);
    }

    public int getTricksWonCountForPlayer(Player p) {
        int count = 0;

        for (Trick trick : this.completedTricks) {
            // Compares by identity, so only the same Player object counts, not an equal copy.
            if (trick.getWinner() == p) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public List<Player> getPlayers() {
        return this.players;
    }
    /**
     * Returns the same list as getPlayers; Trick.getCardForPlayer uses this list to work out the
     * seating order.
     */
    public List<Player> getActivePlayers() {
        return this.players;
    }

    public void setPlayers(List<Player> p) {
        this.players = p;
    }

    public List<PlayerHandType> getPlayerHands() {
        return this.playerHands;
    }

    public void setPlayerHands(List<PlayerHandType> playerHands) {
        this.playerHands = playerHands;
    }

    public List<Card> getDeck() {
        return this.deck;
    }

    public void setDeck(List<Card> d) {
        this.deck = d;
    }

    public List<Trick> getCompletedTricks() {
        return this.completedTricks;
    }

    public void setCompletedTricks(List<Trick> tricks) {
        this.completedTricks = tricks;
    }

    public GameType getGame() {
        return this.game;
    }

    public void setGame(GameType gameType) {
        this.game = gameType;
    }

    public Trick getCurrentTrick() {
        return this.currentTrick;
    }

    public void setCurrentTrick(Trick currentTrick) {
        this.currentTrick = currentTrick;
    }

    public int getTurn() {
        return this.turn;
    }

    public void setTurn(int t) {
        this.turn = t;
    }

    public int getTrickFirstPlayer() {
        return this.trickFirstPlayer;
    }

    public void setTrickFirstPlayer(int idx) {
        this.trickFirstPlayer = idx;
    }

    public void setAllowsAutoplay(boolean allowsAutoplay) {
        this.allowsAutoplay = allowsAutoplay;
    }
}
