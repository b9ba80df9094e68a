/*
 * Checks that property animations run by the Scene's updater follow their interpolator and end
 * exactly at their end value, and that a zero-length animation reaches its end at once. One node
 * per interpolator is animated on xPos from 0 to 10 over 1 s, and the clock is moved to the
 * halfway point and then past the end. Because the updater runs on its own thread, the test polls
 * until a node has moved and then runs an empty transaction, so it reads values only after the
 * update holding the write lock has written all of them.
 */
package com.ixdaria.mobilestorm.animation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormTestObjects;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Property animations from animation descriptions, run by the Scene's updater as in the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertyAnimationTest {
    /**
     * At the halfway point each node should sit at 10 × f(0.5) for its interpolator f; for the
     * linear one that is 5.0.
     */
    private static final Interpolator[] AllInterpolators = {
            Interpolators.LinearInterpolator,
            Interpolators.EaseInInterpolator,
            Interpolators.EaseOutInterpolator,
            Interpolators.EaseInEaseOutInterpolator,
    };

    private Scene scene;
    private Activity mainActivity;

    @Before
    public void startAnimationUpdates() {
        scene = MobileStormTestObjects.createObjects();
        mainActivity = MobileStormTestObjects.resumeMainActivity();
    }

    @After
    public void stopAnimationUpdates() {
        MobileStormTestObjects.pauseMainActivity(mainActivity);
        DependencyInjector.reset();
    }

    @Test
    public void animationsFollowTheirInterpolatorAndEndAtTheirEndValue() throws Exception {
        final SceneNode[] nodes = new SceneNode[AllInterpolators.length];
        final SceneNode[] instantNode = new SceneNode[1];

        scene.runInTransaction(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < AllInterpolators.length; i++) {
                    nodes[i] = scene.getRootSceneNode().createChild();
                    // Each node goes from 0 to 10 on xPos over 1 s and differs from the others
                    // only in its interpolator.
                    scene.submitAnimation(new StartEndPropertyAnimationDesc(nodes[i], "xPos", 0.0f, 10.0f, 1.0f, 0.0f, AllInterpolators[i]));
                }

                // A length of 0, as ScoreDisplayController can pass: it ends at once.
                instantNode[0] = scene.getRootSceneNode().createChild();
                scene.submitAnimation(new EndPropertyAnimationDesc(instantNode[0], "zPos", -3.0f, 0.0f, 0.0f));
            }
        });

        // Halfway: one update sees the whole half second.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // Waiting on one node is enough, because one update writes every animated property under
        // the same write lock.
        waitUntilMoved(nodes[0]);

        for (int i = 0; i < AllInterpolators.length; i++) {
            // 0.0001 allows only float rounding, so each interpolator must be evaluated at exactly
            // 0.5.
            assertEquals(10.0f * AllInterpolators[i].getInterpolatedValue(0.5f), nodes[i].getxPos(), 0.0001f);
        }
        // The zero-length animation has reached -3.0 in the same update.
        assertEquals(-3.0f, instantNode[0].getzPos(), 0.0f);

        // 500 + 600 = 1100 ms, past the 1 s length, so every node should reach exactly 10.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        long deadline = System.currentTimeMillis() + 2000;
        while (nodes[0].getxPos() != 10.0f && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // Node 0 may read 10 while the update is still writing the other nodes; this waits until
        // that update has finished.
        waitForUpdateInProgress();

        for (SceneNode node : nodes) {
            assertEquals(10.0f, node.getxPos(), 0.0f);
        }
    }

    private void waitUntilMoved(SceneNode node) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        // A node still at 0 means no update has yet seen the advanced clock; after 2 s of real
        // time the loop gives up and the asserts report the failure.
        while (node.getxPos() == 0.0f && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        waitForUpdateInProgress();
    }

    /**
     * An update holds the scene's write lock while it writes all animated properties, so an empty
     * transaction waits for the one in progress.
     */
    private void waitForUpdateInProgress() {
        // Has to wait for the write lock, so it returns only after any update in progress has
        // finished.
        scene.runInTransaction(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
