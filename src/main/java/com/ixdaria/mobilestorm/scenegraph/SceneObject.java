/*
 * Provides the base for anything drawn inside a SceneNode: subclasses implement render, and the
 * node calls it each frame while the object is visible. Name, group and visibility changes are
 * passed on to the Scene only while registeredWithScene is true. Ray picking calls
 * getRayIntersection, which by default never reports a hit.
 */
package com.ixdaria.mobilestorm.scenegraph;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

public abstract class SceneObject {

	protected NotificationCenter notificationCenter;
	
	protected Scene scene;
	
	protected SceneNode sceneNode;
	
	protected Set<String> names;
	protected Set<String> groupNames;
	
	protected boolean registeredWithScene;
	
	protected boolean visible;
	
	protected boolean intersectable;
	
	public SceneObject() {
		// Passes the injector this instance, a dependency name and the target field name.
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		
		// Plain HashSets, unlike SceneNode's synchronized sets, so concurrent changes to names
		// need outside coordination.
		this.names = new HashSet<String>();
		this.groupNames = new HashSet<String>();
		
		registeredWithScene = false;
		
		visible = true;
		intersectable = true;
	}
	
	/**
	 * Called by SceneNode.render with the owning node's transform already pushed, and only when
	 * isVisible is true.
	 */
	public abstract void render(MatrixStack matrixStack);
	
	public void setup() {
	}
	
	public void addName(String name) {
		names.add(name);
		
		if (registeredWithScene) {
			scene.addSceneObjectName(this, name);
		}
	}
	
	public void removeName(String name) {
		names.remove(name);
		
		if (registeredWithScene) {
			scene.removeSceneObjectName(name);
		}
	}
	
	public void addToGroup(String groupName) {
		groupNames.add(groupName);
		
		if (registeredWithScene) {
			scene.addSceneObjectToGroup(this, groupName);
		}		
	}
	
	public void removeFromGroup(String groupName) {
		groupNames.remove(groupName);
		
		if (registeredWithScene) {
			scene.removeSceneObjectFromGroup(this, groupName);
		}		
	}
	
	/**
	 * Only asks the scene for a redraw; objects have no cached matrix to invalidate.
	 */
	protected void setNeedsToBeRendered() {
		if (registeredWithScene) {
			scene.setNeedsToBeRendered(true);
		}
	}
	
	/**
	 * Returning null means no hit, so subclasses that don't override this can never be picked,
	 * even when intersectable.
	 */
	public SceneObjectHit getRayIntersection(Ray ray) {
		return null;
	}
	
	//
	// Lifecycle callbacks
	//
	
	protected void addedToSceneNode() {
	}
	
	//
	// Getters/Setters
	//
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public Scene getScene() {
		return scene;
	}
	
	public void setScene(Scene scene) {
		this.scene = scene;
	}
	
	public SceneNode getSceneNode() {
		return sceneNode;
	}
	
	public void setSceneNode(SceneNode sceneNode) {
		this.sceneNode = sceneNode;
	}
	
	public Set<String> getNames() {
		return names;
	}
	
	public void setNames(Set<String> names) {
		this.names = names;
	}
	
	public Set<String> getGroupNames() {
		return groupNames;
	}
	
	public void setGroupNames(Set<String> groupNames) {
		this.groupNames = groupNames;
	}
	
	public boolean isRegisteredWithScene() {
		return registeredWithScene;
	}
	
	public void setRegisteredWithScene(boolean registeredWithScene) {
		this.registeredWithScene = registeredWithScene;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
		
		setNeedsToBeRendered();
	}
	
	public boolean isIntersectable() {
		return intersectable;
	}
	
	/**
	 * Affects only picking, so unlike setVisible it requests no redraw.
	 */
	public void setIntersectable(boolean intersectable) {
		this.intersectable = intersectable;
	}
	
	/**
	 * Writes the runtime subclass name, and adds groups only when there are any.
	 */
	public JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.put("type", getClass().getSimpleName());
		jsonObject.put("sceneObjectNames", names.toString());
		jsonObject.put("visible",  visible);
		jsonObject.put("intersectable", intersectable);
		if (!groupNames.isEmpty()) {
			jsonObject.put("groups", groupNames.toString());
		}
		
		return jsonObject;
	}
	
	@Override
	public String toString() {
		return String.format("SceneObject(names=%s)", names);
	}
}
