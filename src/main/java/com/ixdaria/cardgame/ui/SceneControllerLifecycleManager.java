/*
 * Drives the scene-graph lifecycle of every SceneController. When the OpenGLInitialized
 * notification arrives, each controller in the globally registered SceneControllers list gets its
 * initializeSceneGraph call. Showing, hiding and resetting graphics are broadcast as notifications
 * for the controllers to act on. Each of these steps runs inside a scene transaction, so all
 * changes made during it are committed together. The controller fields are filled by injection,
 * but the methods here reach controllers only through the list and the notifications.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.scenecontrollers.AutoplayMessageController;
import com.ixdaria.cardgame.ui.scenecontrollers.DealerChipController;
import com.ixdaria.cardgame.ui.scenecontrollers.DebugSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.scenecontrollers.PlayerMessageController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.scenecontrollers.UISceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.UserMessageController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CardGameType fixes the game type shared by the generic controller fields.
 */
public class SceneControllerLifecycleManager<CardGameType extends CardGame<?, ?>> {
	
	private static final Logger logger = LoggerFactory.getLogger("SceneControllerLifecycleManager");
	
	private AutoplayMessageController autoplayMessageController;
	private DealerChipController<CardGameType> dealerChipController;
	private DebugSceneController debugSceneController;
	private DeckController<CardGameType> deckController;
	private HandController<CardGameType> handController;
	private NotificationCenter notificationCenter;
	private PlayerMessageController<CardGameType> playerMessageController;
	private Scene scene;
	private ScoreDisplayController<CardGameType> scoreDisplayController;
	private TableController tableController;
	private UISceneController uiSceneController;
	private UserMessageController userMessageController;
	
	public SceneControllerLifecycleManager() {
		super();
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "AutoplayMessageController", "autoplayMessageController");
		DependencyInjector.requestInjection(this, "DealerChipController", "dealerChipController");
		DependencyInjector.requestInjection(this, "DebugSceneController", "debugSceneController");
		DependencyInjector.requestInjection(this, "DeckController", "deckController");
		DependencyInjector.requestInjection(this, "HandController", "handController");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "PlayerMessageController", "playerMessageController");
		DependencyInjector.requestInjection(this, "Scene", "scene");
		DependencyInjector.requestInjection(this, "ScoreDisplayController", "scoreDisplayController");
		DependencyInjector.requestInjection(this, "TableController", "tableController");
		DependencyInjector.requestInjection(this, "UserMessageController", "userMessageController");
		DependencyInjector.requestInjection(this, "UISceneController", "uiSceneController");
		
		// Uses the notificationCenter injected above, so that injection must be complete before
		// this line. Controller initialization is deferred until OpenGLInitialized is posted, not
		// run here.
		notificationCenter.addObserver(new NotificationObserver() {
			@Override
			public void notificationPosted(Notification notification) {
				// initialize all scene controllers once OpenGL is ready
				initializeSceneControllers();
			}
		}, "OpenGLInitialized");
	}
	
	public void initializeSceneControllers() {
		logger.debug("Initializing all SceneControllers...");
		scene.startTransaction();
		try {
			// Each SceneController adds itself to this list in its constructor, so only
			// controllers built before the notification get initialized. The cast is unchecked.
			for (SceneController controller : (List<SceneController>)DependencyInjector.getObjectWithGlobalId("SceneControllers")) {
				try {
					controller.initializeSceneGraph();
				} catch (Throwable t) {
					// Logs which controller failed and rethrows, so the first failure ends the
					// loop and later controllers are not initialized.
					logger.error("Error initializing SceneController: " + controller, t);
					throw t;
				}
			}
		} finally {
			// Commits even when a controller throws, so the scene is not left with an open
			// transaction.
			scene.commitTransaction();
		}
	}
	
	public void showGraphics() {
		scene.startTransaction();
		
		try {
			// Observers make their changes while the transaction is open; the finally block
			// commits even if one of them throws.
			notificationCenter.postNotification("ShowGraphicsNotification", this, null);
		} finally {
			scene.commitTransaction();
		}
	}
	
	public void hideGraphics() {
		scene.startTransaction();

		try {
			// Same pattern as showGraphics: observers hide their nodes inside one transaction,
			// committed even on failure.
			notificationCenter.postNotification("HideGraphicsNotification", this, null);
		} finally {
			scene.commitTransaction();
		}
	}
	
	/**
	 * Resets all graphics that reflect the state of the game.
	 */
	public void resetGraphics() {
		// Controllers reset their game-state graphics while the transaction is open, and the
		// commit applies all of those changes together.
		scene.startTransaction();
		
		notificationCenter.postNotification("ResetGraphicsNotification", this, null); 
		
		scene.commitTransaction();
	}
	
	public void setAutoplayMessageController(AutoplayMessageController autoplayMessageController) {
		this.autoplayMessageController = autoplayMessageController;
	}
	
	public void setDealerChipController(DealerChipController<CardGameType> dealerChipController) {
		this.dealerChipController = dealerChipController;
	}
	
	public void setDebugSceneController(DebugSceneController debugSceneController) {
		this.debugSceneController = debugSceneController;
	}
	
	public void setDeckController(DeckController<CardGameType> deckController) {
		this.deckController = deckController;
	}
	
	public void setHandController(HandController<CardGameType> handController) {
		this.handController = handController;
	}
	
	public void setPlayerMessageController(PlayerMessageController<CardGameType> playerMessageController) {
		this.playerMessageController = playerMessageController;
	}
	
	public void setScoreDisplayController(ScoreDisplayController<CardGameType> scoreDisplayController) {
		this.scoreDisplayController = scoreDisplayController;
	}
	
	public void setTableController(TableController tableController) {
		this.tableController = tableController;
	}
	
	public void setUserMessageController(UserMessageController userMessageController) {
		this.userMessageController = userMessageController;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public void setUiSceneController(UISceneController uiSceneController) {
		this.uiSceneController = uiSceneController;
	}
	
	public void setScene(Scene scene) {
		this.scene = scene;
	}
}
