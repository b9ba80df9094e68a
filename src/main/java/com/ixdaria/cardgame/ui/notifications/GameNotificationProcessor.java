/*
 * Takes notifications one at a time from a GameNotificationQueue on the Android main thread and
 * dispatches each to the GameNotificationHandler registered for its name. start posts this
 * Runnable to the main looper, and run reposts itself every 250 ms while running is true; pause
 * ends the cycle. After dispatch, activelyProcessing stays true and blocks further entries until
 * the handler calls finishedHandlingCurrentNotification, which checks the handler against the
 * current entry, records it in a 20-item history and posts the next consume. A ReentrantLock
 * guards currentEntry and activelyProcessing.
 */
package com.ixdaria.cardgame.ui.notifications;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.notification.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.ExceptionHandlerAware;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class consumes the notifications it receives via a GameNotificationQueue and passes them to the appropriate
 * handler (a GameNotificationHandler that is registered via addHandler).
 */
public class GameNotificationProcessor implements Runnable, ExceptionHandlerAware {
	
	private static final Logger logger = LoggerFactory.getLogger("GameNotificationProcessor");

	private GameNotificationQueue gameNotificationQueue;
	
	/**
	 * One handler per notification name; addHandler overwrites an existing handler with the same
	 * name.
	 */
	private Map<String, GameNotificationHandler> handlersByNotificationName = new HashMap<String, GameNotificationHandler>();
	
	private boolean running;
	
	private ExceptionHandler exceptionHandler;

	private AppConfig appConfig;

	/**
	 * True from the moment an entry is dispatched until its handler reports completion; while
	 * true, consumeQueue takes nothing from the queue.
	 */
	private boolean activelyProcessing;
	
	/**
	 * Guards the queue processing state against concurrent access.
	 */
	private ReentrantLock queueProcessingLock;

	/**
	 * Brief, debug-only history of recently handled messages.
	 */
	private List<HandledNotification> recentlyHandledNotifications = new LinkedList<HandledNotification>();

	/**
	 * The entry we're currently processing, persisted here to verify it matches the message that's coming back to GNP as finished.
	 */
	private GameNotificationQueue.GameNotificationQueueEntry currentEntry;

	public GameNotificationProcessor() {
		DependencyInjector.registerObject(this);

		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, "GameNotificationQueue", "gameNotificationQueue");

		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		// appConfig is read right after its injection request, so that request must fill the field
		// at once; the default makes completion errors rethrow unless the config says otherwise.
		this.appConfig.registerDefaultValue("CrashOnNotificationHandlingFinishedError", true);

		this.queueProcessingLock = new ReentrantLock();

		this.running = false;
		this.activelyProcessing = false;
	}

    @Override
    public void run() {
    	if (this.running) {
    		try {
    			consumeQueue();
    		}
    		finally {
    			// Reposting in finally keeps the 250 ms polling alive even when consumeQueue
    			// throws; once running is false the next pass neither consumes nor reposts, which
    			// ends the loop.
    			Handler handler = new Handler(Looper.getMainLooper());
    			
    			handler.postDelayed(this, 250);
    		}
    	}
    }
	
	public void addHandler(GameNotificationHandler gameNotificationHandler) {
		this.handlersByNotificationName.put(gameNotificationHandler.getHandledNotificationName(), gameNotificationHandler);
	}
	
	public void start() {
		// Early return keeps a second start from posting a second polling loop while one is
		// active.
		if (this.running) {
			return;
		}
		
		this.running = true;

		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(this);
	}
	
	public void pause() {
		// Only clears the flag; the already posted run sees it and stops, and a handler in
		// progress can still report completion.
		this.running = false;
	}
	
	/**
	 * Processing continues on main thread after handler calls this.
	 */
	public void finishedHandlingCurrentNotification(GameNotificationHandler<?> gameNotificationHandler) {
		// Reentrant, so a handler that reports completion synchronously from inside handle, while
		// consumeQueue on the same thread still holds the lock, acquires it again instead of
		// deadlocking.
		this.queueProcessingLock.lock();

		try {
			logger.trace("Processing finished: {}", (this.currentEntry != null ? this.currentEntry.getNotification().getName() : "(unknown notification)"));

			this.recentlyHandledNotifications.add(new HandledNotification(gameNotificationHandler.getHandledNotificationName()));

			// Keeps at most 20 records by dropping the oldest; adding a 21st removes index 0.
			while (this.recentlyHandledNotifications.size() > 20) {
				this.recentlyHandledNotifications.remove(0);
			}

			try {
				// Completion with nothing dispatched: history, queue and the game encoded as JSON
				// go to the Crashlytics log when Crashlytics is active, then an exception is
				// thrown.
				if (!this.activelyProcessing) {
					Object game = DependencyInjector.getObjectWithGlobalId("Game");
					String gameJson = null;
					if (game != null) {
						JsonArchiver archiver = new JsonArchiver();
						archiver.encodeRootObject(game);
						gameJson = archiver.toString();
					}

					if (AndroidUtils.isCrashlyticsActive()) {
						FirebaseCrashlytics.getInstance().log(
								String.format("GameNotificationProcessorNotActivelyProcessingError recent: %s\nqueue: %s\ngame json: %s",
										this.recentlyHandledNotifications, this.gameNotificationQueue, gameJson));
					}

					throw new RuntimeException("Notification handling finished when notification handler is not actively processing.");
				}
				else if (!this.currentEntry.getNotification().getName().equals(gameNotificationHandler.getHandledNotificationName())) {
					throw new RuntimeException("Notification handler finished for " + gameNotificationHandler.getHandledNotificationName() + 
							" but current entry is " + this.currentEntry.getNotification().getName());
				}
			}
			catch (RuntimeException e) {
				// The flag (default true) picks between crashing and reporting; when rethrown, the
				// state reset below is skipped, though the outer finally still releases the lock.
				if (this.appConfig.getBoolean("CrashOnNotificationHandlingFinishedError")) {
					throw e;
				}
				else {
					this.exceptionHandler.handleException(e);
				}
			}

			// Clearing both lets the next consumeQueue take a new entry.
			this.activelyProcessing = false;

			this.currentEntry = null;
		}
		finally {
			this.queueProcessingLock.unlock();
		}

		// Allow next Notification to be handled.
		if (this.running) {
			// The next consume is posted rather than called, so it runs on a later main-loop pass
			// after the handler's call stack unwinds, and is skipped if pause happened meanwhile.
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (GameNotificationProcessor.this.running) {
						GameNotificationProcessor.this.consumeQueue();
					}
				}
			});
		}
	}
	
	private void consumeQueue() {
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new RuntimeException("Attempt to consume GameNotificationQueue from non-main thread.");
		}

		this.queueProcessingLock.lock();

		try {
			// Does nothing while an entry is in flight or before the queue is set; getNextEntry
			// returns null on an empty queue, leaving activelyProcessing false.
			if (!this.activelyProcessing && this.gameNotificationQueue != null) {
				this.currentEntry = this.gameNotificationQueue.getNextEntry();

				if (this.currentEntry != null) {
					logger.trace("Processing started:  {}", this.currentEntry.getNotification().getName());

					// Set before dispatch so a completion call made synchronously inside handle
					// already sees it true.
					this.activelyProcessing = true;

					handleNotification(this.currentEntry.getNotification());
				}
			}
		}
		finally {
			this.queueProcessingLock.unlock();
		}
	}
	
	private void handleNotification(Notification notification) {
		try {
			// A name with no registered handler gets null from the map; the resulting
			// NullPointerException, like any handler error, is wrapped with the notification name.
			this.handlersByNotificationName.get(notification.getName()).handle(notification);
		}
		catch (Throwable t) {
			throw new RuntimeException(String.format("Error while handling %s", notification.getName()), t);
		}
	}
	
	public void setGameNotificationQueue(GameNotificationQueue gameNotificationQueue) {
		this.gameNotificationQueue = gameNotificationQueue;
	}

	@Override
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * Record of one completed notification with its finish time in epoch milliseconds; its
	 * toString feeds the history text written to Crashlytics.
	 */
	private static class HandledNotification {
		String notificationName;

		long finishedTimestamp;

		public HandledNotification(String notificationName) {
			this.notificationName = notificationName;
			this.finishedTimestamp = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return this.notificationName + " " + this.finishedTimestamp;
		}
	}
}
