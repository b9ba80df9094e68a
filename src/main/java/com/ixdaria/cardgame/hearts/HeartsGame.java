/*
 * Runs a four-player Hearts match as a sequence of hands. It picks a dealer, advances the passing
 * direction and builds each HeartsHand with seats ordered from the dealer's next seat. It then
 * forwards each action to that hand. When a hand ends, its points are added to cumulative per-seat
 * scores, a snapshot is recorded and notifications are posted. The game then either ends or moves
 * the dealer on and starts the next hand. Scores are indexed by position in the players list, so
 * that list order must not change during a game. The game ends once any score reaches the losing
 * score, and the lowest scores win.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAIPlayer;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.coding.Coder;
import com.galroren.util.RandomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsGame extends CardGame<HeartsHand, HeartsGameOptions> {

    private static final Logger logger = LoggerFactory.getLogger(HeartsGame.class);

    /**
     * Each entry maps seat index to cumulative score after a finished hand, appended in hand
     * order.
     */
    private ArrayList<Map<Integer, Integer>> scoreHistory;
    /**
     * Always four slots, in the same order as players; the loops in this class hard-code four
     * seats.
     */
    private int scores[];
    /**
     * Starts at None so that, with passing on, the first hand advances to Left.
     */
    private HeartsExchangeDirection exchangeDirection;
    
    /**
     * Leaves scoreHistory, scores and exchangeDirection null; initializeWithCoder sets them.
     */
    public HeartsGame() {
    
    }
    
    public HeartsGame(List<Player> players, HeartsGameOptions options) {
        super();
        
        // Copied so that later changes to the caller's list cannot shift seat indices.
        this.players = new ArrayList<>(players);
        this.options = options;
        
        this.scoreHistory = new ArrayList<>();
        
        this.scores = new int[] { 0, 0, 0, 0 };
        this.exchangeDirection = HeartsExchangeDirection.None;
        
        // Must follow the players assignment, since dealer selection indexes into players.
        this.selectInitialDealer();
        
        for (Player player : this.players) {
            if (player instanceof CardGameAIPlayer) {
                CardGameAIPlayer aiPlayer = (CardGameAIPlayer)player;
                
                // Every AI seat gets the options' level, replacing any level set before
                // construction.
                aiPlayer.getAiEngine().setAiLevel(options.getAiLevel());
            }
        }
   }
    
    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);
        
        this.scoreHistory = (ArrayList)coder.decodeObject("scoreHistory");
        
        this.scores = new int[4];
        this.scores[0] = coder.decodeInt("scores-0");
        this.scores[1] = coder.decodeInt("scores-1");
        this.scores[2] = coder.decodeInt("scores-2");
        this.scores[3] = coder.decodeInt("scores-3");
        
        // Maps the saved ordinal back to a constant by a linear search; with no match,
        // exchangeDirection keeps its prior value.
        int exchangeDirectionOrdinal = coder.decodeInt("exchangeDirection");
        for (HeartsExchangeDirection dir : HeartsExchangeDirection.values()) {
            if (dir.ordinal() == exchangeDirectionOrdinal) {
                this.exchangeDirection = dir;
                break;
            }
        }
    }
    
    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);
        
        coder.encodeObject("scoreHistory", this.scoreHistory);
        
        coder.encodeInt("scores-0", this.scores[0]);
        coder.encodeInt("scores-1", this.scores[1]);
        coder.encodeInt("scores-2", this.scores[2]);
        coder.encodeInt("scores-3", this.scores[3]);
        
        // Stores the ordinal, not intValue; reordering the enum constants would change what saved
        // games decode to.
        coder.encodeInt("exchangeDirection", this.exchangeDirection.ordinal());
    }
    
    @Override
    public List<Card> createDeck() {
        return HeartsUtils.heartsDeck();
    }
    
    @Override
    public void startGame() {
        super.startGame();
        
        logger.trace("HeartsGame.Started");
                
        // A new hand is begun only when none exists, so a game restored with a hand in progress is
        // not dealt again.
        if (this.currentHand == null) {
            startNewHand();
        }
    }
    
    @Override
    public void continueGame() {
        super.continueGame();
        
        // The hand must rebuild its continued-game state before play resumes.
        this.currentHand.setupContinuedGame();
        
        this.currentHand.continuePlay();
    }
    
    @Override
    public void startNewHandWithShuffledDeck(List<Card> shuffledDeck) {
        // Only warns; the unfinished hand is still replaced below.
        if (this.currentHand != null && this.currentHand.handOver() == false) {
            logger.warn("starting new hand before current one finished. not good.");
        }
        
        // Assign starting play positions, based on last hand
        ArrayList<Player> dealPlayers = new ArrayList<>(4);
        // Seats run from the dealer's next seat and end with the dealer: dealerIndex 2 gives
        // indices 3, 0, 1, 2. If the dealer is missing, indexOf gives -1 and the order becomes 0,
        // 1, 2, 3.
        int dealerIndex = this.players.indexOf(this.dealer);
        
        for (int i=0; i<4; i++) {
            dealPlayers.add(this.players.get((dealerIndex+1+i)%4));
        }
        
        // Cycles None→Left→Right→Across→None, so from a new game the hands pass Left, Right,
        // Across, None, Left and so on. With passing off, the direction stays where it was, None
        // for a new game.
        if (this.options.isPassCards()) {
            // controls exchange direction
            switch (exchangeDirection) {
            case Left:
                exchangeDirection = HeartsExchangeDirection.Right;
                break;

            case Right:
                exchangeDirection = HeartsExchangeDirection.Across;
                break;

            case Across:
                exchangeDirection = HeartsExchangeDirection.None;
                break;

            case None:
                exchangeDirection = HeartsExchangeDirection.Left;
                break;

            default: break;
            }
        }
        
        this.currentHand = new HeartsHand(dealPlayers, this, exchangeDirection, shuffledDeck);
        this.currentHand.setNotificationCenter(this.notificationCenter);
        
        // notifications
        this.notificationCenter.postNotification("HandDidStartNotification", this, new HashMap<String, Object>() {{
            put(CardGameNotifications.UserInfoHandKey, HeartsGame.this.currentHand);
        }});
        
        this.notificationCenter.postNotification("DealDidStartNotification", this, new HashMap<String, Object>() {{
            put(CardGameNotifications.UserInfoHandKey, HeartsGame.this.currentHand);
        }});
        
        this.notificationCenter.postNotification("DealDidEndNotification", this, new HashMap<String, Object>() {{
            put(CardGameNotifications.UserInfoHandKey, HeartsGame.this.currentHand);
        }});
        
        this.currentHand.startHand();
    }
    
    @Override
    public void playAction(Action action) {
        // Matches the exact class, so subclasses of HeartsExchangeAction are not logged.
        if (action.getClass().equals(HeartsExchangeAction.class)) {
            logger.debug("{} Selected Action: {}", this.currentHand.getCurrentPlayer(), action);
        }
        
        this.currentHand.playAction(action);
        
        if (this.currentHand.handOver()) {
            logger.trace("HeartsGame.HeartsHand.Ended");
            
            for (int i=0; i<4; i++) {
                // Adds this hand's points to each seat's running total; players.get(i) ties
                // scores[i] to seat i.
                this.scores[i] += this.currentHand.pointsForPlayer(this.players.get(i));
            }
            
            Map<Integer, Integer> scoreMap = new HashMap<>();
            for (Player player : this.players) {
                // The snapshot holds cumulative totals, not the hand's own points.
                scoreMap.put(this.players.indexOf(player), this.scoreForPlayer(player));
            }
            
            this.scoreHistory.add(scoreMap);
            
            this.notificationCenter.postNotification("HandDidEndNotification", this, new HashMap<String, Object>() {{
                put(CardGameNotifications.UserInfoHandKey, HeartsGame.this.currentHand);
            }});
            
            if (this.isGameOver()) {
                this.notificationCenter.postNotification("GameDidEndNotification", this, null);
                
                if (this.multiplayer) {
                }
            }
            else {
                int dealerIndex = this.players.indexOf(this.dealer);
                
                // Dealer moves one seat forward in list order, wrapping from index 3 to 0.
                this.dealer = this.players.get((dealerIndex+1)%4);
                
                this.startNewHand();
            }
        }
        else {
            this.currentHand.continuePlay();
        }
    }
    
    @Override
    public boolean isGameOver() {
        // In debug mode with EndGameAfterOneHand, any positive score ends the game, which usually
        // happens after a single hand.
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.EndGameAfterOneHand) {
            for (int i=0; i<4; i++) {
                if (this.scores[i] > 0) {                    
                    return true;
                }
            }
        }
        
        for (int i=0; i<4; i++) {
            // Reaching the limit counts: with a losing score of 100, a total of exactly 100 ends
            // the game.
            if (this.scores[i] >= this.options.getLosingScore().intValue()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns every seat holding the lowest score, ties included, or an empty list while the game
     * continues; scores 40, 26, 26, 108 give the two players on 26.
     */
    public List<Player> winningPlayers() {
        if (isGameOver() == false) {
            return new ArrayList<>();
        }
        
        int minScore = this.scores[0];
        
        for (int i=1; i<4; i++) {
            minScore = Math.min(minScore, this.scores[i]);
        }
        
        List<Player> winners = new ArrayList<>();
        
        for (int i=0; i<4; i++) {
            if (this.scores[i] == minScore) {
                winners.add(this.players.get(i));
            }
        }
        
        return winners;
    }
    
    @Override
    public boolean playerDidWin(Player player) {
        if (isGameOver() == false) {
            return false;
        }
        
        return this.winningPlayers().contains(player);
    }
    
    @Override
    public int scoreForPlayer(Player player) {
        // A player not in the game gives indexOf -1 and an ArrayIndexOutOfBoundsException.
        return this.scores[this.players.indexOf(player)];
    }
    
    /**
     * Priority in debug mode: a fixed dealer position, then a seeded choice; otherwise the dealer
     * is chosen at random.
     */
    protected void selectInitialDealer() {
        if (System.getProperty("DEBUG") != null) {
            if (CardGameDebugConstants.InitialDealerPosition != null) {
                logger.debug("ASDebugging: InitialDealerPosition is set");
                
                this.dealer = this.playerWithPosition(CardGameDebugConstants.InitialDealerPosition);
                
                return;
            }
            else if (CardGameDebugConstants.SeededDealerSelection) {
                int seed = CardGameDebugConstants.SeededDealerSelectionSeed;

                // A zero seed means pick one at random; the seed actually used is logged so a run
                // can be repeated.
                if (seed == 0){
                    seed = RandomUtil.randomInt();
                }

                Random r = new Random(seed);

                // Warm up from the seed
                for (int i=0; i<10; i++) { RandomUtil.randomInt(4, r); }

                // The modulo keeps the index inside the list whatever range randomInt returns.
                int indx = RandomUtil.randomInt(this.players.size(), r) % this.players.size();

                this.dealer = this.players.get(indx);

                logger.debug("ASDebugging: seeded dealer selection: on, seed={}", seed);

                return;
            }
            else {
                logger.debug("ASDebugging: seeded dealer selection: off");
            }
        }
        
        this.dealer = this.players.get(RandomUtil.randomInt(this.players.size())%this.players.size());
    }
    
    public ArrayList<Map<Integer, Integer>> getScoreHistory() {
        // Returns the live list; changes made by the caller alter the game's history.
        return this.scoreHistory;
    }
}
