/*
 * Dialog whose constructors both call setup, giving every instance the game panel background and
 * no title bar.
 */
package com.ixdaria.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.ixdaria.android.R;

public class GameDialog extends Dialog 
{
	public GameDialog(Context context, int theme) 
	{
		super(context, theme);
		setup();
	}

	public GameDialog(Context context) 
	{
		super(context);
		setup();
	}	
	
	protected void setup()
	{
		getWindow().setBackgroundDrawableResource(R.drawable.game_panel_background);
		// Must precede any setContentView call, because Android only accepts window features
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
