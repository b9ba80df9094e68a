package com.ixdaria.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.android.ActionBarUtils;
import com.ixdaria.android.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference screen that posts the same lifecycle notifications as AstarActivity, but does not
 * lock the orientation. Subclasses supply the root preference fragment.
 */
public abstract class AstarPreferenceActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
	/**
	 * Class-specific logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("AstarPreferenceActivity");

	
	/**
	 * The NotificationCenter used for Notifications.
	 */
	protected NotificationCenter notificationCenter;

	
	/**
	 * Constructor.
	 */
	public AstarPreferenceActivity()
	{
		// The layout passed here is inflated in super.onCreate() and provides the
		// fragment_container_view used in onCreate.
		super(R.layout.astar_preference_activity);
		
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
	}
	
	
	/**
	 * Called on every onCreate, including recreation, so it must return a new fragment each time.
	 */
	protected abstract PreferenceFragmentCompat createMainPreferenceFragment();

	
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

        Window window = getWindow();
        // The action bar strip is always painted here, whether or not an action bar is shown.
        if (window != null)
            window.setBackgroundDrawable(new BackgroundGradientDrawable(this, true));

	    // This runs on recreation too, so a fragment restored into the container is replaced by a
	    // new one.
	    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_view, createMainPreferenceFragment()).commit();
	}
	
	/**
	 * Called when the Activity starts.
	 *
	 * {@inheritDoc}
	 *
	 * Posts an ActivityDidStartNotification.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		logger.trace("{}.onStart", this.getClass().getSimpleName());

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
	 * Posts an ActivityDidResumeNotification.
	 */
	@Override
    protected void onResume()
	{
		super.onResume();

		logger.trace("{}.onResume", this.getClass().getSimpleName());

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
	
    protected void setupActionBar()
    {
        ActionBarUtils.setupActionBar(this.getSupportActionBar(), this);
    }


    /**
     * Returning false reports the fragment request as not handled here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
    {
        return(false);
    }
}
