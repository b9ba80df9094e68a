/*
 * Turns the first three floats, each scaled by 255 and rounded, into an opaque Android color int.
 */
package com.ixdaria.android;

import android.graphics.Color;

public class ColorUtils {

	public static int getAndroidColor(float[] c) {
		return Color.argb(255, Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255));
	}	
}
