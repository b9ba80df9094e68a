/*
 * LinearLayout that, while disabled, intercepts every touch so its child views receive none;
 * ModalDialog's setEnabled toggles this to block input to the dialog content.
 */
package com.ixdaria.android.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ModalDialogLayout extends LinearLayout 
{
	public ModalDialogLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public ModalDialogLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ModalDialogLayout(Context context) 
	{
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		return ! isEnabled();
	}
}
