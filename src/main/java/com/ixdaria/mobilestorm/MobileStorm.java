/*
 * Holds one process-wide flag, read and written statically, recording whether OpenGL is ready.
 */
package com.ixdaria.mobilestorm;

public class MobileStorm
{
    private static boolean openGlReady;

    public static boolean isOpenGlReady()
    {
        return openGlReady;
    }

    public static void setOpenGlReady(boolean openGlReady)
    {
        MobileStorm.openGlReady = openGlReady;
    }
}
