/*
 * Checks how animations submitted to the Scene interact with FinishableSet: a set completes only
 * when each animation in it has finished or been stopped, and a set given an animation that has
 * already finished still completes. Before each test the objects are rebuilt and a main activity
 * is announced as resumed, so the Scene's updater runs on its own thread; afterwards that activity
 * is announced as paused and the injector is reset. Time moves with ShadowSystemClock, and the
 * tests then poll or wait on latches because the updater applies the new time on its own thread.
 */
package com.ixdaria.mobilestorm.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormTestObjects;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Animations submitted to the Scene and waited on through a FinishableSet, as the scene
 * controllers do. The Scene's own updater runs them once the main activity has resumed; animation
 * time follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimationTest {
    /**
     * Rebuilt before each test by createObjects.
     */
    private Scene scene;
    /**
     * Kept so that the same activity can be announced as paused after the test, stopping the
     * updater its resume started.
     */
    private Activity mainActivity;

    @Before
    public void startAnimationUpdates() {
        scene = MobileStormTestObjects.createObjects();
        mainActivity = MobileStormTestObjects.resumeMainActivity();
    }

    @After
    public void stopAnimationUpdates() {
        // Stops the updater before the reset below, so no updater keeps running into the next
        // test.
        MobileStormTestObjects.pauseMainActivity(mainActivity);
        DependencyInjector.reset();
    }

    @Test
    public void finishableSetCompletesWhenItsAnimationsFinishOrAreStopped() throws Exception {
        // One-element arrays act as holders, because the anonymous Runnable can only capture
        // effectively final variables yet has to hand the nodes and animations back.
        final SceneNode[] nodes = new SceneNode[2];
        final Animation[] animations = new Animation[2];
        final FinishableSet finishableSet = new FinishableSet();

        scene.runInTransaction(new Runnable() {
            @Override
            public void run() {
                nodes[0] = scene.getRootSceneNode().createChild();
                nodes[1] = scene.getRootSceneNode().createChild();

                // The first animation moves x to 2.0 in 0.5 s; the second moves y to 10.0 over 10
                // s, so only the first can end within this test.
                animations[0] = scene.submitAnimation(new EndPropertyAnimationDesc(nodes[0], "xPos", 2.0f, 0.5f, 0.0f));
                animations[1] = scene.submitAnimation(new EndPropertyAnimationDesc(nodes[1], "yPos", 10.0f, 10.0f, 0.0f));
                // The set now waits for both animations.
                finishableSet.add(animations[0]);
                finishableSet.add(animations[1]);
            }
        });

        final CountDownLatch setFinished = new CountDownLatch(1);
        finishableSet.afterFinished(new Runnable() {
            @Override
            public void run() {
                setFinished.countDown();
            }
        });

        // 600 ms passes the first animation's 0.5 s but covers only 0.6 s of the second's 10 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        long deadline = System.currentTimeMillis() + 2000;
        // Polls for up to 2 s of real time until the updater thread has written the end value.
        while (nodes[0].getxPos() != 2.0f && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }

        assertEquals(2.0f, nodes[0].getxPos(), 0.0f);
        // The 10 s animation still runs, so the set waits.
        assertFalse(setFinished.await(100, TimeUnit.MILLISECONDS));

        // As HeartsExchangeController does with its waiting animation.
        animations[1].stop();

        // Stopping counts as finishing for the set, so the latch is released once the second
        // animation is stopped.
        assertTrue(setFinished.await(1, TimeUnit.SECONDS));
        // Stopped where it was: about 0.6 of 10 s, far from its end value.
        assertEquals(0.6f, nodes[1].getyPos(), 0.1f);
    }

    @Test
    public void aSetGivenAnAnimationThatHasAlreadyFinishedFinishes() throws Exception {
        final Animation[] animation = new Animation[1];
        final CountDownLatch animationFinished = new CountDownLatch(1);
        scene.runInTransaction(new Runnable() {
            @Override
            public void run() {
                // A 0.1 s animation, which the 200 ms advance below carries past its end.
                animation[0] = scene.submitAnimation(new EndPropertyAnimationDesc(scene.getRootSceneNode().createChild(), "xPos", 2.0f, 0.1f, 0.0f));
                animation[0].afterFinished(animationFinished::countDown);
            }
        });
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertTrue(animationFinished.await(2, TimeUnit.SECONDS));

        // The Animator's thread finished it before the caller added it to the set.
        FinishableSet finishableSet = new FinishableSet();
        // The set must see that the animation is already finished and not wait for a finish event
        // that has already happened.
        finishableSet.add(animation[0]);
        final CountDownLatch setFinished = new CountDownLatch(1);
        finishableSet.afterFinished(setFinished::countDown);
        assertTrue(setFinished.await(1, TimeUnit.SECONDS));
    }
}
