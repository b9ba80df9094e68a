/*
 * Shows a NotificationBanner as a long-duration toast pinned to the top-left corner of the screen,
 * using a custom layout whose text view receives the banner's text. The Android context is
 * requested from the dependency injector under AndroidAppContext and arrives through setContext.
 * It must be set before showNotificationBanner runs, because both LayoutInflater.from and the
 * Toast constructor use it.
 */
package com.ixdaria.android.ui.notificationbanner;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaria.android.R;
import com.ixdaria.dependencies.DependencyInjector;

public class NotificationBannerManager {
	private Context context;
	
	public NotificationBannerManager() {
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
		DependencyInjector.registerObject(this);
	}
	
	public void showNotificationBanner(NotificationBanner inBanner) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Inflated with no parent, so layout parameters on the layout's root are not applied; the
		// toast takes the view through setView below.
		View layout = inflater.inflate(R.layout.notification_banner, null);
		
		TextView bannerTextView = (TextView)layout.findViewById(R.id.notification_banner_text);
		bannerTextView.setText(inBanner.getText());

		Toast toast = new Toast(context);
		// Zero x and y offsets put the banner flush against the top-left corner.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();
	}
	
	public void setContext(Context inContext) {
		context = inContext;
	}
}
