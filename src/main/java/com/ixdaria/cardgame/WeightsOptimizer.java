package com.ixdaria.cardgame;

import com.galroren.json.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Tunes AI weights by self-play: each weight in turn is raised and lowered by a step, the changed
 * weights (test) play the best weights so far (control), and a change is kept when the test side's
 * share of the wins is above one half with 95% confidence. The best weights are written to
 * basePath + ".json" after each kept change, in the format CardGameAIEngineWeights reads.
 */
public class WeightsOptimizer {

    public interface RunGameFunc {
        /**
         * Plays one game and adds the control (index 0) and test (index 1) wins and win rates to
         * the arrays, which may be null. Returns true when a test seat won.
         */
        boolean runGame(List<Number> control, List<Number> test, int[] wins, double[] winRates);
    }

    public enum ConfidenceIntervalType {
        ConfidenceInterval95(1.959964),
        ConfidenceInterval999(3.290527);

        private final double z;

        ConfidenceIntervalType(double z) {
            this.z = z;
        }
    }

    public static class ConfidenceInterval {
        public double lower;
        public double upper;
    }

    /**
     * Indices of the weights that are never changed.
     */
    public static List<Integer> WeightsToExclude = new ArrayList<>();

    public static int GamesPerTrial = 2000;
    public static double InitialStep = 0.5;
    public static double MinimumStep = 0.05;

    /**
     * Starts from the weights in basePath + ".json" when that file exists, else from the defaults,
     * and halves the step after each pass that keeps no change, until it is below MinimumStep.
     * Returns the best weights.
     */
    public static List<Number> optimizeWeights(String basePath, RunGameFunc runGameFunc) {
        File bestFile = new File(basePath + ".json");
        List<Number> best = bestFile.exists() ? CardGameAIEngineWeights.loadWeightsFromFile(bestFile.getPath()) : CardGameAIEngineWeights.defaultWeights();

        System.out.println("Start weights: " + stringForWeights(best));

        for (double step = InitialStep; step >= MinimumStep; step /= 2.0) {
            boolean improved = true;

            while (improved) {
                improved = false;

                for (int index = 0; index < best.size(); ++index) {
                    if (WeightsToExclude.contains(index)) {
                        continue;
                    }

                    for (double factor : new double[] { 1.0 + step, 1.0 - step }) {
                        List<Number> test = new ArrayList<>(best);
                        test.set(index, best.get(index).doubleValue() * factor);

                        int[] wins = { 0, 0 };
                        runGames(runGameFunc, GamesPerTrial, best, test, wins, null);

                        ConfidenceInterval ci = confidenceInterval(wins[1], wins[0] + wins[1], ConfidenceIntervalType.ConfidenceInterval95);
                        boolean keep = ci.lower > 0.5;

                        System.out.println(String.format("weight %d x %.3f: control %d test %d interval %f %f%s", index, factor, wins[0], wins[1], ci.lower, ci.upper, keep ? " kept" : ""));

                        if (keep) {
                            best = test;
                            improved = true;
                            saveWeights(bestFile, best);
                            break;
                        }
                    }
                }
            }
        }

        System.out.println("Best weights: " + stringForWeights(best));
        return best;
    }

    /**
     * Plays the games on one thread per processor, adding to totalWins and winRates.
     */
    public static void runGames(final RunGameFunc runGameFunc, int games, final List<Number> control, final List<Number> test, final int[] totalWins, final double[] winRates) {
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (int i = 0; i < games; ++i) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runGameFunc.runGame(control, test, totalWins, winRates);
                }
            });
        }

        executor.shutdown();

        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The Wilson score interval of the success rate.
     */
    public static ConfidenceInterval confidenceInterval(int successes, int trials, ConfidenceIntervalType type) {
        ConfidenceInterval interval = new ConfidenceInterval();

        if (trials <= 0) {
            interval.lower = 0.0;
            interval.upper = 1.0;
            return interval;
        }

        double z = type.z;
        double p = (double) successes / trials;
        double denominator = 1.0 + z * z / trials;
        double center = (p + z * z / (2.0 * trials)) / denominator;
        double margin = z * Math.sqrt(p * (1.0 - p) / trials + z * z / (4.0 * trials * trials)) / denominator;

        interval.lower = center - margin;
        interval.upper = center + margin;
        return interval;
    }

    /**
     * The weights as a JSON array; null stands for the defaults.
     */
    public static String stringForWeights(List<Number> weights) {
        JsonArray array = new JsonArray();

        for (Number weight : (weights != null) ? weights : CardGameAIEngineWeights.defaultWeights()) {
            array.add(weight);
        }

        return array.toString();
    }

    private static void saveWeights(File file, List<Number> weights) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(stringForWeights(weights));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write weights to " + file, e);
        }
    }
}
