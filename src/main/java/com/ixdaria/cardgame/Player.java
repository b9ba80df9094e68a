package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.games.state.PlayerPosition;

import java.util.List;

/**
 * A seat in a card game. Name, position and whether the seat is played by the AI are encoded.
 */
public class Player implements Codable {
    protected String name;
    protected PlayerPosition position;
    protected boolean ai;

    public Player() {
    }

    public void initializeWithCoder(Coder coder) {
        this.name = coder.decodeObject("name");
        this.position = coder.decodeEnum("position", PlayerPosition.class);
        this.ai = coder.decodeBoolean("ai");
    }

    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("name", this.name);
        coder.encodeEnum("position", this.position);
        coder.encodeBoolean("ai", this.ai);
    }

    /**
     * Called when the game wants this player to choose one of the given actions. A plain player
     * does nothing; subclasses play or wait for input.
     */
    public void makePlayInGame(CardGame<?,?> game, List<Action> actions) {
    }

    public RelativePlayerPosition getPositionRelativeToPlayer(Player player) {
        return RelativePlayerPosition.positionRelativeToPosition(player.getPosition(), this.position);
    }

    /**
     * The relative position's name ("Bottom", "Right", "Top" or "Left").
     */
    public String getPositionStringRelativeToPlayer(Player player) {
        return this.getPositionRelativeToPlayer(player).name();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PlayerPosition getPosition() {
        return this.position;
    }

    public void setPosition(PlayerPosition position) {
        this.position = position;
    }

    public boolean isAi() {
        return this.ai;
    }

    public void setAi(boolean ai) {
        this.ai = ai;
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", this.name, this.position);
    }
}
