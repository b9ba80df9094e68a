/*
 * Plays single four-player Hearts games that pit a control weight list against a test weight list,
 * and tallies each outcome for a weights optimizer. main registers a notification center and hands
 * getRunGameFunc to WeightsOptimizer.optimizeWeights. That callback calls
 * runHeartsGameWithOptions, which builds one AI engine per seat, loads the weights into each
 * engine and randomizes the seating. It then drives the game to its end and adds wins and score
 * shares into caller-owned arrays under the shared winsLock. Index 0 of those arrays is the
 * control side and index 1 the test side.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.WeightsOptimizer;
import com.ixdaria.cardgame.hearts.ai.ClassicHeartsAIEngine;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.Arrays;
import java.util.List;

public class HeartsWeightsOptimizer
{
	 /**
	  * Static lock shared by every call to runHeartsGameWithOptions; it serializes the
	  * read-modify-write updates to the caller's wins and scores arrays when several threads add
	  * into the same arrays.
	  */
	 static public Object winsLock = new Object();
	 
	 public static void main(String[] args)
	 {
		  // Registered under the name NotificationCenter before optimizing starts, so it is in
		  // place before any game is created.
		  DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

		  WeightsOptimizer.WeightsToExclude = Arrays.asList(20, 55);
		  WeightsOptimizer.optimizeWeights("/Users/developer/Developer/heartsweights", getRunGameFunc());
	 }
	  
	 //------------------------------------------------------------------------------
	 static public WeightsOptimizer.RunGameFunc getRunGameFunc() 
	 {
		  // Default game runner for the optimizer: random table options, the non-classic engine at
		  // every seat, player 4 on the test side and Expert level for both sides.
		  return new WeightsOptimizer.RunGameFunc() 
		  {									
				@Override
			   public boolean runGame(List<Number> control, List<Number> test, int[] wins, double[] winRates) 
				{
					  return HeartsWeightsOptimizer.runHeartsGameWithOptions(control, test, wins, winRates, null, false, false, AiLevel.Expert, AiLevel.Expert);
				}
		  };		  
	 }
	 
	 //------------------------------------------------------------------------------
	 static public boolean runHeartsGameWithOptions(List<Number> playerWeights1, List<Number> playerWeights2, int[] wins, double[] scores, HeartsGameOptions options, boolean useClassicHeartsEngine, boolean usePlayer4AsControl, AiLevel player1Level, AiLevel player2Level)
	 {
             int controlIndex = 0;
             int testIndex = 1;


            List<Number> control = playerWeights1;
            List<Number> test = playerWeights2;

            // Table rules are drawn at random for each game; the losing score is 100 half the time
            // and 50 or 150 a quarter of the time each (a first draw below 0.5 gives 100,
            // otherwise a second draw picks 50 or 150).
            HeartsGameOptions heartsOptions = new HeartsGameOptions();

            heartsOptions.setLosingScore(Math.random() < 0.5 ? HeartsLosingScore.Score100 : (Math.random() < 0.5 ? HeartsLosingScore.Score50 : HeartsLosingScore.Score150) );

            heartsOptions.setAiLevel(AiLevel.Expert);

            // Jack of diamonds is on in about 20% of games and shooter's choice in about 10%.
            heartsOptions.setJackOfDiamonds(Math.random() < 0.2);
            heartsOptions.setShootersChoice(Math.random() < 0.1);


            // A caller-supplied options object replaces all the random settings above, including
            // the Expert AI level.
            if (options != null)
                heartsOptions = options;


            // Players 1 and 3 always carry the control weights, and they use the classic engine
            // only when useClassicHeartsEngine is set.
            CardGameAIEngine aiEngine1 = null;
            if (useClassicHeartsEngine)
            {
            aiEngine1 = new ClassicHeartsAIEngine();
            }
            else
            {
                aiEngine1 = new HeartsAIEngine();
            }

            aiEngine1.getWeights().setWeights(control);

            CardGameAIPlayer cardGamePlayer1 = new CardGameAsynchronousAIPlayer(aiEngine1);
            cardGamePlayer1.setName("Player 1 (Control)");

            // Player 2 always uses the non-classic engine with the test weights, whatever the
            // flags.
            CardGameAIEngine aiEngine2 = new HeartsAIEngine();
            aiEngine2.getWeights().setWeights(test);

            CardGameAIPlayer cardGamePlayer2 = new CardGameAsynchronousAIPlayer(aiEngine2);
            cardGamePlayer2.setName("Player 2 (Test)");

            CardGameAIEngine aiEngine3 = null;

            if (useClassicHeartsEngine)
            {
            aiEngine3 = new ClassicHeartsAIEngine();
            }
            else
            {
                aiEngine3 = new HeartsAIEngine();
            }

            aiEngine3.getWeights().setWeights(control);

            CardGameAIPlayer cardGamePlayer3 = new CardGameAsynchronousAIPlayer(aiEngine3);
            cardGamePlayer3.setName("Player 3 (Control)");


            // Player 4 uses the classic engine only when both flags are set, and it carries
            // control or test weights according to usePlayer4AsControl.
            CardGameAIEngine aiEngine4 = null;

            if (useClassicHeartsEngine && usePlayer4AsControl)
            {
                aiEngine4 = new ClassicHeartsAIEngine();
            }
            else
            {
                aiEngine4 = new HeartsAIEngine();
            }

            aiEngine4.getWeights().setWeights(usePlayer4AsControl ? control : test);

            CardGameAIPlayer cardGamePlayer4 = new CardGameAsynchronousAIPlayer(aiEngine4);
            cardGamePlayer4.setName(usePlayer4AsControl ? "Player 4 (Control)" : "Player 4 (Test)");



            List<Player> players;

            // Both orders are rotations of players 1 to 4, so with player 4 on the test side the
            // control and test seats alternate either way; the rotation only changes which seat
            // comes first.
            double rand2 = Math.random();

            // randomize seating order
            if (rand2 < 0.5)
            {
            players = Arrays.asList((Player) cardGamePlayer1, (Player) cardGamePlayer2, (Player) cardGamePlayer3, (Player) cardGamePlayer4);
            }
            else
            {
                players = Arrays.asList((Player) cardGamePlayer2, (Player) cardGamePlayer3, (Player) cardGamePlayer4, (Player) cardGamePlayer1);
            }


            HeartsGame game = new HeartsGame(players, heartsOptions);

            // Player 3 takes the control level and player 4 follows usePlayer4AsControl, matching
            // the weights each was given.
            aiEngine1.setAiLevel(player1Level);
            aiEngine2.setAiLevel(player2Level);
            aiEngine3.setAiLevel(player1Level);
            aiEngine4.setAiLevel(usePlayer4AsControl ? player1Level : player2Level);


            game.startGame();

            // Each pass lets every seat attempt an asynchronous play until the game reports it is
            // over; the cast holds because all four seats were built as
            // CardGameAsynchronousAIPlayer.
            while(!game.isGameOver())
            {
            for (Player player : game.getPlayers())
            {
                ((CardGameAsynchronousAIPlayer) player).makeAsynchronousPlay();
            }
            }

            synchronized (winsLock)
            {
            // Each winning player adds one to its own side's count, so one game adds to both
            // indices when playerDidWin is true for players on both sides.
            if (wins != null)
            {
                if (game.playerDidWin(cardGamePlayer1))
                    ++wins[controlIndex];

                if (game.playerDidWin(cardGamePlayer2))
                    ++wins[testIndex];

                if (game.playerDidWin(cardGamePlayer3))
                    ++wins[controlIndex];

                if (game.playerDidWin(cardGamePlayer4))
                {
                    if (usePlayer4AsControl)
                        ++wins[controlIndex];
                    else
                        ++wins[testIndex];
                }
            }

            if (scores != null)
            {
                // Each score is clamped at zero, then every player adds one minus its share of the
                // total to its side; with scores 20, 40, 30 and 10 (total 100), player 1 adds 0.8
                // and player 2 adds 0.6, so a smaller share earns more credit.
                double score1 = Math.max(0.0, game.scoreForPlayer(cardGamePlayer1));
                double score2 = Math.max(0.0, game.scoreForPlayer(cardGamePlayer2));
                double score3 = Math.max(0.0, game.scoreForPlayer(cardGamePlayer3));
                double score4 = Math.max(0.0, game.scoreForPlayer(cardGamePlayer4));

                double scoreTotal = score1 + score2 + score3 + score4;

                scores[controlIndex] += (1.0 - (score1 / scoreTotal));
                scores[testIndex] += (1.0  - (score2 / scoreTotal));
                scores[controlIndex] += (1.0 - (score3 / scoreTotal));
                scores[usePlayer4AsControl ? controlIndex : testIndex] += (1.0 - (score4 / scoreTotal));
            }
            }

            // Returns true when a test-weight seat won: player 2, or player 4 when it is on the
            // test side.
            return game.playerDidWin(cardGamePlayer2) || (!usePlayer4AsControl && game.playerDidWin(cardGamePlayer4));
        }
}
