/*
 * Narrows WeightsOptimizer's static settings so only weight 3 is searched, with six games a trial,
 * then runs optimizeWeights with the Hearts game function. The check is on the result: every other
 * weight must come back at exactly 1.0. A saved file, if there is one, must hold the same weights.
 * The static settings are copied into fields when the instance is made and put back after the
 * test, because they are shared by the whole process.
 */
package com.ixdaria.cardgame.hearts;

import static org.junit.Assert.assertEquals;

import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HeartsWeightsOptimizer tunes the Hearts AI weights by self-play. Its main runs for hours on two
 * weights, so this runs the same search with one weight, one step size and a few games a trial.
 */
public class HeartsWeightsOptimizerTest {

    /**
     * Index of the single weight left free; every other index goes into the exclusion list.
     */
    private static final int TUNED = 3;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * These initializers run when JUnit builds the instance, before the test changes the statics,
     * so they hold the values restoreKnobs writes back.
     */
    private final List<Integer> weightsToExclude = WeightsOptimizer.WeightsToExclude;
    private final int gamesPerTrial = WeightsOptimizer.GamesPerTrial;
    private final double initialStep = WeightsOptimizer.InitialStep;
    private final double minimumStep = WeightsOptimizer.MinimumStep;

    @After
    public void restoreKnobs() {
        WeightsOptimizer.WeightsToExclude = weightsToExclude;
        WeightsOptimizer.GamesPerTrial = gamesPerTrial;
        WeightsOptimizer.InitialStep = initialStep;
        WeightsOptimizer.MinimumStep = minimumStep;
    }

    @Test(timeout = 120_000)
    public void optimizerPlaysHeartsAndReturnsTheBestWeights() {
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        List<Integer> exclude = new ArrayList<>();
        for (int i = 0; i < CardGameAIEngineWeights.NumWeights; i++) {
            if (i != TUNED) {
                exclude.add(i);
            }
        }
        WeightsOptimizer.WeightsToExclude = exclude;
        WeightsOptimizer.GamesPerTrial = 6;
        WeightsOptimizer.InitialStep = 0.5;
        // With the initial and minimum step both at 0.5, the search uses the step 0.5 only.
        WeightsOptimizer.MinimumStep = 0.5;

        String basePath = new File(temporaryFolder.getRoot(), "heartsweights").getPath();
        // basePath has no extension; the saved weights are looked for at basePath plus ".json".
        List<Number> best = WeightsOptimizer.optimizeWeights(basePath, HeartsWeightsOptimizer.getRunGameFunc());

        assertEquals(CardGameAIEngineWeights.NumWeights, best.size());
        for (int i = 0; i < best.size(); i++) {
            if (i != TUNED) {
                assertEquals("excluded weight " + i, 1.0, best.get(i).doubleValue(), 0.0);
            }
        }

        // Only a kept change is saved, so the file holds the best weights whenever it exists.
        File saved = new File(basePath + ".json");
        // If no file exists, the tuned weight must still be at 1.0, like the excluded ones.
        if (saved.exists()) {
            List<Number> savedWeights = CardGameAIEngineWeights.loadWeightsFromFile(saved.getPath());
            assertEquals(best.size(), savedWeights.size());
            for (int i = 0; i < best.size(); i++) {
                assertEquals(best.get(i).doubleValue(), savedWeights.get(i).doubleValue(), 0.0);
            }
        } else {
            assertEquals(1.0, best.get(TUNED).doubleValue(), 0.0);
        }
    }
}
