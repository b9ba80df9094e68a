package com.ixdaria.cardgame.ui;

public class GameSpeedUtil {
    /**
     * Linear in two pieces that meet at 0.5: 0.0 gives 2.0, 0.5 gives 1.0, 1.0 gives 0.5.
     */
    public static float getSpeedModifier(float difficulty) {
        if (difficulty <= 0.5f) {
            return (1.0f - difficulty) * 2.0f;
        }
        else {
            return 1.5f - difficulty;
        }
    }

    /*
    * @param difficulty The difficulty to use in speed calculation. Should be between 0.0 and 1.0.
    * @param min The minimum value to map to the difficulty of 0.0.
    * @param mid The mid value to map to the difficulty of 0.5.
    * @param max The maximum value to map to the difficulty of 1.0.
     */
    public static float speedForRange(float difficulty, float min, float mid, float max) {
        // Inputs are not clamped. With min 100, mid 50, max 20, difficulty 0.75 gives 50 + (-30 *
        // 0.5) = 35.
        if (difficulty <= 0.5f) {
            return min + ((mid - min) * (difficulty * 2.0f));
        }
        else {
            return mid + ((max - mid) * ((difficulty - 0.5f) * 2.0f));
        }
    }
}
