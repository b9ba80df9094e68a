package com.ixdaria.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.WeightsOptimizer.ConfidenceInterval;
import com.ixdaria.cardgame.WeightsOptimizer.ConfidenceIntervalType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The optimizer's decision rule, the Wilson interval of the test side's share of wins, and the
 * search that keeps a changed weight only when that interval lies above one half.
 */
public class WeightsOptimizerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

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

    @Test
    public void confidenceIntervalIsTheWilsonInterval() {
        assertInterval(0.403832, 0.596168, WeightsOptimizer.confidenceInterval(50, 100, ConfidenceIntervalType.ConfidenceInterval95));
        assertInterval(0.0, 0.277533, WeightsOptimizer.confidenceInterval(0, 10, ConfidenceIntervalType.ConfidenceInterval95));
        assertInterval(0.488221, 0.561510, WeightsOptimizer.confidenceInterval(1050, 2000, ConfidenceIntervalType.ConfidenceInterval999));
        // Four wins of four is just enough to keep a change, three of four is not.
        assertInterval(0.510109, 1.0, WeightsOptimizer.confidenceInterval(4, 4, ConfidenceIntervalType.ConfidenceInterval95));
        assertInterval(0.300642, 0.954413, WeightsOptimizer.confidenceInterval(3, 4, ConfidenceIntervalType.ConfidenceInterval95));
        // No trials say nothing.
        assertInterval(0.0, 1.0, WeightsOptimizer.confidenceInterval(0, 0, ConfidenceIntervalType.ConfidenceInterval95));
    }

    private static void assertInterval(double lower, double upper, ConfidenceInterval interval) {
        assertEquals("lower", lower, interval.lower, 1e-6);
        assertEquals("upper", upper, interval.upper, 1e-6);
    }

    /**
     * Games in which the side whose weight 0 is nearer 2.0 wins; weight 1 makes no difference, so
     * changing it is never kept.
     */
    @Test
    public void optimizerKeepsOnlyChangesThatWinAndSavesThem() throws Exception {
        WeightsOptimizer.GamesPerTrial = 4;
        WeightsOptimizer.InitialStep = 0.5;
        WeightsOptimizer.MinimumStep = 0.25;
        List<Integer> exclude = new ArrayList<>();
        for (int i = 2; i < CardGameAIEngineWeights.NumWeights; i++) {
            exclude.add(i);
        }
        WeightsOptimizer.WeightsToExclude = exclude;

        WeightsOptimizer.RunGameFunc nearerTwoWins = (control, test, wins, winRates) -> {
            boolean testWins = Math.abs(test.get(0).doubleValue() - 2.0) < Math.abs(control.get(0).doubleValue() - 2.0);
            synchronized (wins) {
                wins[testWins ? 1 : 0]++;
            }
            return testWins;
        };

        String basePath = new File(temporaryFolder.getRoot(), "weights").getPath();
        List<Number> best = WeightsOptimizer.optimizeWeights(basePath, nearerTwoWins);

        // 1.0 -> 1.5 -> 2.25; neither 3.375, 1.125 nor the quarter steps get nearer.
        List<Number> expected = CardGameAIEngineWeights.defaultWeights();
        expected.set(0, 2.25);
        assertEquals(doubles(expected), doubles(best));

        File saved = new File(basePath + ".json");
        assertTrue(saved.exists());
        assertEquals(doubles(expected), doubles(CardGameAIEngineWeights.loadWeightsFromFile(saved.getPath())));

        // A run starts from the saved weights: from 1.9 no step gets nearer, so 1.9 stays, unsaved.
        List<Number> start = CardGameAIEngineWeights.defaultWeights();
        start.set(0, 1.9);
        Files.write(saved.toPath(), WeightsOptimizer.stringForWeights(start).getBytes(StandardCharsets.UTF_8));
        assertEquals(doubles(start), doubles(WeightsOptimizer.optimizeWeights(basePath, nearerTwoWins)));
        assertEquals(doubles(start), doubles(CardGameAIEngineWeights.loadWeightsFromFile(saved.getPath())));
    }

    private static List<Double> doubles(List<Number> numbers) {
        List<Double> doubles = new ArrayList<>();
        for (Number number : numbers) {
            doubles.add(number.doubleValue());
        }
        return doubles;
    }
}
