package com.ixdaria.cardgame.ui;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.notification.NotificationCenter;

/**
 * Manages a piece of a card game UI, including adding and removing nodes from the scene graph.
 * The lifecycle of objects that extend this class is that they are created, then their
 * <code>initializeSceneGraph</code> method is called, and after that, only ever persist in memory
 * in order to respond to notifications.
 * 
 */
public abstract class SceneController {
	
	protected NotificationCenter notificationCenter;
	protected AppKeyValueStore appKeyValueStore;
	protected CardGameUIDelegate<? extends CardGame> cardGameUIDelegate;
	protected Scene scene;
	
	/**
	 * The "SceneControllers" list registration is what makes SceneControllerLifecycleManager call
	 * initializeSceneGraph on every subclass once OpenGL is ready.
	 */
	public SceneController() {
		super();
		
		DependencyInjector.registerObject(this);
		DependencyInjector.registerObjectInList(this, "SceneControllers");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, "CardGameUIDelegate", "cardGameUIDelegate");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, Scene.class);
	}
	
	/**
	 * Does nothing by default. Subclasses override it, and it runs inside a scene transaction
	 * opened by the lifecycle manager.
	 */
	public void initializeSceneGraph() {
	}
	
	public void setCardGameUIDelegate(CardGameUIDelegate<? extends CardGame> cardGameUIDelegate) {
		this.cardGameUIDelegate = cardGameUIDelegate;
	}
	
	public void setNotificationCenter(NotificationCenter n) {
		this.notificationCenter = n;
	}
	
	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}
	
	public void setScene(Scene scene) {
		this.scene = scene;
	}
}
