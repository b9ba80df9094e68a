/*
 * Shows an inflated layout as an overlay on an activity, fading it in and out over 500 ms. The
 * constructor inflates the content once and places it inside a ModalDialogLayout container. show
 * attaches that container to the view found by dialogContainerId, or to the activity's content
 * when the id is 0. hide fades the container out, detaches it and then calls the closed handler.
 * The visible flag changes when each call starts, so a repeated show or hide does nothing.
 */
package com.ixdaria.android.dialog;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.ixdaria.android.R;
import com.ixdaria.android.util.CompletionHandler;

public class ModalDialog 
{	
	protected Activity activity;
	protected View dialog;

	private int resourceId;
	private int dialogContainerId;
	/**
	 * Flips as soon as show or hide starts, so isVisible reports the target state even while a
	 * fade is still running.
	 */
	private boolean visible;
	private ModalDialogLayout container;
	private CompletionHandler closedHandler;

	public ModalDialog(Activity activity, int resourceId, boolean passThroughTouches)
	{
		this(activity, resourceId, 0, passThroughTouches);
	}

	/**
	 * @param dialogContainerId The id of the container layout for the dialog.  May be 0 for default (no id).
	 */
	public ModalDialog(Activity activity, int resourceId, int dialogContainerId, boolean passThroughTouches)
	{
		this.activity = activity;
		this.resourceId = resourceId;
		this.dialogContainerId = dialogContainerId;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		this.container = (ModalDialogLayout)inflater.inflate(R.layout.modal_dialog, null);
		
		// Consuming every touch on the container keeps taps from reaching views behind the
		// overlay; with passThroughTouches true no listener is set, so touches can fall through.
		if (! passThroughTouches)
		{
			this.container.setOnTouchListener(new View.OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					return true;
				}
			});
		}

		this.dialog = inflater.inflate(this.resourceId, null);
		
		LinearLayout contentLayout = (LinearLayout)container.findViewById(R.id.contentLayout);
		contentLayout.addView(dialog);
	}

	public void setEnabled(boolean value)
	{
		this.container.setEnabled(value);
	}
	
	public void show()
	{
		if (! visible)
		{
			this.visible = true;
			// Clearing the listener before cancelling means a pending hide's end callback never
			// runs, so it cannot detach the container or fire the closed handler after this show.
			this.container.animate().setListener(null).cancel();
			// A container still attached by an interrupted hide is removed first, because addView
			// rejects a child that already has a parent.
			if (this.container.getParent() != null)
			{
				((ViewGroup)this.container.getParent()).removeView(this.container);
			}
			this.container.setAlpha(0);
			
			if (dialogContainerId != 0)
			{
				ViewGroup innerContainer = (ViewGroup)activity.findViewById(this.dialogContainerId);
				innerContainer.addView(this.container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			else
			{
				activity.addContentView(this.container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			
			this.container.animate().setDuration(500).alpha(1.0f).setListener(new AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator animator) 
				{
					container.setAlpha(1.0f);
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationStart(Animator animation) {}
			});			
		}
	}
	
	public void hide()
	{
		if (visible)
		{
			this.visible = false;			
			// The container is detached, and the handler called, only when this fade ends; a show
			// started earlier cancels the fade with its listener cleared, so neither happens.
			this.container.animate().setDuration(500).alpha(0.0f).setListener(new AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator animator) 
				{
					ViewGroup parent = (ViewGroup)container.getParent();
					parent.removeView(container);
					
					if(closedHandler != null)
					{
						closedHandler.onCompleted();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationStart(Animator animation) {}
			});			
		}
	}
	
	public boolean isEnabled()
	{
		return this.container.isEnabled();
	}
	
	public boolean isVisible()
	{
		return this.visible;
	}
	
	public void setClosedHandler(CompletionHandler closedHandler)
	{
		this.closedHandler = closedHandler;
	}	
}
