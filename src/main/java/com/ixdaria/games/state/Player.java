/*
 * Holds one user's seat state within a game: links to the client, user and game, the seat
 * position, host and readiness flags, rating and play-timing data. Every member is a plain
 * accessor except the rounded rating and the awaiting-play check, which are derived. When Table
 * seats a client, it writes the position, readiness and host flag into this object.
 */
package com.ixdaria.games.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Player implements Serializable {
    private static final long serialVersionUID = 6088240967332524762L;

    private Client client;
    private User user;
    private Game game;
    private boolean host = false;
    private PlayerPosition position;
    private boolean readyToPlay = false;
    /**
     * Has no initializer, so it defaults to false like the other flags.
     */
    private boolean readyToAutoplay;
    private double rating;
    private Date awaitingPlayDate;
    private List<Long> recentPlayTimes = new ArrayList<Long>();
    private boolean bootAvailable = false;
    private boolean playingSlowly = false;
    /**
     * Untyped, and null until it is set.
     */
    private Object handForMostRecentAction = null;

    public Client getClient() {
        return this.client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public PlayerPosition getPosition() {
        return this.position;
    }

    public void setPosition(PlayerPosition position) {
        this.position = position;
    }

    public boolean isHost() {
        return this.host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean isReadyToPlay() {
        return this.readyToPlay;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    public boolean isReadyToAutoplay() {
        return readyToAutoplay;
    }

    public void setReadyToAutoplay(boolean readyToAutoplay) {
        this.readyToAutoplay = readyToAutoplay;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 1499.5 gives 1500 and -2.5 gives -2.
     */
    public static long getUserVisibleRating(double rating) {
        return Math.round(rating);
    }

    public long getUserVisibleRating() {
        return getUserVisibleRating(rating);
    }

    public Date getAwaitingPlayDate() {
        return awaitingPlayDate;
    }

    public void setAwaitingPlayDate(Date awaitingPlayDate) {
        this.awaitingPlayDate = awaitingPlayDate;
    }

    /**
     * Derived rather than stored, so setting awaitingPlayDate to null is the only way to clear it.
     */
    public boolean isAwaitingPlay() {
        return awaitingPlayDate != null;
    }

    /**
     * Returns the live list and there is no setter, so the list is only changed through this
     * reference.
     */
    public List<Long> getRecentPlayTimes() {
        return recentPlayTimes;
    }

    public boolean isBootAvailable() {
        return bootAvailable;
    }

    public void setBootAvailable(boolean bootAvailable) {
        this.bootAvailable = bootAvailable;
    }

    public boolean isPlayingSlowly() {
        return playingSlowly;
    }

    public void setPlayingSlowly(boolean playingSlowly) {
        this.playingSlowly = playingSlowly;
    }

    public Object getHandForMostRecentAction() {
        return handForMostRecentAction;
    }

    public void setHandForMostRecentAction(Object handForMostRecentAction) {
        this.handForMostRecentAction = handForMostRecentAction;
    }
}
