/*
 * Runs 1000 Hearts games in which all four seats are played by AI engines, and prints a running
 * tally of wins per player after each game. It first sets the DEBUG property and registers a
 * notification center with the dependency injector under "NotificationCenter", then builds four AI
 * players, each around its own engine. Every game gets a fresh HeartsGame, fresh engine levels and
 * a swapped seating order. Wins are then read back through playerDidWin.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.Arrays;
import java.util.List;

public class ConsoleHearts {
    
    public static void main(String[] args) {
        
        // Sets up a debugging harness to verify AI opponent against AI opponent
                
        System.setProperty("DEBUG", "1");
        
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");
        
        // The engine is kept in its own variable so that its level can be reset on every game
        // after HeartsGame has changed it.
        HeartsAIEngine p1Engine = new HeartsAIEngine();
        Player p1 = new CardGameAIPlayer(p1Engine);
        p1.setName("Player 1");
        
        HeartsAIEngine p2Engine = new HeartsAIEngine();
        Player p2 = new CardGameAIPlayer(p2Engine);
        p2.setName("Player 2");
        
        HeartsAIEngine p3Engine = new HeartsAIEngine();
        Player p3 = new CardGameAIPlayer(p3Engine);
        p3.setName("Player 3");
        
        HeartsAIEngine p4Engine = new HeartsAIEngine();
        Player p4 = new CardGameAIPlayer(p4Engine);
        p4.setName("Player 4");
            
        HeartsGameOptions hgo = new HeartsGameOptions();
        // The HeartsGame constructor pushes this level onto every AI engine, but the per-game
        // setAiLevel calls below replace it before play starts.
        hgo.setAiLevel(AiLevel.Hard);
        
        // Totals build up across all games. Tied winners each get a win, so the four counts can
        // add up to more than the number of games.
        int p1Wins = 0, p2Wins = 0, p3Wins = 0, p4Wins = 0;
        
        for (int i=0; i<1000; i++) {
            List<Player> players;
            // Even games seat p1 first and odd games move it to last. Seat order sets score
            // indices and dealer rotation in HeartsGame.
            if (i % 2 == 0) {
                players = Arrays.asList(p1, p2, p3, p4);
            } else {
                players = Arrays.asList(p2, p3, p4, p1);
            }
            
            // Levels must be set after this line, because the constructor overwrites every AI
            // engine's level with Hard from hgo.
            HeartsGame g = new HeartsGame(players, hgo);
            
            // Override the levels the game applied from its options, so different skill levels play each other
            p1Engine.setAiLevel(AiLevel.Easy);
            p2Engine.setAiLevel(AiLevel.Easy);
            p3Engine.setAiLevel(AiLevel.Medium);
            p4Engine.setAiLevel(AiLevel.Medium);

            g.startGame();
            
            if (g.playerDidWin(p1)) {
                p1Wins++;
            }
            
            if (g.playerDidWin(p2)) {
                p2Wins++;
            }
            
            if (g.playerDidWin(p3)) {
                p3Wins++;
            }
            
            if (g.playerDidWin(p4)) {
                p4Wins++;
            }
            
            System.out.println("score p1 " + p1Wins + " p2 " + p2Wins + " p3 " + p3Wins + " p4 " + p4Wins);
        }
    }
}
