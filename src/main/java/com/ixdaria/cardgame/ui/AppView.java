/*
 * Surface view for the app that only forwards the XML-inflation and plain constructors to its
 * parent.
 */
package com.ixdaria.cardgame.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.ixdaria.mobilestorm.MobileStormSurfaceView;

public class AppView extends MobileStormSurfaceView {
    public AppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppView(Context context) {
        super(context);
    }
}
