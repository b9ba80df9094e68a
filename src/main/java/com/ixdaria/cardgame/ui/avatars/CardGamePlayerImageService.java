/*
 * Supplies drawables for the human player and the single-player AI seats. The human image comes
 * first from a locally chosen avatar in the key-value store, then from a per-account default image
 * downloaded through UserImageService and cached in memory and in a private file, then from the
 * bundled default_profile drawable. The constructor takes its collaborators from
 * DependencyInjector, registers itself and observes resume, config-update and user-update
 * notifications, all of which lead to an hourly throttled refresh. A user id of zero or less
 * clears the cached image, its file and the throttle mark.
 */
package com.ixdaria.cardgame.ui.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.options.AvatarSelectionFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.galroren.util.RandomUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGamePlayerImageService {
    private static final Logger logger = LoggerFactory.getLogger(CardGamePlayerImageService.class.getSimpleName());

    //
    // Properties
    //

    private AccountService accountService;

    private AppKeyValueStore appKeyValueStore;

    private Context context;

    private NotificationCenter notificationCenter;

    private UserImageService userImageService;

    private AppConfig appConfig;

    private ExceptionHandler exceptionHandler;

    private Drawable humanDefaultImage;
    /**
     * Elapsed-realtime mark of the last refresh request; Long.MIN_VALUE means none yet, so the
     * first throttle check passes at any elapsed time.
     */
    private long humanDefaultImageRefreshTime = Long.MIN_VALUE;

    /**
     * Null until the first getRandomAvatarImage call, which fills it with the items of every
     * category in avatar-images.json.
     */
    private List<String> avatarNames;

    public CardGamePlayerImageService() {
        // The observer registrations and the file load below dereference notificationCenter and
        // context, so these requests must have filled them by then.
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        DependencyInjector.registerObject(this, "CardGamePlayerImageService");

        // Both update notifications go straight to the public
        // refreshHumanDefaultImageIfNeeded(Notification); resume goes through activityDidResume,
        // which filters on the posting object.
        notificationCenter.addObserver(this, "activityDidResume", "ActivityDidResumeNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "AppConfigDidUpdateNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "CurrentUserDidUpdateNotification", null);

        // Restores the image saved by the last successful download, so it is available before any
        // network refresh.
        loadHumanDefaultImageFromFile();
    }

    //
    // Notifications
    //

    public void activityDidResume(Notification notification) {
        // Only a resumed MainActivity triggers the throttled refresh; other activities are
        // ignored.
        if (notification.getObject() instanceof MainActivity) {
            refreshHumanDefaultImageIfNeeded();
        }
    }

    //
    // Getters
    //

    private void loadHumanDefaultImageFromFile() {
        // A null result leaves humanDefaultImage as it was.
        byte[] localImageBytes = FileUtils.readFileToBytes(getFilenameForHumanDefaultImage(), context);
        if (localImageBytes != null) {
            humanDefaultImage = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(localImageBytes, 0, localImageBytes.length));
        }
    }

    private Drawable getImageForKey(String key) {
        // A stored avatar name selects a bundled asset; a missing or empty value yields null so
        // callers fall back to their own default.
        String avatarName = appKeyValueStore.getString(key);

        if ((avatarName != null) && (avatarName.length() > 0)) {
            return getAvatarImage(avatarName);
        } else {
            return null;
        }
    }

    public Drawable getAvatarImage(String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(AvatarSelectionFragment.avatarImageFileName(name));
            Bitmap ivBitmap = BitmapFactory.decodeStream(in);
            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without rescaling for
            // screen density.
            ivBitmap.setDensity(0);
            return new BitmapDrawable(context.getResources(), ivBitmap);
        } catch (Exception e) {
            // Any failure, such as a missing asset or a null bitmap from an undecodable stream, is
            // reported and returns null; closeQuietly in finally also copes with in still being
            // null.
            exceptionHandler.handleException(e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public Drawable getImageForSinglePlayerAIWithPosition(RelativePlayerPosition position) {
        String keyName = null;

        // Only Right, Top and Left map to stored keys; any other position leaves keyName null and
        // gets the bundled ai image.
        switch (position) {
            case Right:
                keyName = "ASAIRightImageKey";
                break;

            case Top:
                keyName = "ASAITopImageKey";
                break;

            case Left:
                keyName = "ASAILeftImageKey";
                break;
        }

        Drawable d = null;

        if (keyName != null) {
            d = getImageForKey(keyName);
        }

        return ((d == null) ? context.getResources().getDrawable(R.drawable.ai) : d);
    }

    public Drawable getImageForHumanPlayer() {
        // Order is local avatar, then the downloaded account image only while signed in, then
        // default_profile; with no avatar and user id 0 the result is default_profile even if
        // humanDefaultImage is still set.
        Drawable imageForHuman = getImageForKey("ASAvatarNameKey");

        if (imageForHuman == null) {
            // user doesn't have locally-set custom image, check if we have an account
            if (accountService.getCurrentUserId() > 0) {
                imageForHuman = humanDefaultImage;
            }
        }

        return ((imageForHuman == null) ? context.getResources().getDrawable(R.drawable.default_profile) : imageForHuman);
    }

    public Drawable getHumanDefaultImage() {
        // Clears the image first when signed out, so the caller gets null rather than a previous
        // account's picture.
        if (accountService.getCurrentUserId() <= 0) {
            resetHumanDefaultImage();
        }

        return humanDefaultImage;
    }

    public void refreshHumanDefaultImageIfNeeded(Notification notification) {
        refreshHumanDefaultImageIfNeeded();
    }

    private void refreshHumanDefaultImageIfNeeded() {
        // Signed out: clears the image and throttle; if config is ready the fetch below still runs
        // and refreshHumanDefaultImage resets again.
        if (accountService.getCurrentUserId() <= 0) {
            resetHumanDefaultImage();
        }

        // Nothing is fetched until the app config is initialized; an
        // AppConfigDidUpdateNotification calls back in here.
        if (appConfig.isInitialized()) {
            long currentTime = SystemClock.elapsedRealtime();

            // One request per hour of elapsed realtime: with the mark at 10,000 ms a check at
            // 3,610,000 ms does nothing and one at 3,610,001 ms refreshes. The mark is set before
            // the request, so a failed download also waits an hour.
            if (currentTime > (humanDefaultImageRefreshTime + (3600 * 1000))) {
                humanDefaultImageRefreshTime = currentTime;

                refreshHumanDefaultImage();
            }
        }
    }

    public void refreshHumanDefaultImage() {
        final int userId = accountService.getCurrentUserId();

        if (userId > 0) {
            // The reply arrives through this handler; on success the image is held in memory and
            // saved, and onFailure does nothing, so the current image stays.
            userImageService.requestDefaultImageDataForUser(userId, false, new NetworkUtils.BytesCompletionHandler() {
                @Override
                public void onSuccess(byte[] payload) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.length);
                    // Bytes that don't decode count as a failure: the image and its file stay.
                    if (bitmap == null) {
                        return;
                    }
                    Drawable d = new BitmapDrawable(context.getResources(), bitmap);

                    humanDefaultImage = d;

                    // The raw downloaded bytes are stored so loadHumanDefaultImageFromFile can
                    // decode them on the next construction.
                    FileUtils.writeBytesToFile(payload, getFilenameForHumanDefaultImage(), context);
                }

                @Override
                public void onFailure(String message, Throwable t) {

                }
            });
        } else {
            resetHumanDefaultImage();
        }
    }

    private void resetHumanDefaultImage() {
        // Sign-out state: no in-memory image, no cache file, and the throttle cleared so the next
        // signed-in check fetches at once.
        humanDefaultImage = null;
        context.deleteFile(getFilenameForHumanDefaultImage());
        humanDefaultImageRefreshTime = Long.MIN_VALUE;
    }

    //
    // Random
    //

    public Drawable getRandomAvatarImage() {
        // Loaded once from the resource beside AvatarSelectionFragment's class; a read failure is
        // rethrown unchecked.
        if (avatarNames == null) {
            InputStream is = AvatarSelectionFragment.class.getResourceAsStream("avatar-images.json");

            String jsonStr = null;
            try {
                jsonStr = IOUtils.toString(is, "UTF-8");
                is.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            avatarNames = new ArrayList<String>();

            // Expects an array of category objects, each with an items array of avatar names; all
            // names are pooled into one flat list.
            JsonArray categories = new JsonArray(jsonStr);
            for (int i = 0; i < categories.length(); i++) {
                JsonObject category = categories.getJsonObject(i);
                JsonArray items = category.getJsonArray("items");
                avatarNames.addAll(items.toList());
            }
        }

        // Loads the picked name like any chosen avatar, so an unreadable asset yields null.
        return getAvatarImage(avatarNames.get(RandomUtil.randomInt(avatarNames.size())));
    }

    //
    // Dependencies
    //

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    private String getFilenameForHumanDefaultImage() {
        // One fixed private-file name shared by load, write and delete, whichever user is signed
        // in.
        return "humanDefaultImage";
    }
}
