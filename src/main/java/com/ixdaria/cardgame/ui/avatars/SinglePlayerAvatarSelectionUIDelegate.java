/*
 * Implements AvatarSelectionUIDelegate for single-player mode: the chosen avatar name is read and
 * written under ASAvatarNameKey in the key-value store, and the custom image is the injected image
 * service's default image or the bundled default_profile. Its collaborators are transient and
 * requested from DependencyInjector both at construction and after deserialization, so a restored
 * instance has them again.
 */
package com.ixdaria.cardgame.ui.avatars;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class SinglePlayerAvatarSelectionUIDelegate implements AvatarSelectionUIDelegate, Serializable {
    private transient AppKeyValueStore appKeyValueStore;

    private transient CardGamePlayerImageService cardGamePlayerImageService;

    private transient Context context;

    public SinglePlayerAvatarSelectionUIDelegate() {
        registerForDependencyInjection();
    }

    //
    // Dependency Injection
    //

    private void registerForDependencyInjection() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // defaultReadObject leaves transient fields null, so injection must be requested again
        // before any delegate method runs.
        registerForDependencyInjection();
    }

    //
    // AvatarSelectionUIDelegate
    //

    @Override
    public boolean hasCustomImage() {
        // customImageWithCallback always has an image to pass, falling back to default_profile.
        return true;
    }

    @Override
    public void customImageWithCallback(Function<Tuple<Boolean, Drawable>> completion) {
        Drawable humanDefaultImage = cardGamePlayerImageService.getHumanDefaultImage();
        if (humanDefaultImage == null) {
            humanDefaultImage = context.getResources().getDrawable(R.drawable.default_profile);
        }

        // The callback runs on the caller's thread before this method returns.
        completion.run(new Tuple<Boolean, Drawable>(true, humanDefaultImage));
    }

    @Override
    public String uiTitle() {
        return "Your Player Image";
    }

    @Override
    public String currentAvatarSelection() {
        return appKeyValueStore.getString("ASAvatarNameKey");
    }

    @Override
    public void avatarSelectionChanged(String fromName, String toName) {
        appKeyValueStore.setString("ASAvatarNameKey", toName);
        // Sets the sync flag on every change, even when toName equals fromName.
        appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", true);
    }

    //
    // Properties
    //

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }
}
