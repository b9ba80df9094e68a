package com.ixdaria.cardgame.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HeartsWeightsTestRunner reads test weights from a file and plays them, in HeartsAIEngine seats,
 * against ClassicHeartsAIEngine control seats in games with random options. Its main plays
 * 120,000 games from a fixed path, so this runs the same steps on a few games.
 */
public class HeartsWeightsTestRunnerTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test(timeout = 120_000)
    public void playsFileWeightsAgainstTheClassicEngine() throws Exception {
        List<Double> written = new ArrayList<>(Collections.nCopies(CardGameAIEngineWeights.NumWeights, 1.0));
        written.set(0, 1.25);
        written.set(7, 0.5);
        File file = temporaryFolder.newFile("heartsweights.json");
        Files.write(file.toPath(), written.toString().getBytes(StandardCharsets.UTF_8));

        List<Number> testWeights = CardGameAIEngineWeights.loadWeightsFromFile(file.getPath());
        List<Double> loaded = new ArrayList<>();
        for (Number weight : testWeights) {
            loaded.add(weight.doubleValue());
        }
        assertEquals(written, loaded);

        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        // As in the runner, but any exception is kept, since the pool's threads would swallow it.
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger finished = new AtomicInteger();
        WeightsOptimizer.RunGameFunc randomGame = (control, test, wins, winRates) -> {
            try {
                boolean testWon = HeartsWeightsOptimizer.runHeartsGameWithOptions(control, test, wins, winRates, null, true, false, AiLevel.Expert, AiLevel.Expert);
                finished.incrementAndGet();
                return testWon;
            } catch (RuntimeException | Error e) {
                failures.add(e);
                throw e;
            }
        };

        final int games = 8;
        int[] totalWins = { 0, 0 };
        WeightsOptimizer.runGames(randomGame, games, null, testWeights, totalWins, null);

        assertEquals(Collections.emptyList(), failures);
        assertEquals(games, finished.get());
        // Every game has a winner on one side or the other; ties can add more.
        assertTrue("control " + totalWins[0] + " test " + totalWins[1], totalWins[0] + totalWins[1] >= games);
    }
}
