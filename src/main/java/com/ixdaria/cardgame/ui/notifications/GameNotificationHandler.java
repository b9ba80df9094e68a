/*
 * Base class for objects that each react to one named game notification. GameNotificationProcessor
 * keys a handler by getHandledNotificationName and calls handle, which runs an optional pre hook,
 * then the required subclass work inside a scene transaction, then an optional post hook. The
 * constructor asks DependencyInjector for the processor, analytics, key-value store, game, local
 * player, scene controllers, achievement collaborators and scene, so subclasses reach all of them
 * through protected fields. A shared helper shows the achievements earned for a notification and
 * returns a Finishable from the display controller.
 */
package com.ixdaria.cardgame.ui.notifications;

import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.ui.AchievementDisplayDelegate;
import com.ixdaria.achievements.ui.AchievementNotificationDisplayController;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.CardGameUIDelegate;
import com.ixdaria.cardgame.ui.scenecontrollers.DealerChipController;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.GameEndSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.PlayerMessageController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.scenecontrollers.TrickController;
import com.ixdaria.cardgame.ui.scenecontrollers.UserMessageController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GameNotificationHandler handles one Notification type of a card game. It defers the game-specific logic to 
 * subclasses.
 */
public abstract class GameNotificationHandler<CardGameType extends CardGame<?, ?>> {
    
    /**
     * Logger is named by a fixed string rather than by the class; here it only traces each
     * notification as handle starts.
     */
    private static final Logger logger = LoggerFactory.getLogger("GameNotificationHandler");

    /**
     * Kept so a subclass can report completion through finishedHandlingCurrentNotification, which
     * the processor needs before it dispatches the next queued entry.
     */
    protected GameNotificationProcessor gameNotificationProcessor;

    protected Analytics analytics;

    protected AppKeyValueStore appKeyValueStore;

    protected CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;

    protected CardGameUIDelegate<CardGameType> cardGameUIDelegate;
    
	protected DealerChipController<CardGameType> dealerChipController;
	
	protected DeckController<CardGameType> deckController;

	/**
	 * Game model requested under the same "Game" id that GameNotificationQueue observes for posted
	 * notifications.
	 */
	protected CardGameType game;

	protected GameEndSceneController<CardGameType> gameEndSceneController;

	protected HandController<CardGameType> handController;

    protected Player localPlayer;

	protected PlayerMessageController<CardGameType> playerMessageController;

	protected ScoreDisplayController<CardGameType> scoreDisplayController;
	
	protected TrickController<CardGameType> trickController;
	
	protected UserMessageController userMessageController;

    protected AchievementManager achievementManager;

    protected AchievementDisplayDelegate achievementDisplayDelegate;

    protected AchievementNotificationDisplayController achievementNotificationDisplayController;

	/**
	 * Scene whose transaction wraps the subclass work in handle; it must be set before the first
	 * handle call or startTransaction dereferences null.
	 */
	protected Scene scene;
    
    /**
     * Each requestInjection pairs a global id with the name of the field to fill, while the two
     * calls passing a class (GameNotificationProcessor, Scene) name their target by type instead.
     */
    public GameNotificationHandler() {
        DependencyInjector.requestInjection(this, GameNotificationProcessor.class);

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "DealerChipController", "dealerChipController");
        DependencyInjector.requestInjection(this, "DeckController", "deckController");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "GameEndSceneController", "gameEndSceneController");
        DependencyInjector.requestInjection(this, "HandController", "handController");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "PlayerMessageController", "playerMessageController");
        DependencyInjector.requestInjection(this, "ScoreDisplayController", "scoreDisplayController");
        DependencyInjector.requestInjection(this, "TrickController", "trickController");
        DependencyInjector.requestInjection(this, "UserMessageController", "userMessageController");

        DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
        DependencyInjector.requestInjection(this, "AchievementNotificationDisplayController", "achievementNotificationDisplayController");

        DependencyInjector.requestInjection(this, Scene.class);
    }
    
    /**
     * Key under which GameNotificationProcessor.addHandler stores this handler; it must equal
     * Notification.getName() of the notifications meant for it, and a second handler returning the
     * same name replaces the first in the processor's map.
     */
    public abstract String getHandledNotificationName();
    
    public void handle(Notification notification) {
    	
        logger.trace("Handling {}", notification.getName());

		// Runs before the transaction opens, so work that must not be batched into the scene
		// change belongs in this hook.
		handleInternalPreSceneTransaction(notification);
		
		scene.startTransaction();
		
		try {
			handleInternalInsideSceneTransaction(notification);
		}
		finally {
			// Committed in finally so the scene is never left with an open transaction when the
			// subclass throws; the exception still propagates after the commit, and the post hook
			// is then skipped.
			scene.commitTransaction();
		}
		
    	// Runs only after a successful commit, so it sees the scene changes already applied.
    	handleInternalPostSceneTransaction(notification);
    }
    
    /**
     * Empty by default; subclasses override it and the post hook only when they need them.
     */
    protected void handleInternalPreSceneTransaction(Notification notification) {
    }
    
    /**
     * The one step each subclass must supply; every scene change it makes is grouped into a single
     * transaction.
     */
    protected abstract void handleInternalInsideSceneTransaction(Notification notification);
    
    protected void handleInternalPostSceneTransaction(Notification notification) {
    }

    /**
     * Merges the regular and tier achievements that the manager reports for this notification into
     * one list, lets the display delegate order it, and hands it to the display controller.
     */
    protected Finishable showAchievementsEarnedForNotification(Notification notification) {
        Map<String, Object> earnedAchievements = this.achievementManager.achievementsEarnedFromNotification(notification);

        List achievements = new ArrayList<>();
        // Both keys must map to a List, since a missing key yields null and ArrayList.addAll
        // throws NullPointerException; tier entries are appended after regular ones, but the
        // delegate's sort decides the final order.
        achievements.addAll((List)earnedAchievements.get("UserInfoCompletedAchievementsArrayKey"));
        achievements.addAll((List)earnedAchievements.get("UserInfoCompletedTierAchievementsArrayKey"));

        this.achievementDisplayDelegate.sortEarnedAchievementsForDisplay(achievements);

        // The display controller's Finishable is returned unchanged, so the caller gets whatever
        // completion signal the display provides.
        return this.achievementNotificationDisplayController.displayNotificationsForAchievements(achievements); 
    }

    /**
     * Each setter overwrites the protected field the subclasses read, so a collaborator can be
     * replaced after construction.
     */
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }
    
    public void setGameNotificationProcessor(GameNotificationProcessor gameNotificationProcessor) {
        this.gameNotificationProcessor = gameNotificationProcessor;
    }
    
    public void setDealerChipController(DealerChipController<CardGameType> dealerChipController) {
        this.dealerChipController = dealerChipController;
    }
    
    public void setDeckController(DeckController<CardGameType> deckController) {
        this.deckController = deckController;
    }
    
    public void setGameEndSceneController(GameEndSceneController<CardGameType> gameEndSceneController) {
        this.gameEndSceneController = gameEndSceneController;
    }

    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }
    
    public void setPlayerMessageController(PlayerMessageController<CardGameType> playerMessageController) {
        this.playerMessageController = playerMessageController;
    }
    
    public void setScoreDisplayController(ScoreDisplayController<CardGameType> scoreDisplayController) {
        this.scoreDisplayController = scoreDisplayController;
    }
    
    public void setTrickController(TrickController<CardGameType> trickController) {
        this.trickController = trickController;
    }
    
    public void setUserMessageController(UserMessageController userMessageController) {
        this.userMessageController = userMessageController;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGame(CardGameType game) {
        this.game = game;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public void setAchievementManager(AchievementManager achievementManager) {
        this.achievementManager = achievementManager;
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }

    public void setAchievementNotificationDisplayController(AchievementNotificationDisplayController achievementNotificationDisplayController) {
        this.achievementNotificationDisplayController = achievementNotificationDisplayController;
    }
}
