package com.ixdaria.cardgame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks an action against the actions last requested from its player. Subclasses fill
 * availableActions as requests go out and add the rules of their own action types.
 */
public abstract class CardGameActionValidator<G extends CardGame<?,?>> {

    protected Map<Player, List<? extends Action>> availableActions = new HashMap<>();

    /**
     * Valid when the player has a pending request that offers an equal action.
     */
    protected boolean actionIsValid(G game, Player player, Action action) {
        return isAwaitingPlay(player) && getAvailableActions(player).contains(action);
    }

    public boolean isAwaitingPlay(Player player) {
        return !getAvailableActions(player).isEmpty();
    }

    public List<? extends Action> getAvailableActions(Player player) {
        List<? extends Action> actions = availableActions.get(player);
        return (actions != null) ? actions : new ArrayList<Action>();
    }
}
