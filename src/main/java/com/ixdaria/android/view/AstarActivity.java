package com.ixdaria.android.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdaria.android.ActionBarUtils;
import com.ixdaria.android.SafeArea;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application activity.
 *
 * Most features are built around the existence of an Activity. The Astar frameworks
 * class adds the following features to default Activity behavior:
 *
 * 	* Request dependencies from the DependencyInjector
 * 	* Send out notifications around the Activity lifecycle
 * 	* Fix device orientation around landscape mode
 */
public class AstarActivity extends AppCompatActivity
{
	/**
	 * Class-specific logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("AstarActivity");


	/**
	 * The BackgroundGradientDrawable used to draw background gradient for this Activity.
	 */
    private BackgroundGradientDrawable windowBackgroundGradientDrawable;

    /**
     * The NotificationCenter used for Notifications.
     */
    protected NotificationCenter notificationCenter;


    /**
     * Constructor.
     */
    public AstarActivity()
    {
        super();

        // Injected in the constructor so notificationCenter is already set before any lifecycle
        // method posts through it.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    }


    /**
     * Called at the start of the Android activity lifecycle.
     *
     * {@inheritDoc}
     *
     * @param b Saved instance state.
     */
	@Override
	protected void onCreate(Bundle b)
	{
        super.onCreate(b);

        // Subclasses return false to keep the theme's window background. In that case
        // getWindowBackgroundGradientDrawable() returns null.
        if (usesBackgroundGradient())
        {
            Window window = getWindow();
            if (window != null)
            {
                // The action bar state is read once, here. Showing or hiding the bar later does
                // not change whether the drawable paints the bar strip.
                windowBackgroundGradientDrawable = new BackgroundGradientDrawable(this, (getSupportActionBar() != null && getSupportActionBar().isShowing()));
                window.setBackgroundDrawable(windowBackgroundGradientDrawable);
            }
        }

        if (isFullscreenActivity())
        {
            // setDecorFitsSystemWindows exists from API 30. API 28 and 29 use the older flags
            // instead, and below API 28 the layout is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                getWindow().setDecorFitsSystemWindows(false);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }

        // The content view gets the insets that the window decor leaves over (all of them in a
        // fullscreen activity), each time they change. It stays in place across setContentView.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
            {
                applyInsets(new SafeArea(insets));
                return view.onApplyWindowInsets(insets);
            }
        });
	}

	/**
	 * Called when the Activity starts.
	 *
	 * {@inheritDoc}
	 *
	 * Fixes the device orientation and posts an ActivityDidStartNotification.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Orientation is forced here and again in onResume.
		logger.trace("{}.onStart", this.getClass().getSimpleName());

		// Make sure we are in landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Posted after super.onStart(), so observers see an activity that has already started.
		notificationCenter.postNotification("ActivityDidStartNotification", this, null);
	}

	/**
	 * Called when the Activity stops.
	 *
	 * {@inheritDoc}
	 *
	 * Posts an ActivityDidStopNotification.
	 */
	@Override
    protected void onStop()
	{
		super.onStop();

		logger.trace("{}.onStop", this.getClass().getSimpleName());

		notificationCenter.postNotification("ActivityDidStopNotification", this, null);
	}

	/**
	 * Called when the Activity pauses.
	 *
	 * {@inheritDoc}
	 *
	 * Posts an ActivityDidPauseNotification.
	 */
	@Override
    protected void onPause()
	{
		super.onPause();

		logger.trace("{}.onPause", this.getClass().getSimpleName());

		// AstarActivityMonitor relies on this notification and the resume one to track the current
		// activity.
		notificationCenter.postNotification("ActivityDidPauseNotification", this, null);
	}

	/**
	 * Called when the Activity resumes.
	 *
	 * {@inheritDoc}
	 *
	 * Fixes the device orientation and posts an ActivityDidResumeNotification.
	 */
	@Override
    protected void onResume()
	{
		super.onResume();

		logger.trace("{}.onResume", this.getClass().getSimpleName());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		notificationCenter.postNotification("ActivityDidResumeNotification", this, null);
	}

	/**
	 * Called when the Activity is being destroyed.
	 *
	 * {@inheritDoc}
	 *
	 * Posts an ActivityIsBeingDestroyedNotification and removes this Activity from the NotificationCenter observers.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		logger.trace("{}.onDestroy", this.getClass().getSimpleName());

		// Posted before the observer is removed, so observers still receive it.
		notificationCenter.postNotification("ActivityIsBeingDestroyedNotification", this, null);

	    // Remove this activity from the list of observers so it doesn't get called any longer.
	    notificationCenter.removeObserver(this);
	}

    /**
     * Called by the Android framework when this Activity is started with {@link #startActivityForResult(Intent, int)}
     * and the launched Activity eventually calls {@link #finish()} or any of the other {@code finish*} methods.
     *
     * {@inheritDoc}
     *
     * Simply posts an Notification with the results.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Send an Notification with the data from the result
        notificationCenter.postNotification("ActivityGotResult", this, new HashMap<String, Object>()
        {{
            // data can be null when the child activity returned no Intent.
            put("requestCode", requestCode);
            put("resultCode", resultCode);
            put("intent", data);
        }});
    }


	/**
	 * Set the NotificationCenter used for Notifications.
	 */
	public void setNotificationCenter(NotificationCenter center)
	{
		this.notificationCenter = center;
	}

    /**
     * Not called from the lifecycle methods here; a subclass must call it itself.
     */
    protected void setupActionBar()
    {
        ActionBarUtils.setupActionBar(this.getSupportActionBar(), this);
    }


    /**
     * Null when usesBackgroundGradient() returns false or when onCreate found no window.
     */
    public BackgroundGradientDrawable getWindowBackgroundGradientDrawable()
    {
        return(windowBackgroundGradientDrawable);
    }


    /**
     * Called with the content view's safe area whenever the window insets change. Subclasses that
     * pad their layout by it override this and call super.
     */
    protected void applyInsets(SafeArea safeArea)
    {
    }


    /**
     * Override to return true to lay content out behind the system bars.
     */
    protected boolean isFullscreenActivity()
    {
        return(false);
    }

    protected boolean usesBackgroundGradient()
    {
        return(true);
    }
}
