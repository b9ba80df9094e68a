/*
 * Turns on the home button, the up caret and the title of a support action bar; the context
 * argument is not read.
 */
package com.ixdaria.android;

import android.content.Context;

import androidx.appcompat.app.ActionBar;

public class ActionBarUtils {
    public static void setupActionBar(ActionBar actionBar, Context context) {
        actionBar.setHomeButtonEnabled(true);

        // Display back caret.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Show title.
        actionBar.setDisplayShowTitleEnabled(true);
    }
}
