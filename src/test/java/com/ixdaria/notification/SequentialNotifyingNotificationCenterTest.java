/*
 * Exercises SequentialNotifyingNotificationCenter through its public observer API. Observers are
 * registered either as a target plus the name of one of its methods, or as a NotificationObserver,
 * each optionally limited to a notification name and a sender. Every observer appends "label:name"
 * to one shared log, so comparing the log shows both who was reached and in what order. The tests
 * cover matching by name, any name and sender, and removal by target, by name and by sender. They
 * also cover removal during a post, a failing observer reported to the exception handler while
 * later ones still run, and refusal of a method name that does not exist.
 */
package com.ixdaria.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Delivery of posted notifications to the observers that match their name and sender, and the
 * removal of observers.
 */
public class SequentialNotifyingNotificationCenterTest {

    /** Records, as "label:name", every notification its selector receives. */
    public static class Recorder {
        /**
         * Prefix telling recorders apart in the shared log.
         */
        final String label;
        /**
         * Shared with every other observer of the test, so its order is the order of delivery
         * across observers.
         */
        final List<String> log;
        /**
         * Keeps the Notification objects so their sender and userInfo can be checked after the
         * post.
         */
        final List<Notification> received = new ArrayList<>();

        Recorder(String label, List<String> log) {
            this.label = label;
            this.log = log;
        }

        /**
         * The method the string "observe" names in addObserver; it takes the posted Notification.
         */
        public void observe(Notification notification) {
            received.add(notification);
            log.add(label + ":" + notification.getName());
        }
    }

    /**
     * A fresh list for each test, since JUnit creates a new instance per test method.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void deliversByNameAnyNameAndSender() {
        SequentialNotifyingNotificationCenter center = new SequentialNotifyingNotificationCenter();
        Object sender = new Object();
        Object otherSender = new Object();

        Recorder byName = new Recorder("byName", log);
        Recorder anyName = new Recorder("anyName", log);
        Recorder fromSender = new Recorder("fromSender", log);
        center.addObserver(byName, "observe", "TrickDidEnd");
        // A null name matches every notification name.
        center.addObserver(anyName, "observe", null);
        // Limited to both the name and this one sender object.
        center.addObserver(fromSender, "observe", "TrickDidEnd", sender);
        center.addObserver(n -> log.add("callback:" + n.getName()), "TrickDidEnd");

        Map<String, Object> userInfo = Collections.singletonMap("winner", "B");
        center.postNotification("TrickDidEnd", sender, userInfo);

        // Everyone matching, in the order they were added, with the sender and userInfo as posted.
        assertEquals(Arrays.asList("byName:TrickDidEnd", "anyName:TrickDidEnd", "fromSender:TrickDidEnd", "callback:TrickDidEnd"), log);
        Notification received = byName.received.get(0);
        assertSame(sender, received.getObject());
        assertEquals("B", received.getUserInfoKey("winner"));

        // Another name reaches only the any-name observer; another sender, or none, misses the sender's observer.
        log.clear();
        // Expected trace: HandDidEnd reaches only anyName; each of the two TrickDidEnd posts
        // reaches byName, anyName and callback but not fromSender.
        center.postNotification("HandDidEnd", sender, null);
        center.postNotification("TrickDidEnd", otherSender, null);
        // The two-argument post has no sender, so an observer bound to a sender cannot match it.
        center.postNotification("TrickDidEnd", null);
        assertEquals(Arrays.asList(
                "anyName:HandDidEnd",
                "byName:TrickDidEnd", "anyName:TrickDidEnd", "callback:TrickDidEnd",
                "byName:TrickDidEnd", "anyName:TrickDidEnd", "callback:TrickDidEnd"), log);
    }

    @Test
    public void removedObserversGetNothingMore() {
        SequentialNotifyingNotificationCenter center = new SequentialNotifyingNotificationCenter();
        Object sender = new Object();
        Object otherSender = new Object();

        Recorder all = new Recorder("all", log);
        center.addObserver(all, "observe", "TrickDidEnd");
        center.addObserver(all, "observe", "HandDidEnd");
        Recorder oneName = new Recorder("oneName", log);
        center.addObserver(oneName, "observe", "TrickDidEnd");
        center.addObserver(oneName, "observe", "HandDidEnd");
        Recorder oneSender = new Recorder("oneSender", log);
        center.addObserver(oneSender, "observe", "TrickDidEnd", sender);
        // Same target and name with two senders gives two separate registrations.
        center.addObserver(oneSender, "observe", "TrickDidEnd", otherSender);
        NotificationObserver callback = n -> log.add("callback:" + n.getName());
        center.addObserver(callback, "TrickDidEnd");

        // Removing by target alone drops both of its names.
        center.removeObserver(all);
        center.removeObserver(oneName, "HandDidEnd");
        // Only the otherSender registration goes; the one for sender stays.
        center.removeObserver(oneSender, "TrickDidEnd", otherSender);
        center.removeObserver(callback);

        center.postNotification("TrickDidEnd", sender, null);
        center.postNotification("TrickDidEnd", otherSender, null);
        center.postNotification("HandDidEnd", sender, null);
        // Trace: TrickDidEnd from sender reaches oneName and oneSender; from otherSender only
        // oneName; HandDidEnd reaches no one, since all is gone and oneName lost that name.
        assertEquals(Arrays.asList("oneName:TrickDidEnd", "oneSender:TrickDidEnd", "oneName:TrickDidEnd"), log);

        // An observer removed by an earlier one during a post is not called for that post.
        log.clear();
        Recorder removed = new Recorder("removed", log);
        // Added before removed, so it runs first within the same post and removes removed before
        // it is called.
        center.addObserver(n -> center.removeObserver(removed), "HandDidEnd");
        center.addObserver(removed, "observe", "HandDidEnd");
        center.postNotification("HandDidEnd", null);
        // Empty because the removing observer logs nothing and removed is skipped.
        assertEquals(Collections.emptyList(), log);
    }

    @Test
    public void failingObserverDoesNotStopDeliveryAndBadSelectorIsRefused() {
        SequentialNotifyingNotificationCenter center = new SequentialNotifyingNotificationCenter();
        List<Throwable> handled = new ArrayList<>();
        center.setExceptionHandler(handled::add);

        IllegalStateException failure = new IllegalStateException("observer failed");
        // Registered first, so it throws before the recorder after it is reached.
        center.addObserver(n -> { throw failure; }, "TrickDidEnd");
        Recorder after = new Recorder("after", log);
        center.addObserver(after, "observe", "TrickDidEnd");

        center.postNotification("TrickDidEnd", null);
        assertEquals(Arrays.asList("after:TrickDidEnd"), log);
        // The handler receives the same exception object the observer threw.
        assertEquals(Arrays.<Throwable>asList(failure), handled);

        try {
            // The method name is checked when the observer is added, and a missing one raises
            // IllegalArgumentException.
            center.addObserver(after, "noSuchMethod", "TrickDidEnd");
            fail("a selector naming no method was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
