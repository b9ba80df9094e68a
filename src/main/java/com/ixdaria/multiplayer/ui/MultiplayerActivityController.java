/*
 * Shows "Boot" buttons over the gameplay frame layout, one for each other player's seat, and
 * tracks whether the local player currently owes an action. The constructor gets its collaborators
 * by injection, subscribes methods to notifications by name, and registers itself under two names.
 * The show and hide notifications fade every button, while the reset notification fades them out,
 * removes them when the animation ends, and empties the map. showBootButtonForPlayer and
 * hideBootButtonForPlayer are reached through the monitor delegate interface and share buttonsMap,
 * keyed by seat. The action-request and action-taken notifications switch awaitingHumanPlayer on
 * and off, and isAwaitingHumanPlayer reports it.
 */
package com.ixdaria.multiplayer.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.view.GameplayViewContainer;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerActivityMonitorDelegate;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the activity that gameplay components are
 * added to.
 *
 * A primary function is displaying boot player buttons.
 */
public class MultiplayerActivityController implements MultiplayerActivityMonitorDelegate {
    private static final Logger logger = LoggerFactory.getLogger("MultiplayerActivityController");

    private NotificationCenter notificationCenter;
    private GameplayViewContainer gameplayViewContainer;
    private Activity currentActivity;
    private Context context;
    private MultiplayerState multiplayerState;
    private MultiplayerController<?> multiplayerController;
    private Player localPlayer;

    /**
     * Holds only buttons that are shown or fading in. Hiding removes the entry at once, while the
     * view stays in the layout until its fade-out ends.
     */
    private Map<PlayerPosition, GameButton> buttonsMap;

    /**
     * True from the local player's action request until that player acts, or until a graphics
     * reset.
     */
    private boolean awaitingHumanPlayer;

    public MultiplayerActivityController() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "NotificationCenter");
        DependencyInjector.requestInjection(this, "GameplayViewContainer", "gameplayViewContainer");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");

        /**
         * Place to store boot buttons, keyed by player position.
         */
        buttonsMap = new HashMap<>();

        // notificationCenter must already have been set by the injection above. Each observer is
        // named by its method's string, so renaming one of these methods means changing its string
        // here.
        notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        notificationCenter.addObserver(this, "playerDidReceiveActionRequest", "PlayerDidReceiveActionRequestNotification");
        notificationCenter.addObserver(this, "playerDidTakeAction", "PlayerDidTakeActionNotification");

        // Registered under both names, so code that looks up the concrete controller and code that
        // looks up the delegate interface reach this same instance.
        DependencyInjector.registerObject(this, "MultiplayerActivityController");
        DependencyInjector.registerObject(this, "MultiplayerActivityMonitorDelegate");
    }

    /**
     * Hide the Boot player buttons.
     */
    public void hideGraphics(Notification notification) {
        // Only the alpha changes; the buttons stay in the map and in the layout, so showGraphics
        // can fade them back in.
        for (final GameButton button : buttonsMap.values()) {
            button.animate().alpha(0f);
        }
    }

    /**
     * Show the Boot player buttons.
     */
    public void showGraphics(Notification notification) {
        for (final GameButton button : buttonsMap.values()) {
            button.animate().alpha(1f);
        }
    }

    /**
     * Remove the interactive elements (Boot buttons) from the gameplay activity.
     */
    public void resetGraphics(Notification notification) {
        for (final GameButton button : buttonsMap.values()) {
            // The view is removed when the fade ends. A cancelled fade is sent to the same
            // removal, so the view is not left behind.
            button.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    gameplayViewContainer.getGameplayFrameLayout().removeView(button);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    onAnimationEnd(animator);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        // The map is cleared right away, before the fades finish. A show request that arrives
        // during the fade therefore creates a fresh button instead of reusing the fading one.
        buttonsMap.clear();
        awaitingHumanPlayer = false;
    }

    /**
     * A player received an action request.
     */
    public void playerDidReceiveActionRequest(Notification notification) {
        final CardGame cardGame = (CardGame)notification.getObject();
        Player player = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
        // Compared by identity, so only the same Player instance as the injected local player
        // counts.
        if (player == localPlayer) {
            /**
             * If the local player, mark that we are waiting for the human player.
             */
            awaitingHumanPlayer = true;
        }
    }

    /**
     * A player took their action.
     */
    public void playerDidTakeAction(Notification notification) {
        Player player = (Player)notification.getUserInfoKey(CardGameNotifications.UserInfoPlayerKey);
        if (player == localPlayer) {
            /**
             * If the local player, we are no longer waiting for the human player.
             */
            awaitingHumanPlayer = false;
        }
    }

    @Override
    public void showBootButtonForPlayer(final Player player) {
        final ViewGroup gameplayFrameLayout = gameplayViewContainer.getGameplayFrameLayout();

        // With no frame layout there is nowhere to add a button, so the call does nothing.
        if (gameplayFrameLayout == null) {
            return;
        }

        if (localPlayer == null) {
            logger.error("Cannot show boot button: missing bottom player");
            return;
        }

        final PlayerPosition pos = player.getPosition();
        // Seats are taken relative to the local player, whose own seat is always Bottom, so the
        // local player never gets a boot button.
        final RelativePlayerPosition relativePlayerPosition = RelativePlayerPosition.positionRelativeToPosition(pos, localPlayer.getPosition());
        if (relativePlayerPosition.equals(RelativePlayerPosition.Bottom)) {
            return;
        }

        getButtonRectForRelativePosition(relativePlayerPosition);

        GameButton bootButton;
        // An existing button is reused, so repeated calls only fade it in again. A new one starts
        // at alpha 0 and is faded in by the animation at the end.
        if (buttonsMap.containsKey(pos)) {
            bootButton = buttonsMap.get(pos);
        } else {
            bootButton = new GameButton(gameplayFrameLayout.getContext());
            bootButton.setStyle(GameButtonStyle.Black);
            bootButton.setSize(getGameButtonSize());
            buttonsMap.put(pos, bootButton);

            bootButton.setText("Boot");
            bootButton.setAlpha(0f);

            // The position is computed once, when the button is created, from the layout's size at
            // that moment; later size changes do not move it.
            Rect buttonRect = getButtonRectForRelativePosition(relativePlayerPosition);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonRect.width(), buttonRect.height());
            params.leftMargin = buttonRect.left;
            params.topMargin = buttonRect.top;
            bootButton.setLayoutParams(params);

            bootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding first removes the button from the map and clears its listener, so it
                    // cannot be tapped a second time. The boot is then sent for whoever occupies
                    // the captured seat; if no PlayerInfo is at that seat, nothing is sent.
                    hideBootButtonForPlayer(player);

                    PlayerInfo playerInfo = getPlayerInfoForPosition(pos);
                    if(playerInfo != null){
                        multiplayerController.bootPlayer(playerInfo.getClientUuid());
                    }
                }
            });

            gameplayFrameLayout.addView(bootButton);
        }

        // Animate the button onto the screen
        bootButton.animate().alpha(1f);
    }

    protected GameButtonSize getGameButtonSize() {
        // The string resource must match a GameButtonSize constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return GameButtonSize.valueOf(context.getResources().getString(R.string.game_button_size));
    }

    @Override
    public void hideBootButtonForPlayer(Player player) {
        // remove returns null when that seat has no button, which makes the call a no-op. The
        // listener is cleared before the fade so the fading button cannot trigger a boot.
        final GameButton button = buttonsMap.remove(player.getPosition());
        if (button != null) {
            button.setOnClickListener(null);
            button.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    gameplayViewContainer.getGameplayFrameLayout().removeView(button);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    onAnimationEnd(animator);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Places the button beside the central card area for the given seat. For a 1600x900 layout,
     * cardImageHalfSize is round(900 × 0.44) = 396. Left gives x = 800 − buttonWidth − 396, raised
     * by padding, and Right gives x = 1196, lowered by padding. Top is centred horizontally at a
     * fixed height, and any other seat stays at (0, 0).
     */
    protected Rect getButtonRectForRelativePosition(final RelativePlayerPosition relativePlayerPosition) {
        float x = 0f;
        float y = 0f;

        // Small buttons are 80dp wide with 20dp padding; every other size is 160dp wide with 40dp
        // padding.
        float buttonWidth = AndroidUtils.convertDpToPixel(getGameButtonSize().equals(GameButtonSize.Small) ? 80 : 160);
        float buttonHeight = context.getResources().getDimension(R.dimen.game_button_height);

        float gameplayFrameLayoutWidth = gameplayViewContainer.getGameplayFrameLayout().getWidth();
        float gameplayFrameLayoutHeight = gameplayViewContainer.getGameplayFrameLayout().getHeight();

        float cardImageHalfSize = Math.round(Math.min(gameplayFrameLayoutWidth, gameplayFrameLayoutHeight) * 0.44f);
        float padding = AndroidUtils.convertDpToPixel(getGameButtonSize().equals(GameButtonSize.Small) ? 20 : 40);

        // Position the button relative to the local player's view
        if (relativePlayerPosition.equals(RelativePlayerPosition.Left)) {
            x = gameplayFrameLayoutWidth / 2.0f - buttonWidth - cardImageHalfSize;
            y = gameplayFrameLayoutHeight / 2.0f - buttonHeight / 2.0f - padding;
        } else if (relativePlayerPosition.equals(RelativePlayerPosition.Right)) {
            x = gameplayFrameLayoutWidth / 2.0f + cardImageHalfSize;
            y = gameplayFrameLayoutHeight / 2.0f - buttonHeight / 2.0f + padding;
        } else if (relativePlayerPosition.equals(RelativePlayerPosition.Top)) {
            x = gameplayFrameLayoutWidth / 2.0f - buttonWidth / 2.0f;
            // When the screen fits a 728x90 banner, the top button sits at 120dp instead of 60dp.
            if (AdManagementUtil.screenCanAccommodate728x90()) {
                y = AndroidUtils.convertDpToPixel(120);
            } else {
                y = AndroidUtils.convertDpToPixel(60);
            }
        }

        // Coordinates are rounded to whole pixels, and the right and bottom edges come from the
        // unrounded origin plus the size.
        return new Rect(Math.round(x), Math.round(y), Math.round((x + buttonWidth)), Math.round((y + buttonHeight)));
    }

    /**
     * Returns the first PlayerInfo whose seat equals pos, or null when no player sits there.
     */
    protected PlayerInfo getPlayerInfoForPosition(final PlayerPosition pos) {
        PlayerInfo bootedPlayer = null;
        for (PlayerInfo player : multiplayerState.getPlayerInfos()) {
            if (player.getPosition().equals(pos)) {
                bootedPlayer = player;
                break;
            }
        }

        return bootedPlayer;
    }


    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGameplayViewContainer(GameplayViewContainer gameplayViewContainer) {
        this.gameplayViewContainer = gameplayViewContainer;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    @Override
    public boolean isAwaitingHumanPlayer() {
        return awaitingHumanPlayer;
    }
}
