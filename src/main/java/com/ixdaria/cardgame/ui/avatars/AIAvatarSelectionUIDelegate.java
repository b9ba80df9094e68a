/*
 * Supplies the avatar selection UI for one AI opponent seat. It always offers the same bundled AI
 * image, titles the screen after the seat, and saves the chosen image title in the key-value store
 * under a seat-specific key. The object is Serializable, but only the seat is written out; the
 * context and store are transient and are requested from the injector both on construction and in
 * readObject.
 */
package com.ixdaria.cardgame.ui.avatars;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

public class AIAvatarSelectionUIDelegate implements AvatarSelectionUIDelegate, Serializable {
    public AIAvatarSelectionUIDelegate() {
        registerForDependencyInjection();
    }

    /**
     * The seat must be set, here or through setAiPlayerPosition, before preferencesKey runs, since
     * a switch on a null enum throws NullPointerException.
     */
    public AIAvatarSelectionUIDelegate(RelativePlayerPosition aiPlayerPosition) {
        this();

        this.aiPlayerPosition = aiPlayerPosition;
    }

    private void registerForDependencyInjection() {
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    /**
     * Deserialization skips constructors, so the transient dependencies are requested again after
     * the default fields are read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        registerForDependencyInjection();
    }

    private transient Context context;
    private transient AppKeyValueStore appKeyValueStore;
    private RelativePlayerPosition aiPlayerPosition;

    @Override
    public void customImageWithCallback(Function<Tuple<Boolean, Drawable>> callback) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ai);
        callback.run(new Tuple<>(true, drawable));
    }

    @Override
    public String currentAvatarSelection() {
        String avatarImage = appKeyValueStore.getString(preferencesKey());
        // An empty string is how a cleared selection is stored, so it is turned back into null.
        if (avatarImage != null && avatarImage.length() == 0) {
            avatarImage = null;
        }

        return avatarImage;
    }

    @Override
    public String uiTitle() {
        // The title is built from the seat's toString.
        return String.format("%s Player Image", aiPlayerPosition.toString());
    }

    @Override
    public void avatarSelectionChanged(String selectedImage, final String selectedImageTitle) {
        // Stores the title, not the image argument; null becomes an empty string, which
        // currentAvatarSelection reads back as null.
        appKeyValueStore.setString(preferencesKey(), selectedImageTitle != null ? selectedImageTitle : "");

        AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{ put("af_content_type", "ai_avatar"); }});
    }

    private String preferencesKey() {
        // Any seat other than Left, Top or Right falls through to the shared key NA.
        switch (aiPlayerPosition) {
            case Left:
                return "ASAILeftImageKey";

            case Top:
                return "ASAITopImageKey";

            case Right:
                return "ASAIRightImageKey";
        }

        return "NA";
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAiPlayerPosition(RelativePlayerPosition aiPlayerPosition) {
        this.aiPlayerPosition = aiPlayerPosition;
    }

    @Override
    public boolean hasCustomImage() {
        return true;
    }
}
