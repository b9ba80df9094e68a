/*
 * Maintains a tree of transform nodes, each holding its own scene objects and child nodes.
 * Rendering walks the tree depth-first, pushing each node's transform onto a MatrixStack, drawing
 * its visible objects and then its visible children. Position, rotation, scale and visibility
 * setters only mark the transform dirty; the matrix is rebuilt on the next render, which also
 * records the resulting model-view matrix. World-position queries and ray picking read that
 * recorded matrix, so they reflect the last rendered frame. Tree, object, name and group changes
 * are passed on to the owning Scene only while registeredWithScene is true.
 */
package com.ixdaria.mobilestorm.scenegraph;

import android.opengl.Matrix;

import com.ixdaria.mobilestorm.util.Ray;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.galroren.util.Function;
import com.galroren.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneNode {

	private final static Logger logger = LoggerFactory.getLogger("SceneNode");
	
	/**
	 * Guards only the children list, apart from sceneObjectsLock, so a thread can hold one lock
	 * while taking the other during traversal.
	 */
	private ReadWriteLock childrenLock;
	
	private ReadWriteLock sceneObjectsLock;
	
	private List<SceneNode> children;
	
	private List<SceneObject> sceneObjects;
	
	private Scene scene;
	
	private SceneNode parent;
	
	private Set<String> names;
	
	private Set<String> groupNames;
	
	/**
	 * Model-view matrix as it stood after this node was pushed during the last render; all zeros
	 * until the first render.
	 */
	private float[] lastFrameModelViewMatrix;
	
	/**
	 * Holds the value popModelMatrix returned after the last rebuild, so later frames can use
	 * popModelMatrixWithKnownInverse; null whenever worldMatrix has just been rebuilt.
	 */
	private float[] inverseWorldMatrix;
	
	private float[] worldMatrix;
	
	private float xPos;
	
	private float yPos;
	
	private float zPos;
	
	private float xScale;
	
	private float yScale;
	
	private float zScale;
	
	private float rollAngle;
	
	private float pitchAngle;
	
	private float yawAngle;
	
	private boolean visible;
	
	/**
	 * Set by every transform or visibility change and cleared only in render, so setters stay
	 * cheap and the matrix is rebuilt at most once per frame.
	 */
	private boolean dirtyModelMatrix;
	
	/**
	 * Gates every call into scene; while true, scene must be non-null or those calls fail.
	 */
	private boolean registeredWithScene;
	
	public SceneNode() {
		childrenLock = new ReentrantReadWriteLock();
		sceneObjectsLock = new ReentrantReadWriteLock();
		
		children = new ArrayList<SceneNode>();
		sceneObjects = new ArrayList<SceneObject>();
		
		names = Collections.synchronizedSet(new HashSet<String>());
		groupNames = Collections.synchronizedSet(new HashSet<String>());
		
		lastFrameModelViewMatrix = new float[16];
		worldMatrix = new float[16];
		
		xScale = 1.0f;
		yScale = 1.0f;
		zScale = 1.0f;
		
		visible = true;
		registeredWithScene = false;
		
		dirtyModelMatrix = true;
	}
	
	/**
	 * Caller must pass a stack whose push and pop stay balanced: this pushes once and pops once,
	 * with all descendants rendered in between.
	 */
	public void render(MatrixStack matrixStack) {

		// The product is S·T·Rz·Rx·Ry, so the translation is scaled too: xScale 2 with xPos 3
		// places the origin at x 6 in the parent frame.
		if (dirtyModelMatrix) {	
			Matrix.setIdentityM(worldMatrix, 0);
			
			Matrix.scaleM(worldMatrix, 0, xScale, yScale, zScale);
			Matrix.translateM(worldMatrix, 0, xPos, yPos, zPos);
			
			Matrix.rotateM(worldMatrix, 0, rollAngle, 0.0f, 0.0f, 1.0f);
			Matrix.rotateM(worldMatrix, 0, pitchAngle, 1.0f, 0.0f, 0.0f);
			Matrix.rotateM(worldMatrix, 0, yawAngle, 0.0f, 1.0f, 0.0f);
			
			inverseWorldMatrix = null;
			dirtyModelMatrix = false;
		}
		
		try { 
			// A copy is pushed so the stack never shares the array that the next rebuild
			// overwrites in place.
			matrixStack.pushModelMatrix(Arrays.copyOf(worldMatrix, worldMatrix.length));
		} catch (Throwable t) {
			throw new RuntimeException("MatrixStack Error: Source=" + this, t);
		}
		
		// Identity times the model-view matrix, so this just captures the stack's current
		// model-view after this node's push.
		Matrix.setIdentityM(lastFrameModelViewMatrix, 0);
		Matrix.multiplyMM(lastFrameModelViewMatrix, 0, matrixStack.getModelViewMatrix(), 0, lastFrameModelViewMatrix, 0);
		
		// Objects are drawn before children, and invisible ones are skipped without touching their
		// own state.
		sceneObjectsLock.readLock().lock();
		try {
			for (SceneObject sceneObject : sceneObjects) {
				if (sceneObject.isVisible()) {
					sceneObject.render(matrixStack);
				}
			}
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
		
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				if (child.isVisible()) {
					child.render(matrixStack);
				}
			}
		} finally {
			childrenLock.readLock().unlock();
		}
		
		// The first pop after a rebuild stores its result, and later frames reuse it until a
		// setter marks the matrix dirty again.
		if (inverseWorldMatrix == null) {
			inverseWorldMatrix = matrixStack.popModelMatrix();
		} else {
			matrixStack.popModelMatrixWithKnownInverse(inverseWorldMatrix);
		}
	}
	
	/**
	 * Reparenting goes through the old parent's detach first, so the scene unregisters and
	 * reregisters the node. Attaching a node that is already this node's child removes it and adds
	 * it again at the end of the list.
	 */
	public void attach(SceneNode sceneNode) {
		if (sceneNode.getParent() != null) {
			sceneNode.getParent().detach(sceneNode);
		}
		
		childrenLock.writeLock().lock();
		try {
			children.add(sceneNode);
		} finally {
			childrenLock.writeLock().unlock();
		}
		
		sceneNode.setParent(this);
		
		if (registeredWithScene) {
			scene.registerSceneNode(sceneNode);
		}
	}
	
	/**
	 * Clears the parent and removes the node even if it is not in this list; List.remove just
	 * returns false in that case.
	 */
	public SceneNode detach(SceneNode sceneNode) {
		sceneNode.setParent(null);
		
		childrenLock.writeLock().lock();
		try {
			children.remove(sceneNode);
		} finally {
			childrenLock.writeLock().unlock();
		}
		
		if (registeredWithScene) {
			scene.unregisterSceneNode(sceneNode);
		}
		
		return sceneNode;
	}
	
	public void detachFromParent() {
		if (parent != null) {
			parent.detach(this);
		}
	}
	
	/**
	 * Child order decides draw order in render and visiting order in every traversal below.
	 */
	public void sortChildren(Comparator<SceneNode> comparator) {
		childrenLock.writeLock().lock();
		try {
			Collections.sort(children, comparator);
		} finally {
			childrenLock.writeLock().unlock();
		}
	}
	
	/**
	 * The hook runs after the back-reference is set, so addedToSceneNode can read getSceneNode().
	 */
	public void addSceneObject(SceneObject sceneObject) {
		sceneObjectsLock.writeLock().lock();
		try {
			sceneObjects.add(sceneObject);
		} finally {
			sceneObjectsLock.writeLock().unlock();
		}
		
		sceneObject.setSceneNode(this);
		sceneObject.addedToSceneNode();
		
		if (registeredWithScene) {
			scene.registerSceneObject(sceneObject);
		}
	}
	
	/**
	 * Unlike adding, removal calls no lifecycle hook on the object.
	 */
	public SceneObject removeSceneObject(SceneObject sceneObject) {
		sceneObjectsLock.writeLock().lock();
		try {
			sceneObjects.remove(sceneObject);
		} finally {
			sceneObjectsLock.writeLock().unlock();
		}
		
		sceneObject.setSceneNode(null);
		
		if (registeredWithScene) {
			scene.unregisterSceneObject(sceneObject);
		}
		
		return sceneObject;
	}
	
	/**
	 * Adds to the current position, while translateTo overwrites it.
	 */
	public void translate(float dx, float dy, float dz) {		
		xPos += dx;
		yPos += dy;
		zPos += dz;
		
		setNeedsToBeRendered();
	}
	
	public void translateTo(float x, float y, float z) {
		xPos = x;
		yPos = y;
		zPos = z;
		
		setNeedsToBeRendered();
	}
	
	public void roll(float angle) {
		rollAngle += angle;
		
		setNeedsToBeRendered();
	}
	
	public void pitch(float angle) {
		pitchAngle += angle;
		
		setNeedsToBeRendered();
	}
	
	public void yaw(float angle) {
		yawAngle += angle;
		
		setNeedsToBeRendered();
	}
	
	/**
	 * Multiplies the current scale, so scale(2) then scale(0.5) returns to 1, but scale(0) cannot
	 * be undone by further scale calls.
	 */
	public void scale(float scale) {
		xScale *= scale;
		yScale *= scale;
		zScale *= scale;
		
		setNeedsToBeRendered();
	}
	
	public void resetRotation() {
		rollAngle = 0.0f;
		pitchAngle = 0.0f;
		yawAngle = 0.0f;
		
		setNeedsToBeRendered();
	}
	
	public void scale(float xScale, float yScale, float zScale) {
		this.xScale *= xScale;
		this.yScale *= yScale;
		this.zScale *= zScale;
		
		setNeedsToBeRendered();
	}
	
	public void addName(String name) {
		names.add(name);
		
		if (registeredWithScene) {
			scene.addSceneNodeName(this, name);
		}
	}
	
	public void removeName(String name) {
		names.remove(name);
		
		if (registeredWithScene) {
			scene.removeSceneNodeName(name);
		}
	}
	
	public void addToGroup(String groupName) {
		groupNames.add(groupName);
		
		if (registeredWithScene) {
			scene.addSceneNodeToGroup(this, groupName);
		}
	}
	
	public void removeFromGroup(String groupName) {
		groupNames.remove(groupName);
		
		if (registeredWithScene) {
			scene.removeSceneNodeFromGroup(this, groupName);
		}		
	}
	
	public SceneNode createChild() {
		SceneNode child = new SceneNode();
		attach(child);
		
		if (registeredWithScene) {
			scene.registerSceneNode(child);
		}
		
		return child;
	}
	
	/**
	 * Returns the hit with the shortest ray length, or null when this node is hidden or nothing is
	 * hit. Hits at a length of 1,000,000 or more are ignored, and ties keep the earliest one
	 * found: lengths 5, 3, 3 return the first 3.
	 */
	public SceneObjectHit getFirstHitSceneObject(Ray ray, Predicate<SceneObject> sceneObjectPredicate) {
		if (!visible) {
			return null;
		}
		
		List<SceneObjectHit> hits = new ArrayList<SceneObjectHit>();
		getSceneObjectHits(ray, sceneObjectPredicate, hits);
		
		final float MAX_DISTANCE = 1000 * 1000;
		float minDistance = MAX_DISTANCE;
		SceneObjectHit minHit = null;
		
		for (SceneObjectHit hit : hits) {
			if (hit.getRayLength() < minDistance) {
				minDistance = hit.getRayLength();
				minHit = hit;
			}
		}
		
		return minHit;
	}
	
	public SceneObjectHit getFirstHitSceneObject(Ray ray) {
		return getFirstHitSceneObject(ray, new Predicate<SceneObject>() {
			@Override
			public boolean apply(SceneObject input) {
				return true;
			}
		});
	}
	
	/**
	 * Depends on the last render: each node converts the ray with its own
	 * lastFrameModelViewMatrix, which already includes every ancestor's transform.
	 */
	protected void getSceneObjectHits(Ray ray, Predicate<SceneObject> sceneObjectPredicate, List<SceneObjectHit> hits) {		
		if (!visible) {
			return;
		}
		
		// Change the ray to reflect this SceneNode's reference frame
		Ray localRay = new Ray(ray, lastFrameModelViewMatrix);
		
		sceneObjectsLock.readLock().lock();
		try {
			for (SceneObject sceneObject : sceneObjects) {
				// The predicate is called only for objects that are both visible and
				// intersectable.
				if (sceneObject.isVisible() && sceneObject.isIntersectable()) {
					if (sceneObjectPredicate.apply(sceneObject)) {
						SceneObjectHit hit = sceneObject.getRayIntersection(localRay);
						if (hit != null) {
							hits.add(hit);
						}
					}
				}
			}
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
		
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				if (child.isVisible()) {
					// Children get the untransformed ray, because their own recorded matrix
					// already contains this node's transform.
					child.getSceneObjectHits(ray, sceneObjectPredicate, hits);
				}
			}
		} finally {
			childrenLock.readLock().unlock();
		}
	}
	
	/**
	 * The scene is notified only when registered; unregistered nodes still rebuild their matrix on
	 * the next render.
	 */
	protected void setNeedsToBeRendered() {
		dirtyModelMatrix = true;
		
		if (registeredWithScene) {
			scene.setNeedsToBeRendered(true);
		}
	}
	
	/**
	 * Nearest first: parent, grandparent, and so on up to the root; empty for a root.
	 */
	public List<SceneNode> getAncestralSceneNodes() {
		List<SceneNode> sceneNodes = new ArrayList<SceneNode>();
		addAncestralSceneNodes(sceneNodes);
		return sceneNodes;
	}
	
	/**
	 * Depth-first pre-order, each child followed by its whole subtree, in children-list order.
	 */
	public List<SceneNode> getDescendantSceneNodes() {	
		List<SceneNode> sceneNodes = new ArrayList<SceneNode>();
		addDescendantSceneNodes(sceneNodes);
		return sceneNodes;
	}
	
	public List<SceneObject> getDescendantSceneObjects() {		
		List<SceneObject> sceneObjects = new ArrayList<SceneObject>();
		addDescendantSceneObjects(sceneObjects);
		return sceneObjects;
	}
	
	/**
	 * Squared distance between the last-rendered origins, with no square root; compare it against
	 * squared thresholds.
	 */
	public float getSquareDistanceTo(SceneNode sceneNode) {
		float dx = getWorldX() - sceneNode.getWorldX();
		float dy = getWorldY() - sceneNode.getWorldY();
		float dz = getWorldZ() - sceneNode.getWorldZ();
		
		return (dx * dx) + (dy * dy) + (dz * dz);
	}
	
	/**
	 * Indices 12 to 14 of the column-major matrix are its translation column.
	 */
	public float getWorldX() {
		return lastFrameModelViewMatrix[12];
	}
	
	public float getWorldY() {
		return lastFrameModelViewMatrix[13];
	}
	
	public float getWorldZ() {
		return lastFrameModelViewMatrix[14];
	}
	
	/**
	 * Takes matrix column 1 (up) here and column 2 in getWorldForwardVector, normalized. Before
	 * the first render the matrix is all zeros, so the length is 0 and each component comes out
	 * NaN.
	 */
	public float[] getWorldUpVector() {
		float x = lastFrameModelViewMatrix[4];
		float y = lastFrameModelViewMatrix[5];
		float z = lastFrameModelViewMatrix[6];
		
		float length = (float)Math.sqrt((x*x) + (y*y) + (z * z));
		
		return new float[]{x/length, y/length, z/length};
	}
	
	public float[] getWorldForwardVector() {
		float x = lastFrameModelViewMatrix[8];
		float y = lastFrameModelViewMatrix[9];
		float z = lastFrameModelViewMatrix[10];
		
		float length = (float)Math.sqrt((x*x) + (y*y) + (z * z));
		
		return new float[]{x/length, y/length, z/length};
	}
	
	public String getName() {
		if (!names.isEmpty()) {
			synchronized(names) {
				// HashSet order is unspecified, so with several names which one is returned is
				// arbitrary; an empty set gives "NoName".
				return new ArrayList<String>(names).get(0);
			}
		}
		
		return "NoName";
	}
	
	/**
	 * Depth in the tree: 0 for a root, 1 for its children.
	 */
	public int getAncestorSceneNodeCount() {
		if (parent == null) {
			return 0;
		}
		
		return 1 + parent.getAncestorSceneNodeCount();
	}
	
	/**
	 * Counts the whole subtree excluding this node: a root with two children, one of which has
	 * three children, gives 5.
	 */
	public int getDescendantSceneNodeCount() {
		int childCount = 0;
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				childCount += child.getDescendantSceneNodeCount();
			}
			
			childCount += children.size();
		} finally {
			childrenLock.readLock().unlock();
		}
		
		return childCount;
	}
	
	/**
	 * Names are always written, groups only when present, and transform values only where they
	 * differ from the defaults (position 0, angles 0, scale 1).
	 */
	public JsonObject toJson(boolean includeChildren, boolean includeSceneObjects, boolean includeTransform) {
		JsonObject json = new JsonObject();
		
		// Collections.synchronizedSet requires holding the set's monitor while iterating, and
		// toString iterates.
		synchronized (names) {
			json.put("nodeNames", names.toString());
		}
		
		if (!groupNames.isEmpty()) {
			synchronized (groupNames) {
				json.put("nodeGroups", groupNames.toString());
			}
		}
		
		if (includeChildren) {
			JsonArray jsonChildren = new JsonArray();

			childrenLock.readLock().lock();
			try {
				for (SceneNode child : children) {
					jsonChildren.add(child.toJson(includeChildren, includeSceneObjects, includeTransform));
				}
			} finally {
				childrenLock.readLock().unlock();
			}
			
			json.put("children", jsonChildren);
		}
		
		if (includeSceneObjects) {
			JsonArray jsonSceneObjects = new JsonArray();
			
			sceneObjectsLock.readLock().lock();
			try {
				for (SceneObject sceneObject : sceneObjects) {
					jsonSceneObjects.add(sceneObject.toJson());
				}
			} finally {
				sceneObjectsLock.readLock().unlock();
			}
			
			json.put("sceneObjects", jsonSceneObjects);
		}
		
		if (includeTransform) {
			if ((xPos != 0) || (yPos != 0) || (zPos != 0)) {
				json.put("position", String.format("(%.3f,%.3f,%.3f)", xPos, yPos, zPos));
			}
			
			if ((rollAngle != 0) || (pitchAngle != 0) || (yawAngle != 0)) {
				json.put("angles", String.format("(r:%.3f,p:%.3f,y:%.3f)", rollAngle, pitchAngle, yawAngle));
			}
			
			if ((xScale != 1) || (yScale != 1) || (zScale != 1)) {
				json.put("scales", String.format("(%.3f,%.3f,%.3f)", xScale, yScale, zScale));
			}
		}
		
		return json;
	}
	
	/**
	 * Lists the root first and this node last, each without children, so the result reads as a
	 * path down the tree.
	 */
	public JsonObject describeAncestry(boolean includeSceneObjects, boolean includeTransform) {
		List<SceneNode> ancestry = getAncestralSceneNodes();
		Collections.reverse(ancestry);
		
		JsonArray array = new JsonArray();
		for (SceneNode n : ancestry) {
			array.add(n.toJson(false, includeSceneObjects, includeTransform));
		}
		
		array.add(this.toJson(false, includeSceneObjects, includeTransform));
		
		return new JsonObject().put("nodes", array);
	}
	
	protected void addAncestralSceneNodes(List<SceneNode> sceneNodes) {
		if (parent != null) {
			sceneNodes.add(parent);
			
			parent.addAncestralSceneNodes(sceneNodes);
		}
	}
	
	protected void addDescendantSceneNodes(List<SceneNode> sceneNodes) {
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				sceneNodes.add(child);
				
				child.addDescendantSceneNodes(sceneNodes);
			}
		} finally {
			childrenLock.readLock().unlock();
		}
	}
	
	/**
	 * Adds this node's objects before its descendants', giving the same pre-order as
	 * addDescendantSceneNodes.
	 */
	protected void addDescendantSceneObjects(List<SceneObject> sceneObjects) {
		// Add our SceneObjects...
		sceneObjectsLock.readLock().lock();
		try {
			sceneObjects.addAll(this.sceneObjects);
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
		
		// ...then recursively add those of all our children
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				child.addDescendantSceneObjects(sceneObjects);
			}
		} finally {
			childrenLock.readLock().unlock();
		}
	}
	
	/**
	 * Runs only on direct children, under the read lock. f must not attach, detach or sort on this
	 * node, because a ReentrantReadWriteLock read holder cannot take the write lock and would
	 * block.
	 */
	public void runOnAllChildren(Function<SceneNode> f) {
		childrenLock.readLock().lock();
		try {
			for (SceneNode child : children) {
				f.run(child);
			}
		} finally {
			childrenLock.readLock().unlock();
		}
	}
	
	public void runOnAllSceneObjects(Function<SceneObject> f) {
		sceneObjectsLock.readLock().lock();
		try {
			for (SceneObject sceneObject : sceneObjects) {
				f.run(sceneObject);
			}
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
	}
	
	//
	// Getters/Setters
	
	public List<SceneNode> getChildren() {
		childrenLock.readLock().lock();
		try {
			// The view is backed by the live list, so it shows later attach and detach calls; the
			// lock covers only creating it.
			return Collections.unmodifiableList(children);
		} finally {
			childrenLock.readLock().unlock();
		}
	}
	
	public List<SceneObject> getSceneObjects() {
		sceneObjectsLock.readLock().lock();
		try {
			return Collections.unmodifiableList(sceneObjects);
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
	}
	
	public SceneObject getSceneObject(int index) {
		sceneObjectsLock.readLock().lock();
		try {
			return sceneObjects.get(index);
		} finally {
			sceneObjectsLock.readLock().unlock();
		}
	}
	
	public Scene getScene() {
		return scene;
	}
	
	public void setScene(Scene scene) {
		this.scene = scene;
	}
	
	public SceneNode getParent() {
		return parent;
	}
	
	public void setParent(SceneNode parent) {
		this.parent = parent;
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
	
	/**
	 * Returns the recorded array itself, not a copy, and render overwrites it on every frame.
	 */
	public float[] getLocalMatrix() {
		return lastFrameModelViewMatrix;
	}
	
	/**
	 * The given array becomes render's target, so its contents are replaced on the next render.
	 */
	public void setLocalMatrix(float[] localMatrix) {
		this.lastFrameModelViewMatrix = localMatrix;
		
		setNeedsToBeRendered();
	}
	
	public float getxPos() {
		return xPos;
	}
	
	public void setxPos(float xPos) {
		this.xPos = xPos;
		
		setNeedsToBeRendered();
	}
	
	public float getyPos() {
		return yPos;
	}
	
	public void setyPos(float yPos) {
		this.yPos = yPos;
		
		setNeedsToBeRendered();
	}
	
	public float getzPos() {
		return zPos;
	}
	
	public void setzPos(float zPos) {
		this.zPos = zPos;
		
		setNeedsToBeRendered();
	}
	
	public float getRollAngle() {
		return rollAngle;
	}
	
	public void setRollAngle(float rollAngle) {
		this.rollAngle = rollAngle;
		
		setNeedsToBeRendered();
	}
	
	public float getPitchAngle() {
		return pitchAngle;
	}
	
	public void setPitchAngle(float pitchAngle) {
		this.pitchAngle = pitchAngle;
		
		setNeedsToBeRendered();
	}
	
	public float getYawAngle() {
		return yawAngle;
	}
	
	public void setYawAngle(float yawAngle) {
		this.yawAngle = yawAngle;
		
		setNeedsToBeRendered();
	}
	
	public float getxScale() {
		return xScale;
	}
	
	public void setxScale(float xScale) {
		this.xScale = xScale;
		
		setNeedsToBeRendered();
	}
	
	public float getyScale() {
		return yScale;
	}
	
	public void setyScale(float yScale) {
		this.yScale = yScale;
		
		setNeedsToBeRendered();
	}
	
	public float getzScale() {
		return zScale;
	}
	
	public void setzScale(float zScale) {
		this.zScale = zScale;
		
		setNeedsToBeRendered();
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Marks the matrix dirty only to trigger a redraw; a hidden node and its subtree are skipped
	 * by render and picking.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		
		setNeedsToBeRendered();
	}
	
	public boolean isRegisteredWithScene() {
		return registeredWithScene;
	}
	
	/**
	 * Only sets the flag; scene must already be set before this is made true.
	 */
	public void setRegisteredWithScene(boolean registeredWithScene) {
		this.registeredWithScene = registeredWithScene;
	}
	
	@Override
	public String toString() {
		synchronized (names) {
			return String.format("SceneNode(names=%s)", names);
		}
	}
}
