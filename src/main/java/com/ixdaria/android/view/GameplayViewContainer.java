/*
 * Lets callers obtain a CoordinatorLayout from the implementing object.
 */
package com.ixdaria.android.view;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public interface GameplayViewContainer {
    CoordinatorLayout getGameplayFrameLayout();
}
