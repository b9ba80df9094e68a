package com.ixdaria.cardgame.ui;

/**
 * Priority of a message view in the gameplay container: a higher value wins over a lower one.
 */
public enum GameplayViewPriority {
    ChatMessage(1),
    GameActionMessage(2);

    private final int value;

    GameplayViewPriority(int value) { this.value = value; }

    public int getValue() { return value; }
}
