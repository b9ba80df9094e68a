/*
 * Gathers string keys for stored settings, each equal to its own constant name, so a key's value
 * matches the identifier used in code.
 */
package com.ixdaria.cardgame;

public class GameKeys {

    public static final String ASGameSpeedKey = "ASGameSpeedKey";

    public static final String ASHumanNameKey = "ASHumanNameKey";
    public static final String ASAvatarNameKey = "ASAvatarNameKey";
    public static final String ASCardBackNameKey = "ASCardBackNameKey";
    public static final String ASCardFaceSetNameKey = "ASCardFaceSetNameKey";
    public static final String ASProfileNeedsToBeSyncedKey = "ASProfileNeedsToBeSyncedKey";

    /**
     * Keys for autoplay and for each of the three AI seats, each seat with a separate image key.
     */
    public static final String ASAutoplayKey = "ASAutoplayKey";
    public static final String ASAILeftKey = "ASAILeftKey";
    public static final String ASAITopKey = "ASAITopKey";
    public static final String ASAIRightKey = "ASAIRightKey";
    public static final String ASAILeftImageKey = "ASAILeftImageKey";
    public static final String ASAITopImageKey = "ASAITopImageKey";
    public static final String ASAIRightImageKey = "ASAIRightImageKey";

    public static final String ASDifficultyKey = "ASDifficultyKey";


}
