/*
 * Supplies the local player's own avatar image to the avatar selection UI and records the player's
 * choice. When the user is logged in, customImageWithCallback fetches the user's image over the
 * network. It falls back to localCustomImageWithCallback on failure, on bytes that cannot be
 * decoded, or when logged out, and in every case calls back with true and a drawable. A new choice
 * is saved under "ASAvatarNameKey", sent to the account service and tracked as an analytics event.
 * The class is Serializable with every service transient, so readObject repeats the injection
 * after deserialization.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the avatar selection delegate for the multiplayer player's own avatar.
 */
public class MultiplayerAvatarSelectionUIDelegate implements AvatarSelectionUIDelegate, Serializable {
    private static final Logger logger = LoggerFactory.getLogger("MultiplayerAvatarSelectionUIDelegate");

    /**
     * Services are transient and are not serialized; they are null after deserialization until
     * readObject requests them again.
     */
    private transient AccountService accountService;
    private transient Context context;
    private transient AppKeyValueStore appKeyValueStore;
    private transient UserImageService userImageService;
    private transient CardGamePlayerImageService cardGamePlayerImageService;
    private transient MultiplayerLoginController multiplayerLoginController;

    public MultiplayerAvatarSelectionUIDelegate() {
        registerForDependencyInjection();
    }

    private void registerForDependencyInjection() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerLoginController", "multiplayerLoginController");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    private void readObject(ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();
        // Injection runs after defaultReadObject restores the non-transient state, filling the
        // transient services that deserialization left null.
        registerForDependencyInjection();
    }

    @Override
    public boolean hasCustomImage() {
        // Always true, so the UI always asks this delegate for an image through
        // customImageWithCallback.
        return true;
    }

    @Override
    public void customImageWithCallback(final Function<Tuple<Boolean, Drawable>> callback) {
        if (multiplayerLoginController.isLoggedIn()) {
            userImageService.requestDefaultImageDataForUser(accountService.getCurrentUserId(), false, new NetworkUtils.BytesCompletionHandler() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // Bytes that BitmapFactory cannot decode give a null bitmap. The local image
                    // is used instead.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        localCustomImageWithCallback(callback);
                        return;
                    }
                    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    // The network image is wrapped with the app's resources so it scales for the
                    // screen density.
                    callback.run(new Tuple<>(true, drawable));
                }

                @Override
                public void onFailure(String message, Throwable exception) {
                    localCustomImageWithCallback(callback);
                }
            });
        } else {
            localCustomImageWithCallback(callback);
        }

    }

    public void localCustomImageWithCallback(Function<Tuple<Boolean, Drawable>> callback) {
        Drawable drawable = cardGamePlayerImageService.getHumanDefaultImage();
        // Fallback order: the image service's default human image, then the bundled
        // default_profile drawable.
        if (drawable == null) {
            drawable = context.getResources().getDrawable(R.drawable.default_profile);
        }

        callback.run(new Tuple<>(true, drawable));
    }

    @Override
    public String currentAvatarSelection() {
        return appKeyValueStore.getString("ASAvatarNameKey");
    }

    @Override
    public String uiTitle() {
        return "Your Player Image";
    }

    @Override
    public void avatarSelectionChanged(String oldName, String newName) {
        // The key-value store is written first, so currentAvatarSelection returns the new name
        // right away.
        appKeyValueStore.setString("ASAvatarNameKey", newName);
        accountService.tryUpdateAvatar(newName, null);
        // The anonymous HashMap subclass fills its single "af_content_type" entry in an instance
        // initializer.
        AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{put("af_content_type", "human_avatar");}});
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }
}
