/*
 * Holds the shared state of one scene: an animator, the root node, and four name-keyed lookups,
 * one each for single nodes, single objects, node groups and object groups. The constructor starts
 * every lookup as an empty concurrent map. The getters return the live maps rather than copies, so
 * callers add and remove entries on the shared state directly. The setters replace a whole map
 * reference at once.
 */
package com.ixdaria.mobilestorm.scenegraph;

import com.ixdaria.mobilestorm.animation.Animator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SceneState {
    private Animator animator;

    private SceneNode rootSceneNode;

    private Map<String, SceneNode> sceneNodesByName;
    private Map<String, SceneObject> sceneObjectsByName;

    /**
     * Each group name maps to a list the caller supplies; the concurrent map covers key lookups
     * only, not changes made inside a list.
     */
    private Map<String, List<SceneNode>> sceneNodeGroupsByName;
    private Map<String, List<SceneObject>> sceneObjectGroupsByName;

    public SceneState() {
        // ConcurrentHashMap rejects null keys and values, so putting a null name or entry throws
        // NullPointerException while these default maps are in place.
        this.sceneNodesByName = new ConcurrentHashMap<String, SceneNode>();
        this.sceneObjectsByName = new ConcurrentHashMap<String, SceneObject>();

        this.sceneNodeGroupsByName = new ConcurrentHashMap<String, List<SceneNode>>();
        this.sceneObjectGroupsByName = new ConcurrentHashMap<String, List<SceneObject>>();
    }

    public Animator getAnimator() {
        return animator;
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    public SceneNode getRootSceneNode() {
        return rootSceneNode;
    }

    public void setRootSceneNode(SceneNode rootSceneNode) {
        this.rootSceneNode = rootSceneNode;
    }

    public Map<String, SceneNode> getSceneNodesByName() {
        return sceneNodesByName;
    }

    public void setSceneNodesByName(Map<String, SceneNode> sceneNodesByName) {
        this.sceneNodesByName = sceneNodesByName;
    }

    public Map<String, SceneObject> getSceneObjectsByName() {
        return sceneObjectsByName;
    }

    public void setSceneObjectsByName(Map<String, SceneObject> sceneObjectsByName) {
        this.sceneObjectsByName = sceneObjectsByName;
    }

    public Map<String, List<SceneNode>> getSceneNodeGroupsByName() {
        return sceneNodeGroupsByName;
    }

    public void setSceneNodeGroupsByName(Map<String, List<SceneNode>> sceneNodeGroupsByName) {
        this.sceneNodeGroupsByName = sceneNodeGroupsByName;
    }

    public Map<String, List<SceneObject>> getSceneObjectGroupsByName() {
        return sceneObjectGroupsByName;
    }

    public void setSceneObjectGroupsByName(Map<String, List<SceneObject>> sceneObjectGroupsByName) {
        this.sceneObjectGroupsByName = sceneObjectGroupsByName;
    }
}
