package com.ixdaria.cardgame.ui;

public class GameSpeedUtil {
    /**
     * Linear in two pieces that meet at 0.5: 0.0 gives 2.0, 0.5 gives 1.0, 1.0 gives 0.5.
     */
    public static float getSpeedModifier(float gameSpeed) {
        if (gameSpeed <= 0.5f) {
            return (1.0f - gameSpeed) * 2.0f;
        }
        else {
            return 1.5f - gameSpeed;
        }
    }

    /*
    * @param gameSpeed The game speed to use in speed calculation. Should be between 0.0 and 1.0.
    * @param slow The value to map to the game speed of 0.0.
    * @param medium The value to map to the game speed of 0.5.
    * @param fast The value to map to the game speed of 1.0.
     */
    public static float speedForRange(float gameSpeed, float slow, float medium, float fast) {
        // Inputs are not clamped. With slow 100, medium 50, fast 20, gameSpeed 0.75 gives 50 + (-30 *
        // 0.5) = 35.
        if (gameSpeed <= 0.5f) {
            return slow + ((medium - slow) * (gameSpeed * 2.0f));
        }
        else {
            return medium + ((fast - medium) * ((gameSpeed - 0.5f) * 2.0f));
        }
    }
}
