/*
 * Runs the card game's app-level lifecycle: starting, resuming, saving and leaving single-player
 * and multiplayer games, and moving the UI between menu, table, score screen and fullscreen ads.
 * The constructor requests its collaborators from DependencyInjector and subscribes to activity
 * and gameplay notifications. Activity pause and resume are turned into GameplayDidPause and
 * GameplayDidStart, which pause or start the game notification processor and the keep-screen-on
 * flag. New and resumed games both pass through setupGame, which registers the game and its local
 * player, tilts the table and, after one second, either starts the game or announces that a saved
 * game continues. Unfinished single-player games are written as JSON to a private file stamped
 * with the app version, and only a matching stamp makes that file resumable. The shared game field
 * and the gameplayActive and atMultiplayerTable flags decide what resume and the back button do.
 */
package com.ixdaria.cardgame.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.GameNotificationProcessor;
import com.ixdaria.cardgame.ui.notifications.GameNotificationQueue;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.PlayerMessageController;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.json.JsonUnarchiver;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerNavController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;
import com.galroren.util.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the concrete game type and the hooks that build games, AI engines, the local
 * human player and the unarchiver; this base class holds the rest of the flow.
 */
public abstract class CardGameLifecycleManager<CardGameType extends CardGame<?, ?>> {

    protected static Logger logger = LoggerFactory.getLogger("CardGameLifecycleManager");

    /**
     * Key in appKeyValueStore under which saveGame stores the app version string; a saved file is
     * resumable only while this value matches the running version.
     */
    private static final String SavedGameVersionKey = "SavedGameVersionKey";

    protected MainActivity mainActivity;
    private SceneControllerLifecycleManager<CardGameType> sceneControllerLifecycleManager;
    private TableController tableController;
    private HandController<CardGameType> handController;
    private NotificationCenter notificationCenter;
    private GameNotificationProcessor gameNotificationProcessor;
    private ApiClient apiClient;
    private Analytics analytics;

    private AdHelper adHelper;
    private FullscreenAdController fullscreenAdController;

    protected AppKeyValueStore appKeyValueStore;

    private ExceptionHandler exceptionHandler;

    protected Scene scene;
    private Context context;

    /**
     * The game currently on the table, or null between games; clearCurrentGameGraphics nulls it,
     * and startNewGame, resumeGame and setGame replace it.
     */
    private CardGameType game;

    private GameDidEndNotificationHandler<CardGameType> gameDidEndNotificationHandler;

    private MultiplayerNavController multiplayerNavController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerState multiplayerState;
    private PlayerMessageController<?> playerMessageController;
    private AccountService accountService;

    // This tracks that we're *actually* playing
    private boolean gameplayActive;

    // Set while sitting at a multiplayer table
    private boolean atMultiplayerTable;

    /**
     * Set by showScores when a fullscreen ad should follow the score screen, and consumed and
     * reset by hideScores; clearCurrentGameGraphics also resets it.
     */
    protected boolean showAdAfterScores;

    public CardGameLifecycleManager() {
        // Registers this instance under its name; each following request names a dependency and
        // the field it fills, or gives only a class for the last six.
        DependencyInjector.registerObject(this, "CardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Scene", "scene");
        DependencyInjector.requestInjection(this, "TableController", "tableController");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerState", "MultiplayerState");
        DependencyInjector.requestInjection(this, "PlayerMessageController", "playerMessageController");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
        DependencyInjector.requestInjection(this, ApiClient.class);
        DependencyInjector.requestInjection(this, SceneControllerLifecycleManager.class);
        DependencyInjector.requestInjection(this, GameNotificationProcessor.class);
        DependencyInjector.requestInjection(this, GameDidEndNotificationHandler.class);

        // notificationCenter must already be filled by the requests above, or this call fails;
        // handlers are given as method-name strings, so renaming those methods breaks the wiring.
        notificationCenter.addObserver(this, "onActivityDidPause", "ActivityDidPauseNotification");
        notificationCenter.addObserver(this, "onActivityDidResume", "ActivityDidResumeNotification");
        notificationCenter.addObserver(this, "gameplayDidStart", "GameplayDidStart");
        notificationCenter.addObserver(this, "gameplayDidPause", "GameplayDidPause");

        // Both flags start false, so activity lifecycle notifications are ignored until a game
        // starts or a table is joined.
        this.gameplayActive = false;
        this.atMultiplayerTable = false;

        this.showAdAfterScores = false;
    }

    //
    // region UI Actions
    //

    public void startSinglePlayerGame() {
        // True for an unfinished in-memory single-player game or a version-matching saved file;
        // only then is the player asked whether to continue or start over.
        if (canResumeGame()) {
            AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();

            dialog.setTitle("Single Player");
            dialog.setMessage("You have a game in progress.\n\nWould you like to continue or to start a new game?");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Continue resumes from memory when a game object exists, otherwise from the
                    // saved file.
                    resumeGame();
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "New Game", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // New Game erases the saved file before building fresh players.
                    startNewSinglePlayerGame();
                }
            });

            dialog.show();
        }
        else {
            startNewSinglePlayerGame();
        }
    }

    public void onSinglePlayerButtonPressed() {
        startSinglePlayerGame();
    }

    //
    // endregion
    //

    //
    // region Lifecycle/Notification Handling
    //

    public void onActivityDidPause(Notification notification) {
        // Notifications whose object is not the main activity are ignored, so only its lifecycle
        // drives gameplay.
        if (notification.getObject() != mainActivity) {
            return;
        }

        // Forwarded only while gameplayActive, so pausing the app from the menu posts nothing.
        if (gameplayActive) {
            this.notificationCenter.postNotification("GameplayDidPause", null);
        }
    }

    public void onActivityDidResume(Notification notification) {
        if (notification.getObject() != mainActivity) {
            return;
        }

        // After backToMenu the flag is false, so resuming the activity leaves the menu as it is
        // instead of restarting gameplay.
        if (gameplayActive) {
            this.notificationCenter.postNotification("GameplayDidStart", null);
        }
    }

    public void gameplayDidStart(Notification notification) {
        // A GameplayDidStart received before the activity reports readiness is dropped, not
        // queued.
        if (mainActivity.isReadyForGameplay()) {
            gameNotificationProcessor.start();

            // Keeps the display awake while game notifications are processed; gameplayDidPause
            // clears the flag.
            mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            logger.debug("Gameplay: Started");

            // Null-checked here as in clearCurrentGameGraphics and backToMenu.
            if (fullscreenAdController != null) {
                fullscreenAdController.hideContinueButton();
            }
        }
    }

    public void gameplayDidPause(Notification notification) {
        // Runs whether or not the activity is ready, so a pause always stops notification
        // processing and releases the screen-on flag.
        gameNotificationProcessor.pause();

        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        logger.debug("Gameplay: Paused");
    }

    //
    // endregion
    //

    //
    // region Starting Games
    //

    private boolean doesSavedGameExist() {
        // Needs both the file in the app's private files directory and a matching version stamp; a
        // file written by another app version counts as absent.
        boolean result = (context.getFileStreamPath(getGameInProgressFile()).exists() && doesSavedGameMatchCurrentAppVersion());

        logger.debug("Saved game exists: " + result);

        return result;
    }

    private void startNewSinglePlayerGame() {
        analytics.cacheEvent("Gameplay/NewGameStarted", new HashMap<String, Object>() {{
            put("Context", "SinglePlayer");
        }});

        this.eraseSavedGame();

        // AI players fill West, North and East, each given the engine from a separate getAIEngine
        // call, and the local human always takes South, which updatePlayerNamesForSinglePlayerGame
        // relies on.
        List<Player> players = new ArrayList<Player>(4);

        Player player = new CardGameAsynchronousAIPlayer(getAIEngine());
        player.setPosition(PlayerPosition.West);
        players.add(player);

        player = new CardGameAsynchronousAIPlayer(getAIEngine());
        player.setPosition(PlayerPosition.North);
        players.add(player);

        player = new CardGameAsynchronousAIPlayer(getAIEngine());
        player.setPosition(PlayerPosition.East);
        players.add(player);

        player = getUIHumanPlayer();
        player.setPosition(PlayerPosition.South);
        players.add(player);

        CardGameType game = getCardGame(players);

        // Names are applied after the subclass builds the game, because they are looked up by seat
        // through it.
        updatePlayerNamesForSinglePlayerGame(game);

        startNewGame(game);
    }

    private void updatePlayerNamesForSinglePlayerGame(CardGameType game) {
        // The three AI seats take their names from stored strings, one key per seat.
        game.playerWithPosition(PlayerPosition.West).setName(appKeyValueStore.getString("ASAILeftKey"));
        game.playerWithPosition(PlayerPosition.North).setName(appKeyValueStore.getString("ASAITopKey"));
        game.playerWithPosition(PlayerPosition.East).setName(appKeyValueStore.getString("ASAIRightKey"));

        Player player = game.playerWithPosition(PlayerPosition.South);

        // The South seat must hold a CardGameUIHumanPlayer or this cast throws; a resumed game
        // relies on its saved South player having that type.
        CardGameUIHumanPlayer uiPlayer = (CardGameUIHumanPlayer) player;
        uiPlayer.setShowNameOnTable(true);

        String name = appKeyValueStore.getString("ASHumanNameKey");

        // Fallback order is stored name, then account display name, then Me. With an empty stored
        // name and a null display name, the player is named Me and the name is hidden on the
        // table.
        if (name == null || name.length() == 0) {
            name = accountService.getCurrentUserDisplayName();
        }
        if (name == null || name.length() == 0) {
            uiPlayer.setShowNameOnTable(false);
            name = "Me";
        }

        player.setName(name);
    }

    public void startNewGame(CardGameType game) {
        // Runs while the outgoing game is still in the field, so it is saved if it is an
        // unfinished single-player game.
        this.clearCurrentGameGraphics();

        this.game = game;
        logger.debug("Starting new {} player game: options={}", (game.isMultiplayer() ? "multi" : "single"), this.game.getOptions().toJson());

        // false makes setupGame call startGame after its delay instead of posting the saved-game
        // continuation.
        this.setupGame(false);

        // DEBUG: Show a fullscreen ad at the start of the game
        if (CardGameDebugConstants.StartGameWithFullscreenAd) {
            debugShowFullscreenAdAtStartOfGame();
        }
    }

    private void continueCurrentlyActiveGame() {
        // Used only for a game already in memory: no new notification queue or registrations, just
        // the table tilt, menu hide, gameplay flag and GameplayDidStart.
        scene.startTransaction();

        this.tableController.tiltToGameplayAngle();

        scene.commitTransaction();

        mainActivity.hideMenu();

        // Set before posting so onActivityDidPause and onActivityDidResume forward later lifecycle
        // changes.
        gameplayActive = true;

        this.notificationCenter.postNotification("GameplayDidStart", null);

        analytics.cacheEvent("Pageview", new HashMap<String, Object>() {{
            put("Page", "Gameplay");
            put("Context", "Singleplayer");
        }});
    }

    public boolean canResumeGame() {
        // An in-memory game that is finished or multiplayer falls through to the saved-file check
        // rather than making this false outright.
        return (game != null && (!game.isGameOver() && !game.isMultiplayer())) || doesSavedGameExist();
    }

    public boolean canResumeMultiplayerGame() {
        // Needs an unfinished multiplayer game in memory that is the same instance
        // multiplayerState holds, compared by identity.
        return (game != null && (!game.isGameOver() && game.isMultiplayer()) && multiplayerState.getGame() == this.game);
    }

    public void resumeGame() {
        logger.trace("Resuming game...");

        if (game == null) {
            logger.trace("Game object is null, loading from disk to resume");

            analytics.cacheEvent("Gameplay/GameResumedFromDisk", new HashMap<String, Object>());

            // No game in memory, so load the game from persisted state
            try {
                // loadSavedGame reports parse failures as RuntimeException; the error is passed to
                // the exception handler and a new game starts once the user presses Ok.
                this.game = this.loadSavedGame();
            } catch (RuntimeException e) {
                exceptionHandler.handleException(e);

                AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();

                dialog.setTitle("Error");
                dialog.setMessage("There was an error loading your game in progress and a new game will now be started.\n\nWe're sorry for the inconvenience.");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startNewSinglePlayerGame();
                    }
                });

                dialog.show();

                return;
            }

            // Names and speed come from current preferences rather than the saved file, so changes
            // made since saving take effect.
            this.updatePlayerNamesForSinglePlayerGame(this.game);
            this.updatePresentationOptions(this.game);

            // Goes through setupGame with isContinue true, so the game is announced with
            // SavedGameDidContinueNotification instead of being started again.
            this.continueGameFromSavedState();
        }
        else {
            logger.trace("Game object exists, resuming from memory");

            analytics.cacheEvent("Gameplay/ActiveGameResumed", new HashMap<String, Object>());

            // Multiplayer games keep the names they already have.
            if (!this.game.isMultiplayer()) {
                this.updatePlayerNamesForSinglePlayerGame(this.game);
            }

            // backToMenu hides graphics without clearing the game, so they are shown again before
            // play continues.
            this.sceneControllerLifecycleManager.showGraphics();
            this.updatePresentationOptions(this.game);
            this.continueCurrentlyActiveGame();

            // Cards become selectable in a separate scene transaction after GameplayDidStart has
            // been posted.
            scene.startTransaction();
            this.handController.makeCardsSelectable();
            scene.commitTransaction();

            this.showGameButtons(this.game.isMultiplayer());

            if (!this.game.isMultiplayer()) {
                mainActivity.setPlayingSinglePlayerGame(true);
            }
        }
    }

    /**
     * Shares the resume path; with a multiplayer game in memory this takes the in-memory branch
     * and shows the multiplayer buttons.
     */
    public void resumeMultiplayerGame() {
        this.resumeGame();
    }

    protected void updatePresentationOptions(CardGameType game) {
        if (!game.isMultiplayer()) {
            // The stored speed is a percentage: a stored 150 becomes 1.5f, the float cast avoiding
            // integer division that would give 1. The value is written to the game field, and
            // multiplayer games keep their own speed.
            this.game.getOptions().setGameSpeed((float) this.appKeyValueStore.getInt("ASGameSpeedKey") / 100);
        }
    }

    private void continueGameFromSavedState() {
        this.setupGame(true);
    }

    private void setupGame(final boolean isContinue) {
        // A fresh GameNotificationQueue is registered under the same name on every setup, new or
        // continued.
        DependencyInjector.registerObject(new GameNotificationQueue(), "GameNotificationQueue");

        // gameplayActive is set before GameplayDidStart is posted, as in
        // continueCurrentlyActiveGame.
        this.gameplayActive = true;

        this.notificationCenter.postNotification("GameplayDidStart", null);

        Player localPlayer = null;
        // The first CardGameUIHumanPlayer found becomes the local player; if there is none, null
        // is registered as LocalPlayer.
        for (Player player : game.getPlayers()) {
            if (player instanceof CardGameUIHumanPlayer) {
                localPlayer = player;
                break;
            }
        }

        // Both registrations are made before the delayed start below runs.
        DependencyInjector.registerObject(this.game, "Game");
        DependencyInjector.registerObject(localPlayer, "LocalPlayer");

        // Wait a second before starting or continuing the game
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the game field when the delay fires, not when it was scheduled, so a game
                // swapped within that second is the one started or continued.
                if (isContinue) {
                    notificationCenter.postNotification("SavedGameDidContinueNotification", CardGameLifecycleManager.this.game, null);
                } else {
                    CardGameLifecycleManager.this.game.startGame();
                }
            }
        }, 1000);

        mainActivity.hideMenu();

        if (!game.isMultiplayer()) {
            mainActivity.setPlayingSinglePlayerGame(true);
        }

        // The tilt is wrapped in a scene transaction, like every other tilt in this class.
        scene.startTransaction();
        tableController.tiltToGameplayAngle();
        scene.commitTransaction();

        analytics.cacheEvent("Pageview", new HashMap<String, Object>() {{
            put("Page", "Gameplay");
            put("Context", "Singleplayer");
        }});
    }

    //
    // endregion
    //

    //
    // region Saving/Loading Games
    //

    private void clearCurrentGameGraphics() {
        // Only an unfinished single-player game is saved; finished or multiplayer games are
        // dropped without writing the file.
        if (this.game != null && !this.game.isMultiplayer() && !this.game.isGameOver()) {
            this.saveGame(this.game);
        }

        // Cleared before hideScores so that call continues straight away instead of trying to show
        // an ad for a game being removed.
        this.showAdAfterScores = false;

        this.hideScores();
        this.sceneControllerLifecycleManager.resetGraphics();
        this.sceneControllerLifecycleManager.hideGraphics();

        // From here on, canResumeGame depends only on the saved file.
        this.game = null;

        if (this.fullscreenAdController != null) {
            this.fullscreenAdController.hideContinueButton();
        }
    }

    private CardGameType loadSavedGame() {
        // A version mismatch returns null rather than throwing.
        if (!this.doesSavedGameMatchCurrentAppVersion()) {
            logger.error("No system version match. (CurrentVersion=" + AndroidUtils.getAppVersion().toString() + ", SavedVersion=" + appKeyValueStore.getString(SavedGameVersionKey) + ")");

            return null;
        }

        String json = FileUtils.readFileToString(this.getGameInProgressFile(), context);

        logger.debug("loadSavedGame JSON: " + json);

        try {
            JsonUnarchiver unarchiver = this.getJsonArchiver();
            unarchiver.parseJson(json);

            // The cast is unchecked: CardGameType erases to its bound CardGame, so only that bound
            // is checked at runtime.
            CardGameType localGame = (CardGameType) unarchiver.decodeRootObject();

            return localGame;
        } catch (RuntimeException e) {
            // The full JSON goes with the log entry, and the error is rethrown wrapped so the
            // RuntimeException handler in resumeGame takes over.
            apiClient.log("DebugData/ErrorParsingSavedGameJson", "Error parsing saved-game JSON, JSON=" + json);
            throw new RuntimeException("Error parsing saved-game JSON", e);
        }
    }

    //
    // endregion
    //

    //
    // region Subclass Hooks
    //

    protected abstract CardGameType getCardGame(List<Player> players);

    protected abstract Class<CardGameType> getCardGameClass();

    protected abstract CardGameAIEngine<CardGameType> getAIEngine();

    /**
     * Must return a CardGameUIHumanPlayer, since setupGame finds the local player by that type and
     * the South seat is cast to it.
     */
    protected abstract CardGameUIHumanPlayer<CardGameType> getUIHumanPlayer();

    /**
     * Returns the JsonUnarchiver that loadSavedGame uses to decode the saved file.
     */
    public abstract JsonUnarchiver getJsonArchiver();

    //
    // endregion
    //

    //
    // region UI Methods
    //

    public void hideGameButtons() {
        mainActivity.hideHomeButton(true);
        mainActivity.hideMultiplayerGameOptionsButton(true);
        mainActivity.hideChatButton(true);
    }

    public void showGameButtons(boolean isMultiplayer) {
        // Multiplayer shows the options and chat buttons and hides Home; single player only shows
        // Home and leaves the multiplayer buttons as they are.
        if (isMultiplayer) {
            mainActivity.hideHomeButton(true);
            mainActivity.showMultiplayerGameOptionsButton(true);
            mainActivity.showChatButton(true);
        }
        else {
            mainActivity.showHomeButton(true);
        }
    }

    private boolean doesSavedGameMatchCurrentAppVersion() {
        // Compared as plain strings: a save stamped 2.3 is rejected under 2.4, and a null stamp
        // never matches.
        String appVersion = AndroidUtils.getAppVersion().toString();
        String savedVersion = appKeyValueStore.getString(SavedGameVersionKey);

        return (savedVersion != null && appVersion.equals(savedVersion));
    }

    public void saveGame(CardGameType game) {
        // The whole game is encoded with the game itself as the root object.
        JsonArchiver archiver = new JsonArchiver();
        archiver.encodeRootObject(game);

        FileUtils.writeStringToFile(archiver.toString(), this.getGameInProgressFile(), context);

        // The version is stamped only after the file write returns, so the stamp describes the
        // file now on disk.
        appKeyValueStore.setString(SavedGameVersionKey, AndroidUtils.getAppVersion().toString());
    }

    public void eraseSavedGame() {
        // Context.deleteFile returns false when the file is absent; the result is ignored, so
        // erasing with no save has no effect.
        context.deleteFile(this.getGameInProgressFile());
    }

    private String getGameInProgressFile() {
        // Fixed name in the app's private files directory, shared by save, load, existence check
        // and erase.
        return "gameInProgress.json";
    }

    public void backToMenu() {
        // Graphics are hidden but the game field is kept, so an unfinished single-player game can
        // still be resumed from memory.
        this.sceneControllerLifecycleManager.hideGraphics();

        multiplayerNavController.closeMultiplayerMenu();

        mainActivity.showMenu();

        mainActivity.hideMultiplayerGameOptions();
        mainActivity.hideChat();

        mainActivity.setPlayingSinglePlayerGame(false);

        this.hideGameButtons();

        if (this.fullscreenAdController != null) {
            this.fullscreenAdController.hideContinueButton();
        }

        this.tiltToMenuAngle();

        // Both flags are cleared before GameplayDidPause is posted, so later activity resumes no
        // longer restart gameplay.
        gameplayActive = false;
        atMultiplayerTable = false;

        this.notificationCenter.postNotification("GameplayDidPause", null);
    }

    public void tiltToMenuAngle() {
        scene.startTransaction();
        tableController.tiltToMenuAngle();
        scene.commitTransaction();
    }

    //
    // endregion
    //

    //
    // region Handling the backbutton press
    //

    public boolean handleBackButton() {
        // Priority: an open score screen closes first; then the game-end handler may take the
        // press; then a multiplayer table is left; otherwise the menu is shown.
        if (mainActivity.isScoresVisible()) {
            this.hideScores();

            return true;
        }
        else if (gameDidEndNotificationHandler != null && gameDidEndNotificationHandler.handleBackButton()) {
            // No-op - already handled
        }
        else if (atMultiplayerTable) {
            // Back to multiplayer menu
            multiplayerUIDelegate.leaveMultiplayerTableFromUI();
        }
        else {
            // Back to the main menu
            backToMenu();
        }

        // Every branch reports the press as handled; shouldHandleBackButton is the check for
        // whether this manager wants it at all.
        return true;
    }

    public boolean shouldHandleBackButton() {
        // True while playing, while seated at a multiplayer table, or while scores are showing.
        return gameplayActive || atMultiplayerTable || mainActivity.isScoresVisible();
    }

    //
    // endregion
    //

    //
    // region Multiplayer
    //

    public void joinMultiplayerTable() {
        mainActivity.setPlayingSinglePlayerGame(false);

        // Set early so a back press from here leaves the table instead of going to the main menu.
        atMultiplayerTable = true;

        this.showGameButtons(true);

        mainActivity.hideMenu();

        // Clear the previous game from the table if no multiplayer game is running yet
        if (multiplayerState.getGame() == null) {
            this.clearCurrentGameGraphics();
        }

        multiplayerNavController.closeMultiplayerMenu();

        // Bring this activity back to the front for the multiplayer table
        Intent intent = new Intent(mainActivity, mainActivity.getClass());

        // The intent targets the main activity's own class, with flags to clear activities above
        // it and bring it forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        mainActivity.startActivity(intent);

        scene.startTransaction();
        tableController.tiltToGameplayAngle();
        scene.commitTransaction();

        // Game options appear only while no multiplayer game has started at this table.
        if (multiplayerState.getGame() == null) {
            mainActivity.showMultiplayerGameOptions(true);
        }
    }

    public void leaveMultiplayerTable(boolean showMenu) {
        // A multiplayer game is cleared without saving, since clearCurrentGameGraphics saves only
        // single-player games.
        this.clearCurrentGameGraphics();
        this.hideGameButtons();

        atMultiplayerTable = false;

        // With showMenu false the multiplayer menu is not reopened.
        if (showMenu) {
            multiplayerNavController.returnToMultiplayerMenu();
        }

        mainActivity.hideMultiplayerGameOptions();
        mainActivity.hideChat();
    }

    public void playerDisconnected(Player player) {
        // Ignored when no game is on the table; the alert is given the current game speed.
        if (game != null) {
            scene.startTransaction();
            playerMessageController.displayAlert("Left Game", player, game.getOptions().getGameSpeed());
            scene.commitTransaction();
        }
    }

    //
    // endregion
    //

    //
    // region Ads
    //

    public void showScores(boolean adTriggered) {
        // game must be non-null here. An ad follows only if requested, ads are active and the game
        // is not over, so scores shown after the final hand never lead to one.
        this.showAdAfterScores = (adTriggered) && adHelper.isAdvertisingActive() && !game.isGameOver();

        scene.runInTransaction(new Runnable() {
            public void run() {
                handController.makeCardsUnselectable();
            }
        });

        // Cards stay unselectable and notification processing stays stopped until hideScores
        // continues the game.
        gameNotificationProcessor.pause();

        this.notificationCenter.postNotification("GameplayDidPause", null);

        mainActivity.showScores();
    }

    public void hideScores() {
        mainActivity.hideScores();

        // Undoes showScores: cards become selectable again and GameplayDidStart is posted, which
        // restarts processing if the activity is ready.
        final Runnable continueGameCallback = new Runnable() {
            public void run() {
                scene.runInTransaction(new Runnable() {
                    public void run() {
                        handController.makeCardsSelectable();
                    }
                });

                notificationCenter.postNotification("GameplayDidStart", null);
            }
        };

        if (showAdAfterScores) {
            // Reset before the ad is requested, so a second hideScores call continues the game
            // instead of requesting another ad.
            showAdAfterScores = false;

            // We will show an advertisement here
            Function<Boolean> displayCallback = new Function<Boolean>() {
                @Override
                public void run(Boolean success) {
                    if (!success) {
                        // The ad was not shown, so continue the game
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                continueGameCallback.run();
                            }
                        });
                    }
                }
            };

            // A failed display and a dismissal both post continueGameCallback to the main looper,
            // so the scene work runs on the main thread whichever thread the ad controller calls
            // back on.
            final Runnable dismissCallback = new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(continueGameCallback);
                }
            };

            HashMap<String, Object> params = new HashMap<>();
            params.put("AdContext", "EndOfHand");
            // Multiplayer is reported as false when no game is present.
            params.put("Multiplayer", game != null ? game.isMultiplayer() : false);

            // Not null-checked here; this runs only after showScores set showAdAfterScores.
            fullscreenAdController.tryShowFullscreenAd(params, displayCallback, dismissCallback);
        }
        else {
            // With no ad pending, the game continues synchronously.
            continueGameCallback.run();
        }
    }

    private void debugShowFullscreenAdAtStartOfGame() {
        // Debug path: notification processing is paused before an ad is requested at the start of
        // the game.
        gameNotificationProcessor.pause();

        HashMap<String, Object> params = new HashMap<>();
        params.put("RequestType", "EndOfTrick");
        params.put("TricksLeft", 3);
        params.put("AdContext", "AdTester");
        params.put("Multiplayer", game.isMultiplayer());

        final Runnable continueGameCallback = new Runnable() {
            public void run() {
                scene.runInTransaction(new Runnable() {
                    public void run() {
                        handController.makeCardsSelectable();
                    }
                });
                notificationCenter.postNotification("GameplayDidStart", null);
            }
        };

        final Function<Boolean> displayCallback = new Function<Boolean>() {
            @Override
            public void run(Boolean success) {
                if (!success) {
                    // The ad was not shown, so continue the game
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            continueGameCallback.run();
                        }
                    });
                }
            }
        };

        final Runnable dismissCallback = new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(continueGameCallback);
            }
        };

        // The ad is requested first and shown from the request callback; the show attempt happens
        // whatever the request result, with its own AdContext params.
        fullscreenAdController.requestFullscreenAd(params, new Function<Boolean>() {
            @Override
            public void run(Boolean success) {
                HashMap<String, Object> params = new HashMap<String, Object>() {{
                    put("AdContext", "AdTester");
                }};

                fullscreenAdController.tryShowFullscreenAd(params, displayCallback, dismissCallback);
            }
        });
    }

    //
    // endregion
    //

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setSceneControllerLifecycleManager(SceneControllerLifecycleManager sceneControllerLifecycleManager) {
        this.sceneControllerLifecycleManager = sceneControllerLifecycleManager;
    }

    public void setTableController(TableController tableController) {
        this.tableController = tableController;
    }

    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setGameNotificationProcessor(GameNotificationProcessor gameNotificationProcessor) {
        this.gameNotificationProcessor = gameNotificationProcessor;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setGame(CardGameType game) {
        // Replaces the game directly, without saving it or clearing graphics as startNewGame does.
        this.game = game;
    }

    public void setGameDidEndNotificationHandler(GameDidEndNotificationHandler<CardGameType> gameDidEndNotificationHandler) {
        this.gameDidEndNotificationHandler = gameDidEndNotificationHandler;
    }

    public void setMultiplayerNavController(MultiplayerNavController multiplayerNavController) {
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setPlayerMessageController(PlayerMessageController<?> playerMessageController) {
        this.playerMessageController = playerMessageController;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
