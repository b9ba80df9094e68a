/*
 * Debug tuning values: AnimationTimeScale is a mutable multiplier read by AnimationTimeSource,
 * CameraPosition is the origin, and the private fields are alternative presets.
 */
package com.ixdaria.mobilestorm;

import com.ixdaria.mobilestorm.util.Float3;

public class MobileStormDebugConstants
{
    private static final float AnimationTimeScale_Faster = 1.5f;
    private static final float AnimationTimeScale_Slower = 0.25f;

    private static final Float3 CameraPosition_Default = new Float3(0, 0, 0);
    private static final Float3 CameraPosition_FarAway = new Float3(0, 0, 5);


    public static final Float3 CameraPosition = CameraPosition_Default;
    public static float AnimationTimeScale = 1.0f;
}
