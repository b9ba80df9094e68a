/*
 * Connects avatar picking to the host: current choice, change notice, title, and a custom image
 * delivered through a callback.
 */
package com.ixdaria.accountclient;

import android.graphics.drawable.Drawable;

import com.galroren.util.Function;
import com.galroren.util.Tuple;

public interface AvatarSelectionUIDelegate {
    String currentAvatarSelection();
    void avatarSelectionChanged(String oldSelection, String newSelection);
    String uiTitle();
    boolean hasCustomImage();
    void customImageWithCallback(Function<Tuple<Boolean, Drawable>> callback);
}
