/*
 * Holds the preference keys under which the Hearts rule options are stored and later read back,
 * for example when a new game's options are built.
 */
package com.ixdaria.hearts.cardgame.ui;

public class HeartsGameKeys {
    // standard option keys
    public static final String ASHeartBreakKey = "ASHeartBreakKey";
    public static final String ASPassCardsKey = "ASPassCardsKey";
    public static final String ASJackOfDiamondsKey = "ASJackOfDiamondsKey";
    public static final String ASQueenOfSpadesBreaksKey = "ASQueenOfSpadesBreaksKey";
    public static final String ASTapToPlayOptionKey = "ASTapToPlayOptionKey";
    public static final String ASLosingScoreKey = "ASLosingScoreKey";
    public static final String ASShootersChoiceKey = "ASShootersChoiceKey";
}
