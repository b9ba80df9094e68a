/*
 * Measures one saved weight list against the control side over 60 batches of 2000 games each.
 * After every batch it prints the running win totals and a 99.9% confidence interval for the test
 * side's share of wins. The test weights are loaded from a JSON file. Each batch calls
 * WeightsOptimizer.runGames with a runner that puts players 1 and 3 on the classic engine and
 * players 2 and 4 on the test weights.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngineWeights;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.List;

public class HeartsWeightsTestRunner
{
    //------------------------------------------------------------------------------------
	 public static void main(String[] args)
	 {
		  final boolean UseClassicHeartsEngine = true;
        final boolean UsePlayer4AsControl = false;

        SequentialNotifyingNotificationCenter notificationCenter = new SequentialNotifyingNotificationCenter();
        DependencyInjector.registerObject(notificationCenter, "NotificationCenter");

        String jsonFilename = "/Users/developer/Developer/heartsweights.json";

        List<Number> testWeights = CardGameAIEngineWeights.loadWeightsFromFile(jsonFilename);

        System.out.println("Use test weights from file: " + jsonFilename);
        System.out.println("Test weights: " + WeightsOptimizer.stringForWeights(testWeights));
        System.out.println("Control weights: " + WeightsOptimizer.stringForWeights(null));

        WeightsOptimizer.RunGameFunc runCommpletelyRandomGame = new WeightsOptimizer.RunGameFunc()
        {
            @Override
            public boolean runGame(List<Number> control, List<Number> test, int[] wins, double[] winRates)
            {
                return HeartsWeightsOptimizer.runHeartsGameWithOptions(control, test, wins, winRates, null, UseClassicHeartsEngine, UsePlayer4AsControl, AiLevel.Expert, AiLevel.Expert);
            }
        };

        int[] totalWins = { 0, 0 };

        final int NumRepititions = 60;
        final int NumGamesPerRepitition = 2000;

        for (int i = 0; i < NumRepititions; ++i)
        {
            // Control weights are passed as null, and totalWins is never reset between batches, so
            // each printed line covers every batch run so far.
            WeightsOptimizer.runGames(runCommpletelyRandomGame, NumGamesPerRepitition, null, testWeights, totalWins, null);

            System.out.println("control " + totalWins[0] + " test " + totalWins[1] + " diff " + (totalWins[1] - totalWins[0]));

            // The interval is for test wins out of all counted wins; with control 950 and test
            // 1050, the middle value printed is 1050 / 2000 = 0.525.
            WeightsOptimizer.ConfidenceInterval ci999 = WeightsOptimizer.confidenceInterval(totalWins[1], totalWins[0] + totalWins[1], WeightsOptimizer.ConfidenceIntervalType.ConfidenceInterval999);
            System.out.println(String.format("test wins interval %f %f %f", ci999.lower, (double)totalWins[1]/(totalWins[1] + totalWins[0]), ci999.upper));
        }
    }
}
