/*
 * Buffers notifications posted by the current game model in an unbounded thread-safe FIFO, which
 * GameNotificationProcessor polls one entry at a time. Setting a game clears the buffer and moves
 * the NotificationCenter subscription from the old game to the new one, with appendNotification as
 * the callback. A ResetGraphicsNotification detaches from any game the same way.
 */
package com.ixdaria.cardgame.ui.notifications;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GameNotificationQueue collects the notifications posted by the CardGame model object so that they can be handled
 * one at a time by the GameNotificationProcessor.
 */
public class GameNotificationQueue<CardGameType extends CardGame<?, ?>> {
	
	private static final Logger logger = LoggerFactory.getLogger("GameNotificationQueue");

	private NotificationCenter notificationCenter;
	
	private CardGameType game;

	private BlockingQueue<GameNotificationQueueEntry> queue;
	
	public GameNotificationQueue() {
		this.queue = new LinkedBlockingQueue<GameNotificationQueueEntry>();
		
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "Game", "game");
		
		// notificationCenter is used right after its injection request, so that request must have
		// filled the field already.
		this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
	}

	public GameNotificationQueueEntry getNextEntry() {
		// poll never blocks and returns null when empty, which the processor treats as nothing to
		// do.
		return this.queue.poll();
	}
	
    public void appendNotification(Notification notification) {
    	GameNotificationQueueEntry entry = new GameNotificationQueueEntry();
    	entry.setNotification(notification);
    	this.queue.add(entry);
    }
        
    /**
     * Clears the queue and moves the notification observation from the old game to the given one.
     */
    private void updateGameObject(CardGameType game) {
    	// Cleared first so entries from the previous game are never handed to handlers after the
    	// switch.
    	this.queue.clear();

    	if (this.game != null) {
    		this.notificationCenter.removeObserver(this, null, this.game);
    	}
    	
    	this.game = game;
    	
    	if (this.game != null) {
    		// A null name observes every notification this game posts.
    		this.notificationCenter.addObserver(this, "appendNotification", null, this.game);
    	}
    }
    
    /**
     * Ignores the notification's contents; the queue stays detached and empty until setGame
     * supplies a new game.
     */
    public void resetGraphics(Notification notification) {
    	this.updateGameObject(null);
    }
    
    public void setNotificationCenter(NotificationCenter notificationCenter) {
    	this.notificationCenter = notificationCenter;
    }

    public void setGame(CardGameType game) {
    	this.updateGameObject(game);
    }
    
    @Override
    public String toString() {
    	return this.queue.toString();
    }
    
    /**
     * Wraps one notification; its toString shows the notification name and is what appears in this
     * queue's toString.
     */
    public class GameNotificationQueueEntry {
    	
    	private Notification notification;
    	
    	public GameNotificationQueueEntry() {
    	}
    	
		public Notification getNotification() {
			return notification;
		}
		
		public void setNotification(Notification notification) {
			this.notification = notification;
		}
		
		@Override
		public String toString() {
			return String.format("GNQ.Entry(noteName=%s)", this.notification.getName());
		}
    }
}
