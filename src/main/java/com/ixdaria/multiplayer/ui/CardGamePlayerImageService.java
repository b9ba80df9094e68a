/*
 * Supplies the avatar drawables for card-game players. AI seats use an avatar name stored under a
 * per-seat key, or a bundled AI image if there is none. The human player gets the chosen avatar
 * first, then a per-user default image downloaded from the user image service and kept in a
 * private file, then the app's default profile image. Resume, config and current-user
 * notifications trigger a refresh of that downloaded image, limited to once an hour. Logging out
 * clears the image, its file and the timer. Random avatars come from a bundled JSON list that is
 * read once.
 */
package com.ixdaria.multiplayer.ui;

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
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.dependencies.DependencyInjector;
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

    private static final Logger logger = LoggerFactory.getLogger("CardGamePlayerImageService");

    private Context context;
    private UserImageService userImageService;
    private AccountService accountService;
    private NotificationCenter notificationCenter;
    private AppKeyValueStore appKeyValueStore;
    private AppConfig appConfig;
    private ExceptionHandler exceptionHandler;

    private Drawable humanDefaultImage;

    /**
     * Starting at `Long.MIN_VALUE` makes the first hourly check pass at once, because `MIN_VALUE +
     * 3600000` stays far below any elapsed-realtime value and does not overflow.
     */
    private long humanDefaultImageRefreshTime = Long.MIN_VALUE;

    public CardGamePlayerImageService() {
        super();

        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

        // Makes this instance available to other classes through the injector under this name.
        DependencyInjector.registerObject(this, "CardGamePlayerImageService");

        // Both the config-update and the user-change notifications go to the public one-argument
        // overload of the refresh method.
        notificationCenter.addObserver(this, "activityDidResume", "ActivityDidResumeNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "AppConfigDidUpdateNotification", null);
        notificationCenter.addObserver(this, "refreshHumanDefaultImageIfNeeded", "CurrentUserDidUpdateNotification", null);

        // Restores the image saved by an earlier download so it is available before any network
        // refresh. With no file, the field stays null.
        loadHumanDefaultImageFromFile();
    }

    /**
     * An avatar name such as "fox" maps to the asset path "libCardGameUI/images/avatars/fox.png".
     */
    public static String avatarImageFileName(String avatarName) {
        return "libCardGameUI/images/avatars/" + avatarName + ".png";
    }

    // events

    public void activityDidResume(Notification n) {
        // Only the resume of an `AstarActivity` triggers the throttled refresh; other activities
        // are ignored.
        if (n.getObject() instanceof AstarActivity) {
            this.refreshHumanDefaultImageIfNeeded();
        }
    }

    // Image loading

    private void loadHumanDefaultImageFromFile() {
        byte[] bytes = FileUtils.readFileToBytes(this.getFilenameForHumanDefaultImage(), this.context);

        if (bytes != null) {
            BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(),
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

            this.humanDefaultImage = drawable;
        }
    }

    private String getFilenameForHumanDefaultImage() {
        return "humanDefaultImage";
    }

    /**
     * An empty or absent stored name returns null, which lets callers fall back to their defaults.
     */
    private Drawable getImageForKey(String key) {
        String avatarName = this.appKeyValueStore.getString(key);

        if (avatarName != null && avatarName.length() > 0) {
            return this.getAvatarImage(avatarName);
        }

        return null;
    }

    public Drawable getAvatarImage(String avatarName) {
        try (InputStream ims = context.getAssets().open(avatarImageFileName(avatarName))) {
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            // If the asset does not decode, the null bitmap throws here. The catch handles that,
            // like a missing asset, and the method returns null. `DENSITY_NONE` stops the image
            // being scaled for screen density.
            bitmap.setDensity(Bitmap.DENSITY_NONE);

            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            exceptionHandler.handleException(e);
        }

        return null;
    }

    public Drawable getImageForSinglePlayerAIWithPosition(RelativePlayerPosition position) {
        String key = null;

        // Any position other than Left, Top or Right leaves the key null and gets the bundled AI
        // drawable.
        switch (position) {
            case Left:
                key = "ASAILeftImageKey";
                break;
            case Top:
                key = "ASAITopImageKey";
                break;
            case Right:
                key = "ASAIRightImageKey";
                break;
        }

        Drawable drawable = null;

        if (key != null) {
            drawable = this.getImageForKey(key);
        }

        if (drawable == null) {
            drawable = this.context.getResources().getDrawable(R.drawable.ai);
        }

        return drawable;
    }

    /**
     * The avatar the local player picked, null or empty when none was picked.
     */
    public String getCurrentAvatarId() {
        return this.appKeyValueStore.getString("ASAvatarNameKey");
    }

    public Drawable getImageForHumanPlayer() {
        // select priority:
        // 1. selected avatar
        // 2. my default avatar image (if logged in)
        // 3. app default

        Drawable defaultImage = this.getImageForKey("ASAvatarNameKey");

        // The downloaded default is used only for a logged-in user, that is, a user id above zero.
        if (defaultImage == null && this.accountService.getCurrentUserId() > 0) {
            defaultImage = this.humanDefaultImage;
        }

        if (defaultImage == null) {
            defaultImage = this.context.getResources().getDrawable(R.drawable.default_profile);
        }

        return defaultImage;
    }

    public Drawable getHumanDefaultImage() {
        // When logged out, this clears the stored image and file first, so it returns null.
        if (this.accountService.getCurrentUserId() <= 0) {
            this.resetHumanDefaultImage();
        }

        return this.humanDefaultImage;
    }

    public void refreshHumanDefaultImageIfNeeded(Notification n) {
        this.refreshHumanDefaultImageIfNeeded();
    }

    private void refreshHumanDefaultImageIfNeeded() {
        if (this.accountService.getCurrentUserId() <= 0) {
            this.resetHumanDefaultImage();
        }

        // Refreshing waits until the app config is initialized; until then the timer is left as it
        // is.
        if (this.appConfig.isInitialized()) {
            long now = SystemClock.elapsedRealtime();

            // refresh at most once per hour
            if (now > this.humanDefaultImageRefreshTime + (1000 * 60 * 60)) {
                this.humanDefaultImageRefreshTime = now;

                this.refreshHumanDefaultImage();
            }
        }
    }

    public void refreshHumanDefaultImage() {
        int userId = this.accountService.getCurrentUserId();

        if (userId > 0) {
            // This public entry point has no hourly throttle. Calling it directly always starts a
            // request when a user is logged in.
            this.userImageService.requestDefaultImageDataForUser(userId, false, new NetworkUtils.BytesCompletionHandler() {
                public void onSuccess(byte[] data) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that don't decode count as a failure: the image and its file stay.
                    if (bitmap == null) {
                        return;
                    }
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    humanDefaultImage = drawable;

                    FileUtils.writeBytesToFile(data, getFilenameForHumanDefaultImage(), context);
                }

                // A failed download leaves the current image and its saved file as they were.
                public void onFailure(String message, Throwable t) {
                }
            });
        } else {
            // if not logged in, always use the app default
            this.resetHumanDefaultImage();
        }
    }

    private void resetHumanDefaultImage() {
        this.humanDefaultImage = null;
        this.context.deleteFile(this.getFilenameForHumanDefaultImage());
        // Resetting the timer lets the next refresh, for example after logging in again, run at
        // once.
        this.humanDefaultImageRefreshTime = Long.MIN_VALUE;
    }

    /**
     * Filled lazily by `getRandomAvatarImage` and kept for the life of the service.
     */
    private List<String> avatarNames;

    public static JsonArray getDefaultAvatarsJson() {
        // The JSON file is looked up next to this class's package. It is read as an array of
        // category objects, each with an "items" array of avatar names. A read failure is rethrown
        // unchecked.
        InputStream stream = CardGamePlayerImageService.class.getResourceAsStream("avatar-images.json");

        String imageJsonString = null;
        try {
            imageJsonString = IOUtils.toString(stream, "UTF-8");
            stream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        JsonArray aiImagesJson = new JsonArray(imageJsonString);

        return aiImagesJson;
    }

    public Drawable getRandomAvatarImage() {
        // The names from every category are merged into one flat list the first time a random
        // avatar is needed.
        if (this.avatarNames == null) {
            this.avatarNames = new ArrayList<>();

            JsonArray aiImagesJson = getDefaultAvatarsJson();

            for (int i=0; i<aiImagesJson.length(); i++) {
                JsonObject categoryJson = aiImagesJson.getJsonObject(i);

                List<String> imageNames = categoryJson.getJsonArray("items").toList();

                this.avatarNames.addAll(imageNames);
            }
        }

        // The chosen name goes through `getAvatarImage`, so an asset that cannot be loaded yields
        // null.
        String imageName = this.avatarNames.get(RandomUtil.randomInt(this.avatarNames.size()));

        Drawable image = getAvatarImage(imageName);

        return image;
    }

    // dependency injection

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
}
