/*
 * Holds the text a banner shows; it is set once in the constructor and only read afterwards.
 */
package com.ixdaria.android.ui.notificationbanner;

public class NotificationBanner {
	private String text;
	
	public NotificationBanner(String inText) {
		super();
		
		text = inText;
	}
	
	public String getText() {
		return text;
	}
}
