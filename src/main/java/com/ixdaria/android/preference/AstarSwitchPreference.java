/*
 * A SwitchPreference subclass with no added behavior: each constructor passes its arguments
 * unchanged to the matching SwitchPreference constructor.
 */
package com.ixdaria.android.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class AstarSwitchPreference extends SwitchPreference {
	public AstarSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AstarSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AstarSwitchPreference(Context context) {
		super(context);
	}
}
