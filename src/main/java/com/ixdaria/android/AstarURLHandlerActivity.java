/*
 * Trampoline activity that forwards an incoming link to AstarURLHandlerInTaskActivity. It finishes
 * itself and starts that activity in a new task with the same data URI. Only the URI is copied;
 * the incoming intent's action, extras and flags are not carried over.
 */
package com.ixdaria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstarURLHandlerActivity extends Activity {
    private static final Logger logger = LoggerFactory.getLogger("AstarURLHandlerActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("AstarURLHandlerActivity launched, redirecting to AstarURLHandlerInTaskActivity in app task");

        Intent intent = getIntent();

        // finish only schedules the close, so this activity can still start the forwarding intent
        // below.
        finish();

        Intent newTaskIntent = new Intent();
        newTaskIntent.setClass(this, AstarURLHandlerInTaskActivity.class);
        newTaskIntent.setData(intent.getData());
        newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(newTaskIntent);
    }
}
