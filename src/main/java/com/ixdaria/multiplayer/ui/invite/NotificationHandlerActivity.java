package com.ixdaria.multiplayer.ui.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that handles intents opened from push notifications.
 */
public class NotificationHandlerActivity extends Activity
{
    private final static Logger logger = LoggerFactory.getLogger("NotificationHandlerActivity");

    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private Context context;

    public NotificationHandlerActivity()
    {
        // Injection happens at construction, so the delegate and context are set before onCreate
        // reads them.
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
    }

    /**
     * Android lifecycle event when the activity is created and will be used within the application instance.
     *
     * @param savedInstanceState Serialized previous instance data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logger.debug("NotificationHandlerActivity created");

        Intent intent = getIntent();
        if (intent != null)
        {
            // getExtras() may return null when the intent carries no extras.
            if (intent.getExtras() != null &&
                intent.getExtras().containsKey("NotificationUserInfo"))
            {
                // The serializable extra is cast to a map without checking its key and value
                // types.
                logger.debug("NotificationHandlerActivity Intent has NotificationUserInfo");
                //noinspection unchecked
                Map<String, Object> userInfo = (Map<String, Object>)intent.getExtras().getSerializable("NotificationUserInfo");
                multiplayerUIDelegate.handleExternalPushNotificationUserInfo(userInfo);
            }
            else
            {
                logger.error("NotificationHandlerActivity Intent missing NotificationUserInfo");
            }
        }

        // If this is the root task then there isn't a parent. When that happens we need
        // to call finish on this activity and then relaunch the app normally.
        boolean isRoot = isTaskRoot();

        // isTaskRoot() is read before finishing. The activity finishes whether or not the user
        // info was present.
        finish();

        if (isRoot)
        {
            // This activity is the topmost activity of the task, so finishing it leaves
            // the task empty; launch the default application activity instead.
            Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent is started through the injected context, because this activity is
            // already finishing.
            context.startActivity(newIntent);
        }
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) { this.multiplayerUIDelegate = multiplayerUIDelegate; }
    public void setContext(Context context) { this.context = context; }
}
