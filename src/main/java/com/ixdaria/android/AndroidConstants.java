/*
 * Holds one string constant used as a settings key.
 */
package com.ixdaria.android;

public class AndroidConstants {

    public static final String GameKeys_ASSoundEffectsOnKey = "ASSoundEffectsOnKey";
}
