/*
 * Drives the pre-game options panel of a multiplayer card table. It shows the seats around the
 * local player, the token balance, and the table name and options. It also shows either a start
 * control or an autoplay countdown. The constructor pulls collaborators from the dependency
 * injector and subscribes to notifications, so table, token, game-start and chat events call back
 * into public handler methods whose names are given as strings. Most events funnel into
 * updateTableInfo, which rereads the shared MultiplayerState, redraws seats and buttons, starts or
 * stops the countdown and refreshes any open seat popup menu. User actions go out through the
 * controller and UI delegate, and the observers stay registered until onDestroy.
 */
package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonStyle;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerDialogType;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Timer;
import java.util.TimerTask;

public class MultiplayerGameOptionsFragment extends Fragment  {
    private static final String MultiplayerGameOptionsHasShownPrivateTableWarning = "MultiplayerGameOptionsHasShownPrivateTableWarning";

    MultiplayerController<?> multiplayerController;
    MultiplayerState multiplayerState;
    TokenService tokenService;
    MultiplayerUiDelegate<?> multiplayerUIDelegate;
    MultiplayerDelegate<?, ?> multiplayerDelegate;
    NotificationCenter notificationCenter;
    AppKeyValueStore keyValueStore;
    Player localPlayer;

    /**
     * Non-null only while the autoplay countdown runs; startCountdown relies on null to avoid
     * starting a second timer.
     */
    Timer countdownTimer;
    /**
     * Seconds left in the countdown; it keeps counting past zero down to -5 before the timer
     * stops, see continueCountdown.
     */
    int countdownValue;
    PopupMenu playerPopupMenu;
    /**
     * Absolute seat the open popup menu refers to, computed from the tapped screen-side button and
     * read again when a menu item is chosen.
     */
    PlayerPosition playerPopupMenuPosition;
    /**
     * Player offered for abuse reports: whoever sits at that seat now, or failing that the last
     * player who sat there.
     */
    PlayerInfo playerPopupMenuReportAbusePlayerInfo;
    /**
     * False until the start button has been set once since the last resume; decides whether
     * ready-state changes apply at once or after a delay.
     */
    boolean hasUpdatedReadyToPlay;
    /**
     * Main-thread handler used only for the delayed ready-state update, so clearing all of its
     * callbacks cancels just that pending update.
     */
    Handler handler;

    public MultiplayerGameOptionsFragment() {
        // Collaborators are requested by key together with the field name to fill;
        // notificationCenter is used a few lines down, so it must already be set by then.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");

        handler = new Handler(Looper.getMainLooper());
        // Each second argument names a public method below that takes a Notification; renaming one
        // of those methods without changing its string here stops that event from reaching this
        // fragment.
        notificationCenter.addObserver(this, "gameDidStart", "GameDidStartNotification");
        notificationCenter.addObserver(this, "multiplayerDidExit", "ExitMultiplayerNotification");
        notificationCenter.addObserver(this, "updateTokens", "TokenDataDidUpdateNotification");
        notificationCenter.addObserver(this, "gameFailedToStart", "MultiplayerGameFailedToStartNotification");
        notificationCenter.addObserver(this, "updateTableInfo", "MultiplayerCurrentTableUpdatedNotification");
        notificationCenter.addObserver(this, "chatFragmentDidResume", "ChatFragmentDidResumeNotification");
        notificationCenter.addObserver(this, "chatFragmentDidPause", "ChatFragmentDidPauseNotification");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_options_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFragment();
            }
        });
        // Seat buttons are fixed to screen sides; handlePlayerButtonClick turns the tapped side
        // into an absolute seat.
        final Button topPlayerButton = view.findViewById(R.id.buttonPlayerTop);
        topPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlayerButtonClick(topPlayerButton, RelativePlayerPosition.Top);
            }
        });
        final Button leftPlayerButton = view.findViewById(R.id.buttonPlayerLeft);
        leftPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlayerButtonClick(leftPlayerButton, RelativePlayerPosition.Left);
            }
        });
        final Button rightPlayerButton = view.findViewById(R.id.buttonPlayerRight);
        rightPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlayerButtonClick(rightPlayerButton, RelativePlayerPosition.Right);
            }
        });

        view.findViewById(R.id.buttonAddTokens).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiplayerUIDelegate.showAddTokens();
            }
        });
        ((Button)view.findViewById(R.id.buttonLeave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiplayerUIDelegate.leaveMultiplayerTableFromUI();
            }
        });
        ((ImageButton)view.findViewById(R.id.buttonPublicGame)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while matchmaking.
                if (multiplayerState.isMatchmaking()) {
                    return;
                }
                // Asks for confirmation because the change is one-way; only the Make Public action
                // calls the controller, and Cancel is given no action.
                multiplayerUIDelegate.displayConfirmDialog("Public Game", "Would you like to make this a public game? It cannot be returned to private again.", "Cancel", null, "Make Public", new Runnable() {
                    @Override
                    public void run() {
                        multiplayerController.makePublicGame(true);
                    }
                });

            }
        });
        ((ImageButton)view.findViewById(R.id.buttonInviteFriends)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiplayerUIDelegate.showInviteFriends();
            }
        });
    }

   @Override
    public void onResume() {
        super.onResume();
        // Reset so the first ready-state refresh after resume applies immediately instead of after
        // the half-second delay.
        hasUpdatedReadyToPlay = false;
        // Shows the cached token data right away, then asks the service for fresh data; a later
        // TokenDataDidUpdateNotification reruns updateTokens plus the out-of-tokens check.
        updateTokens();
        tokenService.requestTokenData(null);
        updateTableInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the menu and stopping the timer keeps them from outliving the visible panel; the
        // countdown restarts from ten on the next table refresh that calls for it.
        if (playerPopupMenu != null) {
            playerPopupMenu.dismiss();
        }
        stopCountdown();
    }

    public void hideFragment() {
        multiplayerUIDelegate.hideMultiplayerGameOptions();
    }

    /**
     * Unlike the plain refresh, a token notification also checks whether the player must leave for
     * lack of tokens.
     */
    public void updateTokens(Notification n) {
        updateTokens();
        showOutOfTokensIfNeeded();
    }

    protected void showOutOfTokensIfNeeded() {
        if (getView() == null) {
            return;
        }
        int nTokens = tokenService.getServerTokenData().getAvailableTokens();
        TableInfo currentTable = multiplayerState.getCurrentTable();
        CardGame cardGame = multiplayerState.getGame();
        // Forces a leave only between games: the player is at a table, no game is running or the
        // last one is over, and the balance is exactly zero. For example, 0 tokens at a table
        // whose game has ended leaves and shows the OutOfTokens dialog, while 0 tokens mid-game
        // does nothing.
        if (currentTable != null && (cardGame == null || cardGame.isGameOver()) && nTokens == 0) {
            this.leaveTable();
            multiplayerUIDelegate.displayDialog(MultiplayerDialogType.OutOfTokens);
        }
    }

    protected void updateTokens() {
        if (getView() == null) {
            return;
        }

        tokenService.getServerTokenData().getAvailableTokens();
        TextView tokenTV = getView().findViewById(R.id.textViewToken);
        tokenTV.setText(tokenService.getServerTokenData().getUserReadableTokenText());
        tokenTV.setVisibility(View.VISIBLE);
        // With unlimited tokens the Add Tokens button is hidden, but as INVISIBLE rather than GONE
        // it still holds its place in the layout.
        getView().findViewById(R.id.buttonAddTokens).setVisibility(tokenService.getServerTokenData().isUnlimitedTokens() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A started game or leaving multiplayer closes the panel through the UI delegate.
     */
    public void gameDidStart(Notification n) {
        hideFragment();
    }

    public void gameFailedToStart(Notification n) {
        // Drops any running countdown, then redraws so the start controls come back for the same
        // table.
        stopCountdown();
        updateTableInfo();
    }

    public void multiplayerDidExit(Notification n) {
        hideFragment();
    }

    protected void leaveTable() {
        multiplayerUIDelegate.leaveMultiplayerTableFromUI();
    }

    protected void readyToPlay() {
        // The controller is told first, then the button flips to its new state without waiting; a
        // later table update notification reruns updateTableInfo, which applies the table's own
        // ready flag.
        multiplayerController.readyToStart();
        updateIsReadyToPlayAfterDelay(true);
    }

    protected void waitForPlayers() {
        multiplayerController.waitForPlayers();
        updateIsReadyToPlayAfterDelay(false);

    }

    protected void handlePlayerButtonClick(Button anchorView, RelativePlayerPosition position) {
        // Without a known own seat no relative mapping is possible, so taps do nothing.
        if (multiplayerState.getSelfPlayerPosition() == null) {
            return;
        }
        // Converts the screen side to one of four absolute seats as (self ordinal - side ordinal +
        // 4) % 4. For example, self ordinal 1 and side ordinal 3 give (1 - 3 + 4) % 4 = 2. Adding
        // 4 keeps the left operand non-negative, since Java's % keeps the sign of the dividend.
        playerPopupMenuPosition = PlayerPosition.values()[(multiplayerState.getSelfPlayerPosition().ordinal() - position.ordinal() + 4) % 4];
        // Only one seat popup menu is kept open at a time.
        if (playerPopupMenu != null) {
            playerPopupMenu.dismiss();
        }
        playerPopupMenu = new PopupMenu(getActivity(), anchorView);
        refreshPopupMenu();
        playerPopupMenu.show();
    }

    /**
     * Rebuilds the items of the open menu from current table state; updateTableInfo calls this so
     * an open menu follows seat changes.
     */
    protected void refreshPopupMenu() {
        if (playerPopupMenu == null) {
            return;
        }
        TableInfo table = multiplayerState.getCurrentTable();
        PlayerInfo playerInfo = table == null ? null : table.getPlayerForPosition(playerPopupMenuPosition);
        // Fall back to the last player at this position so abuse can still be reported after they leave.
        playerPopupMenuReportAbusePlayerInfo = playerInfo;
        if (playerInfo == null) {
            playerPopupMenuReportAbusePlayerInfo = multiplayerState.getLastPlayerForPosition(playerPopupMenuPosition);
        }
        // Items are cleared and re-added each time, so repeated refreshes don't duplicate entries.
        playerPopupMenu.getMenu().clear();

        // Sit Here and Invite Player appear only for an empty seat at a table with no active game.
        if (table != null && !table.isActiveGame() && playerInfo == null) {
            playerPopupMenu.getMenu().add(Menu.NONE, 1, 1, "Sit Here");
            playerPopupMenu.getMenu().add(Menu.NONE, 2, 2, "Invite Player");
        }
        if (playerPopupMenuReportAbusePlayerInfo != null) {
            playerPopupMenu.getMenu().add(Menu.NONE, 3, 3, "Report Abuse (" + playerPopupMenuReportAbusePlayerInfo.getName() + ")");
        }
        // An otherwise empty menu gets a placeholder item with id 4, which the click listener
        // accepts without doing anything.
        if (playerPopupMenu.getMenu().size() == 0) {
            playerPopupMenu.getMenu().add(Menu.NONE, 4, 4, "(No Actions)");
        }

        playerPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item ids match those added above: 1 moves to the chosen seat, 2 opens invites, 3
                // opens the abuse report for the remembered player.
                if (item.getItemId() == 1) {
                    multiplayerController.moveToTablePosition(playerPopupMenuPosition);
                    return true;
                } else if (item.getItemId() == 2) {
                    multiplayerUIDelegate.showInviteFriends();
                    return true;
                } else if (item.getItemId() == 3) {
                    MultiplayerAbuseReportDialog dialog = new MultiplayerAbuseReportDialog(getActivity(), playerPopupMenuReportAbusePlayerInfo, multiplayerState.isMatchmaking());
                    dialog.show();
                    return true;
                }
                return true;
            }
        });

        // Clears the field on dismiss so later refreshes stop rebuilding a closed menu.
        playerPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                playerPopupMenu = null;
            }
        });
    }

    public void updateTableInfo(Notification n) {
        updateTableInfo();
    }

    protected void updateTableInfo() {
        TableInfo table = multiplayerState.getCurrentTable();

        if (getView() == null) {
            return;
        }

        int numberOfPlayers = table != null ? table.getPlayers().size() : 0;

        PlayerInfo selfPlayer = null;
        boolean selfIsReadyToPlay = false;
        // Starts true, so an empty or missing table counts as all ready; the countdown also needs
        // four players, see showAutoplayCountdown.
        boolean allPlayersReadyToAutoplay = true;
        boolean hasOtherPlayers = false;
        if (table != null) {
            for (PlayerInfo playerInfo : table.getPlayers()) {
                if (!playerInfo.isReadyToAutoplay()) {
                    allPlayersReadyToAutoplay = false;
                }
                if (!playerInfo.isSelf()) {
                    hasOtherPlayers = true;
                } else {
                    selfPlayer = playerInfo;
                    selfIsReadyToPlay = playerInfo.isReadyToPlay();
                }
            }
        }

        // The make-public control shows only for a private, non-matchmaking table, and is updated
        // even when the early returns below skip the rest of the refresh.
        boolean showPublicGame = (table != null) && !table.isMatchmaking() && !table.isPublicGame();
        ImageButton publicGameBtn = (ImageButton)getView().findViewById(R.id.buttonPublicGame);
        TextView publicGameTV = (TextView)getView().findViewById(R.id.textViewPublicGame);
        publicGameBtn.setVisibility(showPublicGame ? View.VISIBLE : View.GONE);
        publicGameTV.setVisibility(showPublicGame ? View.VISIBLE : View.GONE);

        if (table != null && selfPlayer == null) {
            // Self is not seated at the current table.
            return;
        }

        // Own seat anchors the relative layout: it comes from the seated self entry or, with no
        // table, from the local game player; with no table and no game there is nothing to lay
        // out.
        PlayerPosition myPosition;
        if (selfPlayer != null) {
            myPosition = selfPlayer.getPosition();
        } else {
            if (multiplayerState.getGame() == null) {
                return;
            }
            if (localPlayer == null) {
                return;
            }
            myPosition = localPlayer.getPosition();
        }

        // Needs at least four seated players all flagged ready to autoplay; three ready players
        // show no countdown.
        boolean showAutoplayCountdown = allPlayersReadyToAutoplay && numberOfPlayers >= 4;

        Button startGameBtn = (Button)getView().findViewById(R.id.buttonStartGame);
        TextView countdownTV = (TextView)getView().findViewById(R.id.textViewCountdown);
        ImageButton inviteFriendsButton = (ImageButton)getView().findViewById(R.id.buttonInviteFriends);
        // Done before the branches below so the start button already matches the table's ready
        // flag when it becomes visible.
        updateIsReadyToPlayAfterDelay(selfIsReadyToPlay);
        if (table == null || table.isActiveGame()) {
            // Not seated at table or game in progress
            startGameBtn.setVisibility(View.INVISIBLE);
            countdownTV.setVisibility(View.INVISIBLE);
            inviteFriendsButton.setVisibility(View.INVISIBLE);
            stopCountdown();
        } else if (showAutoplayCountdown) {
            // Table is full and everyone is ready to autoplay
            startGameBtn.setVisibility(View.INVISIBLE);
            countdownTV.setVisibility(View.VISIBLE);
            inviteFriendsButton.setVisibility(View.INVISIBLE);
            startCountdown();
        } else {
            if (hasOtherPlayers) {
                // Ready to start
                startGameBtn.setVisibility(View.VISIBLE);
                countdownTV.setVisibility(View.INVISIBLE);
                inviteFriendsButton.setVisibility(View.VISIBLE);
                stopCountdown();
            } else {
                // Waiting for other players
                startGameBtn.setVisibility(View.INVISIBLE);
                countdownTV.setVisibility(View.INVISIBLE);
                inviteFriendsButton.setVisibility(View.VISIBLE);
                stopCountdown();
            }
        }

        // Rated only when the table options hold a numeric "rated" value other than 0; a missing
        // key counts as casual, and the value is cast to Number, so it must be numeric.
        boolean isRated = table != null && table.getOptions().get("rated") != null && ((Number)table.getOptions().get("rated")).intValue() != 0;
        if (table != null) {
            TextView tableName = getView().findViewById(R.id.textViewTableName);
            if (table.isMatchmaking()) {
                if (isRated) {
                    tableName.setText("Rated Game");
                } else {
                    tableName.setText("Casual Game");
                }
            } else {
                // Non-matchmaking tables show room name and display id, e.g. a room named Oak with
                // id 7 reads "Oak #7"; with no current room it reads " #7".
                tableName.setText(String.format("%s #%d", multiplayerState.getCurrentRoom() != null ? multiplayerState.getCurrentRoom().getName() : "", table.getDisplayId()));
            }
            TextView tableOptionsTV = getView().findViewById(R.id.textViewTableOptions);
            tableOptionsTV.setText(multiplayerDelegate.createGameOptions(table.getOptions()).toString());
        }
        // Lays out the three other seats; the seat that maps to Bottom is the local player's and
        // is skipped, which also leaves button and ratingTv non-null after the switch.
        for (PlayerPosition playerPosition : PlayerPosition.values()) {
            PlayerInfo playerInfo = table != null ? table.getPlayerForPosition(playerPosition) : null;
            RelativePlayerPosition relativePosition = RelativePlayerPosition.positionRelativeToPosition(playerPosition, myPosition);
            if (relativePosition == RelativePlayerPosition.Bottom) {
                continue;
            }
            GameButton button = null;
            TextView ratingTv = null;
            switch (relativePosition) {
                case Bottom:
                    break;
                case Left:
                    button = getView().findViewById(R.id.buttonPlayerLeft);
                    ratingTv = getView().findViewById(R.id.textViewLeftPlayerRating);
                    break;
                case Top:
                    button = getView().findViewById(R.id.buttonPlayerTop);
                    ratingTv = getView().findViewById(R.id.textViewTopPlayerRating);
                    break;
                case Right:
                    button = getView().findViewById(R.id.buttonPlayerRight);
                    ratingTv = getView().findViewById(R.id.textViewRightPlayerRating);
                    break;
            }

            // Rating text is cleared first and refilled only for a seated player at a rated table.
            ratingTv.setText("");
            if (playerInfo == null) {
                // An empty table seat during a running game shows the game's own player, marked
                // (AI) when computer-controlled; otherwise it reads Empty in the empty-seat style.
                if (multiplayerState.getGame() != null && !multiplayerState.getGame().isGameOver()) {
                    Player player = multiplayerState.getGame().playerWithPosition(playerPosition);
                    StringBuilder builder = new StringBuilder();
                    builder.append(player.getName());
                    if (player.isAi()) {
                        builder.append(" (AI)");
                    }
                    button.setText(builder.toString());
                    button.setTextAppearance(button.getContext(), R.style.MultiplayerGameOptionsPlayerButton);
                } else {
                    button.setText("Empty");
                    button.setTextAppearance(button.getContext(), R.style.MultiplayerGameOptionsPlayerButtonEmpty);
                }
            } else {
                StringBuilder sb = new StringBuilder();
                if (table != null && !table.isMatchmaking()) {
                    // The check mark depends on the player count: with exactly four seated it
                    // reflects autoplay readiness, with fewer it reflects ready-to-play. For
                    // example, at three players a player who is ready to play but not ready to
                    // autoplay gets a mark. No mark appears in matchmaking or once the game is
                    // active.
                    if ((numberOfPlayers == 4 && playerInfo.isReadyToAutoplay() || numberOfPlayers < 4 && playerInfo.isReadyToPlay()) && !table.isActiveGame()) {
                        sb.append("✓");
                    }
                }
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(playerInfo.getName());

                button.setText(sb.toString());
                button.setTextAppearance(button.getContext(), R.style.MultiplayerGameOptionsPlayerButton);
                if (isRated) {
                    ratingTv.setText("Rating: " + playerInfo.getRating());
                }
            }

            button.setVisibility(View.VISIBLE);
        }

        // Tokens, the close button and any open popup menu are refreshed last, from the state read
        // above.
        updateTokens();
        updateCloseButton();

        refreshPopupMenu();
    }

    protected void updateCloseButton() {
        if (getView() != null) {
            // The close button shows only when a game exists, so before any game the panel cannot
            // be closed from here.
            getView().findViewById(R.id.buttonClose).setVisibility(multiplayerState.getGame() == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Applies the start button's ready state immediately the first time after resume, then 500 ms
     * later for each later change. Each call cancels the pending one, so rapid toggles end with
     * only the last value shown.
     */
    protected void updateIsReadyToPlayAfterDelay(final boolean isReadyToPlay) {

        invalidateReadyToPlayDelayTimer();
        if (hasUpdatedReadyToPlay) {
            // After the first update, apply changes with a short delay.
            final boolean localIsReadyToPlay = isReadyToPlay;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIsReadyToPlay(localIsReadyToPlay);
                }
            }, 500);
        } else {
            // First update. Don't delay.
            updateIsReadyToPlay(isReadyToPlay);
        }
    }

    protected void invalidateReadyToPlayDelayTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Also cancels any pending delayed update, so this direct call wins over one scheduled
     * earlier.
     */
    protected void updateIsReadyToPlay(boolean isReadyToPlay) {
        invalidateReadyToPlayDelayTimer();
        hasUpdatedReadyToPlay = true;
        if (getView() != null) {
            GameButton startGameBtn = (GameButton) getView().findViewById(R.id.buttonStartGame);
            // The button offers the opposite of the current state: a ready player sees Wait for
            // Players to undo it, a player who is not ready sees Ready to Play.
            if (isReadyToPlay) {
                startGameBtn.setText("Wait for Players");
                startGameBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitForPlayers();
                    }
                });
                startGameBtn.setStyle(GameButtonStyle.Black);
            } else {
                startGameBtn.setText("Ready to Play ✓");
                startGameBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        readyToPlay();
                    }
                });
                startGameBtn.setStyle(GameButtonStyle.Blue);
            }
        }
    }

    protected void startCountdown() {
        // Ignored while a countdown runs, so repeated table refreshes don't reset it to ten.
        if (countdownTimer == null) {
            countdownValue = 10;
            // Shows the first value at once; the timer then ticks every second, starting one
            // second later.
            continueCountdown();
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on the timer's own thread, so each tick is posted to the UI
                    // thread, and it is skipped once the fragment has no activity.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                continueCountdown();
                            }
                        });
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Trace from 10: the first call shows 10 seconds, and each tick shows one less down to "1
     * Second", then "Starting Game…" at 0. Values -1 to -4 leave that text as is. At -5, about
     * fifteen seconds in, the timer stops and the label empties.
     */
    protected void continueCountdown() {
        if (countdownValue == 0) {
            setCountdownLabel("Starting Game…");
        } else if (countdownValue > 0){
            // The plural suffix is dropped only for exactly 1.
            setCountdownLabel(String.format("Starting in %d Second%s", countdownValue, countdownValue == 1 ? "" : "s"));
        }

        if (countdownValue <= -5) {
            invalidateAutoplayCountdownTimer();
            // Countdown has run out; clear the label
            setCountdownLabel("");
        } else {
            countdownValue--;
        }
    }

    protected void setCountdownLabel(String text) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.textViewCountdown)).setText(text);
        }
    }

    protected void stopCountdown() {
        invalidateAutoplayCountdownTimer();
    }

    /**
     * Cancelling also nulls the field, so a later startCountdown begins again from ten.
     */
    protected void invalidateAutoplayCountdownTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    // Fade out while the chat fragment is shown, except when matchmaking.
    public void chatFragmentDidResume(Notification notification) {
        if (multiplayerState.isMatchmaking()) {
            return;
        }
        // Posting with zero delay to the main looper runs the fade on the UI thread after the
        // current message; getView is checked again then because the view may be gone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    getView().animate().alpha(0);
                }
            }
        }, 0);
    }

    public void chatFragmentDidPause(Notification notification) {
        // Restores full opacity; unlike the fade-out, this also runs while matchmaking.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    getView().animate().alpha(1);
                }
            }
        }, 0);
    }

    /**
     * Setters for the injected collaborators. A notification center set after construction does
     * not receive the observers registered in the constructor, and onDestroy removes them from
     * whichever center is set at that time.
     */
    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> delegate) {
        this.multiplayerUIDelegate = delegate;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

    @Override
    public void onDestroy() {
        // Removes the observers added in the constructor so the notification center stops calling
        // into this fragment after destruction.
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
