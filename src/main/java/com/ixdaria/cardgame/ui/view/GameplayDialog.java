/*
 * A modal dialog bound to a card game while it is shown, whose enabled flag records whether it
 * should accept input. It starts disabled, showInGame enables it, and close or resetGraphics
 * disables it again. Subclasses call acceptInputAttempt to reject input while disabled, which also
 * logs how long ago the dialog was closed. close also notifies an optional delegate.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.ModalDialog;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.util.HashMap;

public class GameplayDialog<CardGameType extends CardGame<?, ?>> extends ModalDialog {
    private Analytics analytics;

    /**
     * Set only by close, and 0 until the first close.
     */
    protected long lastClosedAt;
    protected CardGameType game;
    protected GameplayDialogDelegate delegate;

    public GameplayDialog(final Activity activity, final int layout) {
        super(activity, layout, R.id.gameplayContentContainer, true);

        DependencyInjector.requestInjection(this, "Analytics", "analytics");

        setEnabled(false);
    }

    public void showInGame(final CardGameType game) {
        this.game = game;
        setEnabled(true);

        // Showing still goes ahead; the finishing activity is only recorded.
        if (activity.isFinishing()) {
            // The activity is being disposed; record it so the affected flows can be identified.
            analytics.trackError(String.format("GameplayDialog/%s/AttemptToShowOnDisposedActivity", this.getClass().getSimpleName()));
        }

        show();
    }

    public void close() {
        this.game = null;
        setEnabled(false);
        lastClosedAt = System.currentTimeMillis();
        hide();

        if (delegate != null) {
            delegate.onGameplayDialogClosed(this);
        }
    }

    /**
     * Unlike close, this neither updates lastClosedAt nor notifies the delegate.
     */
    public void resetGraphics(final Notification n) {
        this.game = null;
        setEnabled(false);
        hide();
    }

    protected boolean acceptInputAttempt() {
        if (!isEnabled()) {
            long millisAgoLastClosed = System.currentTimeMillis() - lastClosedAt;

            final String eventName = String.format("GameplayDialog/%s/DuplicateInputAttempt", this.getClass().getSimpleName());
            final long value = millisAgoLastClosed;
            // Buckets widen as the time grows: 120 ms uses groups of 25, 730 ms groups of 100, and
            // 2300 ms groups of 1000.
            final int groupSize = (value < 500L) ? 25 : ((value < 1000L) ? 100 : 1000);

            analytics.cacheEvent(eventName, new HashMap<String, Object>() {{
                put("LastClosedMillisAgo", AndroidUtils.groupingForValue(value, groupSize));
            }});
            return false;
        }

        return true;
    }

    public void setDelegate(final GameplayDialogDelegate<CardGameType> delegate) {
        this.delegate = delegate;
    }

    public void setAnalytics(final Analytics analytics) {
        this.analytics = analytics;
    }
}
