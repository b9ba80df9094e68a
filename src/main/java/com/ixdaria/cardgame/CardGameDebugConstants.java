/*
 * Static debug and test switches and seeds, all public non-final fields except the private seed
 * constants, so any code can change them at run time. Shuffling and dealer selection default to
 * seeded with seed 0.
 */
package com.ixdaria.cardgame;

import com.ixdaria.games.state.PlayerPosition;

public class CardGameDebugConstants {
    public static boolean SkipAIThinking = false;
    public static boolean ForceNonRandomAI = false;
    public static boolean StartGameWithFullscreenAd = false;
    public static boolean AdvertisingDisabled = false;
    public static boolean AdvertisingEnabled = false;
    public static boolean EndGameAfterOneHand = false;
    public static boolean EndGameAfterALongTime = false;
    public static boolean EndGameNever = false;
    public static boolean Euchre_FastAI = false;
    public static boolean ForceAutoplay = false;
    public static boolean Euchre_DontCallTrump = false;
    public static boolean Euchre_DontOrderUpTrump = false;

    public static boolean UseTestRandomData = false;

    public static boolean SeededShuffling = true;
    public static int SeededShufflingSeed = 0;

    public static String[] PreShuffledDeck = null;

    public static boolean SeededDealerSelection = true;
    public static int SeededDealerSelectionSeed = 0;

    public static PlayerPosition InitialDealerPosition = null;

    private static final int Hearts_SeededDealerSelectionSeed_LeftPlayerDeals = 1;
    private static final int Hearts_SeededDealerSelectionSeed_BottomPlayerDeals = 2;
    private static final int Hearts_SeededDealerSelectionSeed_RightPlayerDeals = 3;
    private static final int Hearts_SeededDealerSelectionSeed_TopPlayerDeals = 7;

    private static final int Euchre_SeededDealerSelectionSeed_TopPlayerDeals = 1144631836;
    private static final int Euchre_SeededDealerSelectionSeed_LeftPlayerDeals = 1723966656;
    private static final int Euchre_SeededDealerSelectionSeed_BottomPlayerDeals = -715100014;
    private static final int Euchre_SeededDealerSelectionSeed_RightPlayerDeals = -90368072;

    private static final int Euchre_SeededShufflingSeed_HeartsTopOfKitty = 20177065;
    private static final int Euchre_SeededShufflingSeed_DiamondsTopOfKitty = -801060648;
    private static final int Euchre_SeededShufflingSeed_SpadesTopOfKitty = 1581340154;
    private static final int Euchre_SeededShufflingSeed_ClubsTopOfKitty = 186090992;
    private static final int Euchre_SeededShufflingSeed_NoOneOrdersUp = -825843282;

}
