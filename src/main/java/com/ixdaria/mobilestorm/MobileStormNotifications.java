/*
 * String keys naming three rendering milestones: first frame rendered, OpenGL initialized and
 * surface created.
 */
package com.ixdaria.mobilestorm;

public class MobileStormNotifications
{
    public static final String FirstFrameRendered = "FirstFrameRendered";
    public static final String OpenGLInitialized = "OpenGLInitialized";
    public static final String OpenGLSurfaceCreated = "OpenGLSurfaceCreated";
}
