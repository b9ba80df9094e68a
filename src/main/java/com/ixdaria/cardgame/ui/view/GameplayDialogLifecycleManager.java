/*
 * Owns a single gameplay dialog that a factory creates lazily, and records whether that dialog
 * should be on screen. showDialog moves to the main thread, creates the dialog if needed and shows
 * it in the game. closeDialog closes it and can release it so the next show builds a new one.
 * Graphics notifications hide, re-show or reset the dialog, and the main activity's destroy
 * notification drops it. The manager registers itself as the dialog's delegate, so a close clears
 * the visible flag.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.Factory;

public class GameplayDialogLifecycleManager<CardGameType extends CardGame<?, ?>> implements GameplayDialogDelegate<CardGameType> {
    // These fields are injected
    protected CardGameType game;
    protected NotificationCenter notificationCenter;
    protected Activity mainActivity;

    protected Factory<? extends GameplayDialog<CardGameType>> dialogFactory;

    protected GameplayDialog<CardGameType> dialog;
    /**
     * This is true after a show and false after a close callback or a reset. hideGraphics leaves
     * it set so that showGraphics can bring the dialog back.
     */
    protected boolean dialogVisible;

    public GameplayDialogLifecycleManager(final Factory<? extends GameplayDialog<CardGameType>> dialogFactory) {
        this.dialogFactory = dialogFactory;

        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // notificationCenter must already be injected at this point. Each string names a public
        // method that receives the Notification.
        this.notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        this.notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        this.notificationCenter.addObserver(this, "onActivityIsBeingDestroyed", "ActivityIsBeingDestroyedNotification");
    }

    /**
     * The show is always posted, even from the main thread, so the dialog appears on a later pass
     * of the main loop.
     */
    public void showDialog() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showDialogOnMainThread();
            }
        });
    }

    public void closeDialog(final boolean releaseDialog) {
        if (dialog != null) {
            // Because createDialog set this manager as the delegate, close calls back into
            // onGameplayDialogClosed, which clears dialogVisible.
            dialog.close();

            if (releaseDialog) {
                releaseDialog();
            }
        }
    }

    public void showGraphics(final Notification n) {
        if (dialogVisible) {
            showDialog();
        }
    }

    public void hideGraphics(final Notification n) {
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void resetGraphics(final Notification n) {
        if (dialog != null) {
            dialog.resetGraphics(n);
        }
        dialogVisible = false;
    }

    public void onActivityIsBeingDestroyed(final Notification n) {
        // Only the main activity's destruction matters here. The dialog's own observers are
        // removed and the reference is dropped, so the next show creates a new dialog through the
        // factory.
        if (n.getObject() == mainActivity) {
            if (dialog != null) {
                dialog.hide();
                notificationCenter.removeObserver(dialog);
            }

            dialog = null;
        }
    }

    @Override
    public void onGameplayDialogClosed(final GameplayDialog<CardGameType> dialog) {
        // Callbacks from a dialog that has already been released or replaced leave the flag alone.
        if (dialog == this.dialog) {
            dialogVisible = false;
        }
    }

    protected void createDialog() {
        dialog = dialogFactory.create();
        dialog.setDelegate(this);
    }

    protected void releaseDialog() {
        // Release the dialog object so a new one is created the next time it is shown
        dialog = null;
    }

    protected void showDialogOnMainThread() {
        // Showing off the main thread fails with a RuntimeException.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Attempt to interact with UI in non-main thread.");
        }

        if (dialog == null) {
            createDialog();
        }

        dialog.showInGame(game);
        dialogVisible = true;
    }

    public void setNotificationCenter(final NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMainActivity(final Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    /**
     * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException at the
     * caller's assignment.
     */
    public <T extends GameplayDialog<CardGameType>> T getDialog() {
        return (T)dialog;
    }
}
