/*
 * Owns a scene graph's state, made up of a root node, an animator, and name and group lookups, and
 * guards it with a read-write lock. Edits happen inside transactions that hold the write lock,
 * while render draws the root node under the read lock through the shared MatrixStack. A single
 * background thread ticks the animator every 16 ms under the write lock; it starts when the main
 * activity resumes and is cancelled when it pauses. Render reports once if ticks stop arriving for
 * more than two seconds. Registering a node walks its subtree, indexes each node and scene object
 * by name and group, and marks the scene as needing a render.
 */
package com.ixdaria.mobilestorm.scenegraph;

import android.app.Activity;
import android.os.SystemClock;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.Animator;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.PropertyAnimation;
import com.ixdaria.mobilestorm.animation.PropertyAnimationDesc;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.json.JsonObject;
import com.galroren.util.Function;
import com.galroren.util.Predicate;
import com.galroren.util.TimeSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scene
{
	private static final Logger logger = LoggerFactory.getLogger("Scene");
	
	private Analytics analytics;
	private MatrixStack matrixStack;
	
	private Activity mainActivity;
	private NotificationCenter notificationCenter;
	
	/**
	 * Each startTransaction pushes renderingState itself, not a copy, so edits made through
	 * getTransactionState change the rendered state directly; the stack depth tracks how many
	 * transactions are open.
	 */
	private Stack<SceneState> transactionStateStack;
	private SceneState renderingState;
	
	/**
	 * Transactions, animation ticks and hit tests hold the write lock, and render holds the read
	 * lock, so a frame never sees a half-applied change. The lock is reentrant, so nested
	 * transactions on one thread do not block.
	 */
	private ReadWriteLock transactionLock;
	
	private Lock needsToBeRenderedLock;
	private boolean needsToBeRendered;

	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
	private ScheduledFuture animationUpdateFuture;

	/**
	 * Written on the updater thread and read in render; zero means updates have never started.
	 */
	private volatile long lastAnimationUpdateTime;
	private long lastRenderTime;
	private boolean animationUpdatesStopped;
	
	private TimeSource timeSource;
	
	public Scene()
	{
		// Get our dependency-injected properties
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		
		matrixStack = new MatrixStack();
		
		transactionLock = new ReentrantReadWriteLock();
		needsToBeRenderedLock = new ReentrantLock();
		
		timeSource = new TimeSource()
		{
			@Override
			public long getCurrentTime()
			{
				return SystemClock.elapsedRealtime();
			}
		};
		
		// Create our initial scene state
		SceneNode rootSceneNode = new SceneNode();
		rootSceneNode.setScene(this);
		rootSceneNode.addName("rootSceneNode");
		
		transactionStateStack = new Stack<SceneState>();
		
		renderingState = new SceneState();
		renderingState.setAnimator(new Animator());
		renderingState.setRootSceneNode(rootSceneNode);
		
		// Registration reaches the name and group maps through getTransactionState, which peeks
		// the transaction stack, so it needs an open transaction.
		startTransaction();
		{
			registerSceneNode(renderingState.getRootSceneNode());	
		}
		commitTransaction();
		
		// Initialize our platform-specific objects
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread t = Executors.defaultThreadFactory().newThread(runnable);
				// hashCode here is the factory's own, so updater threads of different scenes get
				// different names.
				t.setName("Scene-Animation-Updater-" + Integer.toHexString(hashCode()));
				return t;
			}
		});
		
		// notificationCenter must already be set by the injection request above, or this line
		// throws NullPointerException.
		notificationCenter.addObserver(this, "onActivityPaused", "ActivityDidPauseNotification");
		notificationCenter.addObserver(this, "onActivityResumed", "ActivityDidResumeNotification");
		
		needsToBeRendered = true;
		
		animationUpdatesStopped = false;
	}
	
	public void render()
	{
		// Reset the rendering currently required flag
		setNeedsToBeRendered(false);
		
		// Render all of the scene objects
		runWithReadLock(new Runnable()
		{
			@Override
			public void run()
			{
				// Resetting here also reports through analytics any pushes the previous frame left
				// unpopped.
				matrixStack.resetModelMatrixToIdentity();
				renderingState.getRootSceneNode().render(matrixStack);
			}
		});
		
		long currentTime = timeSource.getCurrentTime();
		
		lastRenderTime = currentTime;
		
		// Example: a last tick at 10000 ms and a render at 12500 ms give 2500 > 2000, so an error
		// is logged and a critical-error event is cached. A zero timestamp means updates never
		// started and is skipped.
		if (!animationUpdatesStopped && lastAnimationUpdateTime != 0 && (currentTime - lastAnimationUpdateTime > 2000))
		{
			logger.error("Animation updates are not running!");
			
			analytics.cacheEvent("CriticalError", new HashMap<String, Object>()
			{{
				put("ErrorId", "xp39f3eh");
			}});

			// Don't report this again
			animationUpdatesStopped = true;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
    public void onActivityPaused(Notification notification)
	{
		// Only the main activity's pause cancels the updates; cancel(false) lets a tick that is
		// already running finish. Clearing the field lets startAnimationUpdates schedule again on
		// resume.
		if (notification.getObject() == mainActivity && animationUpdateFuture != null)
		{
			animationUpdateFuture.cancel(false);
			animationUpdateFuture = null;
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void onActivityResumed(Notification notification)
	{
		if (notification.getObject() == mainActivity)
		{
			startAnimationUpdates();
		}
	}
	
	/**
	 * Synchronized around the null check, so two resumes cannot schedule two update loops.
	 */
	private synchronized void startAnimationUpdates()
	{
		if (animationUpdateFuture == null)
		{
			// A pause is no stall: the watchdog counts from the resume.
			lastAnimationUpdateTime = timeSource.getCurrentTime();
			// The first tick runs at once and later ticks follow at a fixed 16 ms rate, about 62
			// per second. If a tick throws, the executor suppresses later runs, and the render
			// watchdog then reports the stall.
			animationUpdateFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					// Ticks take the write lock, so animated property changes never interleave
					// with a frame being drawn.
					runWithWriteLock(new Runnable()
					{
						@Override
						public void run()
						{
							renderingState.getAnimator().updateAnimations();
							lastAnimationUpdateTime = timeSource.getCurrentTime();
						}
					});
				}
			}, 0, 16, TimeUnit.MILLISECONDS);
		}
	}
	
	public void startTransaction()
	{
		acquireWriteLock();
		
		transactionStateStack.push(renderingState);
	}
	
	/**
	 * Must run on the thread that called startTransaction, because the write lock is released
	 * here; if calls don't pair, the lock stays held and rendering blocks.
	 */
	public void commitTransaction()
	{
		transactionStateStack.pop();
		
		releaseWriteLock();
	}
	
	public void runInTransaction(Runnable code)
	{
		startTransaction();
		
		try
		{
			code.run();
		}
		finally
		{
			commitTransaction();	
		}
	}
	
	public List<Animation> submitAnimations(final List<? extends PropertyAnimationDesc> animationDescs)
	{
		final List<Animation> animations = new ArrayList<Animation>();
		
		for(PropertyAnimationDesc animationDesc : animationDescs)
		{
			Animation animation = submitAnimation(animationDesc);
			
			if(animation != null)
			{
				animations.add(animation);
			}
		}
		
		return animations;
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public Animation submitAnimation(PropertyAnimationDesc animationDesc)
	{
		Animation animation = null;
		
		// Only the two description types below build an animation; any other type yields null and
		// starts nothing, which submitAnimations then skips.
		if(animationDesc instanceof EndPropertyAnimationDesc)
		{
			animation = new PropertyAnimation(animationDesc.getTarget(), animationDesc.getPropertyName(), ((EndPropertyAnimationDesc)animationDesc).getEndValue(), animationDesc.getLength());
			animation.setInterpolator(animationDesc.getInterpolator());
		}
		else if(animationDesc instanceof StartEndPropertyAnimationDesc)
		{
			StartEndPropertyAnimationDesc startEndAnimationDesc = (StartEndPropertyAnimationDesc)animationDesc;
			animation = new PropertyAnimation(animationDesc.getTarget(), animationDesc.getPropertyName(), startEndAnimationDesc.getStartValue(), startEndAnimationDesc.getEndValue(), animationDesc.getLength());
			animation.setInterpolator(animationDesc.getInterpolator());
		}
		
		if(animation != null)
		{
			// A scheduled start time of zero or less starts the animation now; a positive one goes
			// to the animator's scheduler.
			if(animationDesc.getScheduledStartTime() <= 0)
			{
				getTransactionState().getAnimator().startAnimation(animation);
			}
			else
			{
				getTransactionState().getAnimator().scheduleAnimation(animation, animationDesc.getScheduledStartTime());
			}
		}
		
		return animation;
	}
	
	public void stopAnimations(List<Animation> animations)
	{
		for(Animation animation : animations)
		{
			getTransactionState().getAnimator().stopAnimation(animation);
		}
	}
	
	/**
	 * The registered flag turns a second call for the same node into a no-op; a name already
	 * mapped to another node is overwritten by this one.
	 */
	public void registerSceneNode(SceneNode sceneNode)
	{
		// Add the SceneNode to all of its groups
		if(!sceneNode.isRegisteredWithScene())
		{
			// Add all of names
			for(String name : sceneNode.getNames())
			{
				getTransactionState().getSceneNodesByName().put(name, sceneNode);
			}
			
			// Add to groups
			for(String group : sceneNode.getGroupNames())
			{
				addSceneNodeToGroup(sceneNode, group);
			}
			
			// Now all of the children and SceneObjects of this SceneNode as well
			sceneNode.runOnAllChildren(new Function<SceneNode>()
			{
				@Override
				public void run(SceneNode foundSceneNode)
				{
					registerSceneNode(foundSceneNode);
				}
			});
			
			sceneNode.runOnAllSceneObjects(new Function<SceneObject>()
			{
				@Override
				public void run(SceneObject foundSceneObject)
				{
    				registerSceneObject(foundSceneObject);
				}
			});
			
			// The node's own scene and flag are set only after its whole subtree has been
			// registered.
			sceneNode.setScene(this);
			sceneNode.setRegisteredWithScene(true);
			
			setNeedsToBeRendered(true);
		}
	}
	
	public void unregisterSceneNode(SceneNode sceneNode)
	{
		// Remove the SceneNode from all of its groups
		if(sceneNode.isRegisteredWithScene())
		{
			// Remove all of names
			for(String name : sceneNode.getNames())
			{
				getTransactionState().getSceneNodesByName().remove(name);
			}
			
			// Remove from groups
			for(String group : sceneNode.getGroupNames())
			{
				removeSceneNodeFromGroup(sceneNode, group);
			}
			
			// Now all of the children and SceneObjects of this SceneNode as well
			sceneNode.runOnAllChildren(new Function<SceneNode>()
			{
				@Override
				public void run(SceneNode foundSceneNode)
				{
					unregisterSceneNode(foundSceneNode);
				}
			});
			
			sceneNode.runOnAllSceneObjects(new Function<SceneObject>()
			{
				@Override
				public void run(SceneObject foundSceneObject)
				{
					unregisterSceneObject(foundSceneObject);
				}
			});
			
			sceneNode.setScene(null);
			sceneNode.setRegisteredWithScene(false);
			
			setNeedsToBeRendered(true);
		}
	}
	
	public void registerSceneObject(SceneObject sceneObject)
	{
		// Add the SceneObject to all of its groups
		if(!sceneObject.isRegisteredWithScene())
		{
			// Add all of names
			for(String name : sceneObject.getNames())
			{
				getTransactionState().getSceneObjectsByName().put(name, sceneObject);
			}
			
			// Add to groups
			for(String group : sceneObject.getGroupNames())
			{
				addSceneObjectToGroup(sceneObject, group);
			}
			
			sceneObject.setScene(this);
			sceneObject.setRegisteredWithScene(true);
			
			setNeedsToBeRendered(true);
		}
	}
	
	public void unregisterSceneObject(SceneObject sceneObject)
	{
		// Remove the SceneObject from all of its groups
		if(sceneObject.isRegisteredWithScene())
		{
			// Remove all of names
			for(String name : sceneObject.getNames())
			{
				getTransactionState().getSceneObjectsByName().remove(name);
			}
			
			// Remove from groups
			for(String group : sceneObject.getGroupNames())
			{
				removeSceneObjectFromGroup(sceneObject, group);
			}
			
			sceneObject.setScene(null);
			sceneObject.setRegisteredWithScene(false);
			
			setNeedsToBeRendered(true);
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void addSceneNodeName(SceneNode sceneNode, String name)
	{
		getTransactionState().getSceneNodesByName().put(name, sceneNode);
	}
	
	public void removeSceneNodeName(String name)
	{
		getTransactionState().getSceneNodesByName().remove(name);
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void addSceneObjectName(SceneObject sceneObject, String name)
	{
		getTransactionState().getSceneObjectsByName().put(name, sceneObject);
	}
	
	public void removeSceneObjectName(String name)
	{
		getTransactionState().getSceneObjectsByName().remove(name);
	}
	
	/**
	 * Groups are created lazily; the contains check keeps each node at most once per group, at a
	 * cost linear in the group size.
	 */
	public void addSceneNodeToGroup(SceneNode sceneNode, String groupName)
	{
		// Make sure the group exists
		if(!getTransactionState().getSceneNodeGroupsByName().containsKey(groupName))
		{
			getTransactionState().getSceneNodeGroupsByName().put(groupName, new ArrayList<SceneNode>());
		}
		
		// Add the SceneNode to the group
		if(!getTransactionState().getSceneNodeGroupsByName().get(groupName).contains(sceneNode))
		{
			getTransactionState().getSceneNodeGroupsByName().get(groupName).add(sceneNode);
		}
	}
	
	public void removeSceneNodeFromGroup(SceneNode sceneNode, String groupName)
	{
		// Because this is a list, if the scene node isn't contained it has no effect  :)
		List<SceneNode> group = getTransactionState().getSceneNodeGroupsByName().get(groupName);
		if(group != null)
		{
			group.remove(sceneNode);
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void removeSceneNodeGroup(String groupName)
	{
		getTransactionState().getSceneNodeGroupsByName().remove(groupName);
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void clearSceneNodeGroups()
	{
		getTransactionState().getSceneNodeGroupsByName().clear();
	}
	
	public void addSceneObjectToGroup(SceneObject sceneObject, String groupName)
	{
		// Make sure the group exists
		if(!getTransactionState().getSceneObjectGroupsByName().containsKey(groupName))
		{
			getTransactionState().getSceneObjectGroupsByName().put(groupName, new ArrayList<SceneObject>());
		}
		
		// Add the SceneObject to the group
		if(!getTransactionState().getSceneObjectGroupsByName().get(groupName).contains(sceneObject))
		{
			getTransactionState().getSceneObjectGroupsByName().get(groupName).add(sceneObject);
		}
	}
	
	public void removeSceneObjectFromGroup(SceneObject sceneObject, String groupName)
	{
		// Because this is a list, if the scene object isn't contained it has no effect  :)
		List<SceneObject> group = getTransactionState().getSceneObjectGroupsByName().get(groupName);
		if(group != null)
		{
			group.remove(sceneObject);
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void removeSceneObjectGroup(String groupName)
	{
		getTransactionState().getSceneObjectGroupsByName().remove(groupName);
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void clearSceneObjectGroups()
	{
		getTransactionState().getSceneObjectGroupsByName().clear();
	}
	
	public SceneNode getSceneNodeByName(String name)
	{
		return getTransactionState().getSceneNodesByName().get(name);
	}
	
	public <T extends SceneObject> T getSceneObjectByName(String name)
	{
		return (T)getTransactionState().getSceneObjectsByName().get(name);
	}

	/**
	 * Returns a copy, so callers can iterate or change it without touching the scene's group; an
	 * unknown name yields an empty list, never null.
	 */
	public List<SceneNode> getSceneNodeGroupByName(String name)
	{
		if(getTransactionState().getSceneNodeGroupsByName().containsKey(name))
		{
			return new ArrayList<SceneNode>(getTransactionState().getSceneNodeGroupsByName().get(name));
		}
		else
		{
			return new ArrayList<SceneNode>();			
		}
	}
	
	public <T extends SceneObject> List<T> getSceneObjectGroupByName(String name)
	{
		if(getTransactionState().getSceneObjectGroupsByName().containsKey(name))
		{
			// Unchecked cast: a caller asking for the wrong subtype gets a ClassCastException only
			// when it reads the elements.
			return new ArrayList<T>((List<T>)getTransactionState().getSceneObjectGroupsByName().get(name));
		}
		else
		{
			return new ArrayList<T>();	
		}
	}
	
	public SceneObjectHit getFirstHitSceneObject(Ray ray)
	{
		// The transaction is taken only for its write lock, so ray tests never run during a frame
		// or an animation tick.
		startTransaction();
		
		try
		{
			return renderingState.getRootSceneNode().getFirstHitSceneObject(ray);
		}
		finally
		{
			commitTransaction();
		}
	}
	
	public SceneObjectHit getFirstHitSceneObject(Ray ray, Predicate<SceneObject> predicate)
	{
		startTransaction();
		
		try
		{
			return renderingState.getRootSceneNode().getFirstHitSceneObject(ray, predicate);
		}
		finally
		{
			commitTransaction();
		}
	}
	
	public MatrixStack getMatrixStack()
	{
		return matrixStack;
	}
	
	public int getSceneNodeCount()
	{
		return renderingState.getRootSceneNode().getDescendantSceneNodeCount() + 1;  // Add one for the root node
	}

	@SuppressWarnings("UnusedDeclaration")
    public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.put("sceneNodeCount", getSceneNodeCount());
		
		json.put("rootSceneNode", renderingState.getRootSceneNode().toJson(true, true, true));
		
		return json;
	}
	
	// The rootSceneNode is the only thing we need to get from the active SceneState because it is the same across all transactions
	@SuppressWarnings("UnusedDeclaration")
    public SceneNode getRootSceneNode()
	{
		return getTransactionState().getRootSceneNode();
	}
	
	/**
	 * Peeks rather than pops, so the open transaction stays open; with no transaction open,
	 * Stack.peek throws EmptyStackException. The reentrant write lock lets callers already inside
	 * a transaction pass straight through, while other threads wait until that transaction
	 * commits.
	 */
	private SceneState getTransactionState()
	{
		acquireWriteLock();
		
		try
		{
			return transactionStateStack.peek();
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	private void runWithReadLock(Runnable code)
	{
		acquireReadLock();
		
		try
		{
			code.run();
		}
		finally
		{
			releaseReadLock();
		}
	}
	
	private void runWithWriteLock(Runnable code)
	{
		acquireWriteLock();
		
		try
		{
			code.run();
		}
		finally
		{
			releaseWriteLock();
		}
	}
	
	private void acquireReadLock()
	{
		transactionLock.readLock().lock();
	}
	
	private void releaseReadLock()
	{
		transactionLock.readLock().unlock();
	}
	
	private void acquireWriteLock()
	{
		transactionLock.writeLock().lock();
	}
	
	private void releaseWriteLock()
	{
		transactionLock.writeLock().unlock();
	}
	
	public void setMainActivity(Activity mainActivity)
	{
		this.mainActivity = mainActivity;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter)
	{
		this.notificationCenter = notificationCenter;
	}
	
	public void setAnalytics(Analytics analytics)
	{
		this.analytics = analytics;
	}
	
	public void setNeedsToBeRendered(boolean needsToBeRendered)
	{
		// Comparing first skips the lock when the value does not change.
		if(this.needsToBeRendered != needsToBeRendered)
		{
			needsToBeRenderedLock.lock();
			
			try
			{
				this.needsToBeRendered = needsToBeRendered;
			}
            finally
			{
				needsToBeRenderedLock.unlock();
			}
		}
	}
	
	public boolean getNeedsToBeRendered()
	{
		return needsToBeRendered;
	}
}
