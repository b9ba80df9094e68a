/*
 * Chooses a move for the engine's player in Hearts by scoring every offered action and taking the
 * highest, breaking ties at random. Exchange and shooter's-choice actions are filled in as a side
 * effect of scoring them. Card plays are scored from three parts: a heuristic value of the cards
 * left in hand, a probability-weighted recursion over how the rest of the current trick can go,
 * and a term for stopping an opponent who may be shooting the moon. The game and the per-turn
 * card-holding probabilities sit in fields only for the length of one chooseBestActionInGame call
 * and are cleared at its end, so the scoring helpers that read them only work inside that call.
 * The AI level adds random noise to scores and is persisted through the coder.
 */
package com.ixdaria.cardgame.hearts.ai;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.hearts.ShootersChoiceOption;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI Engine for Hearts.
 */
public class HeartsAIEngine extends CardGameAIEngine<HeartsGame> {
    private static final Logger logger = LoggerFactory.getLogger("HeartsAIEngine");
    /**
     * Set at the start of chooseBestActionInGame and nulled at its end; valueOfHand, valueofCard
     * and valueOfPlayerCards read its options, so they depend on being reached from inside that
     * call.
     */
    private HeartsGame currentGame;

    /**
     * Filled only when the DEBUG system property is set; each entry is a map holding the chosen
     * action and its scaled score, and the list restarts when a different game object is seen.
     */
    public ArrayList debugChosenActions;
    /**
     * Game object the debug list belongs to, compared by identity.
     */
    public HeartsGame debugCurrentGame;
    /**
     * Card-holder probabilities, built lazily by the first card play scored in a call. They are
     * then shared by every other action in that call and by expectedOutcomeOfTrick and
     * moonShootDefenseValueOfCards, and cleared at the end of the call so the next turn rebuilds
     * them.
     */
    private HeartsAIPlayerCardProb probsForCurrentTurn;
    /**
     * Hard gives unmodified scores; Easy and Medium multiply each score by a random factor in
     * adjustedValue.
     */
    private AiLevel aiLevel = AiLevel.Hard;
    /**
     * Last action returned by chooseBestActionInGame, kept for getBestAction after the call.
     */
    private Action bestAction;

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);
        aiLevel = coder.decodeEnum("aiLevel", AiLevel.class);
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);
        coder.encodeEnum("aiLevel", aiLevel);
    }

    @Override
    public Action chooseBestActionInGame(HeartsGame game, List<Action> actions) {
        currentGame = game;

        // Only the trace logging below uses this hand.
        PlayerHand ph = currentGame.getCurrentHand().getHandForPlayer(player);

        if (logger.isTraceEnabled()) {
            logger.trace("\n\nPlayer {}", this.player.getName());
            StringBuilder s = new StringBuilder();
            for (Card card: ph.getCards()) {
                s.append(card).append(" ");
            }
            logger.trace("Hand: {}\n", s);
            for (int i = 0; i < actions.size(); i++) {
                logger.trace("{}. {}\n", i + 1, actions.get(i));
            }
        }

        long timeStart = System.currentTimeMillis();

        List<Action> choices = new ArrayList<>();

        choices.add(actions.get(0));
        // The int cast truncates toward zero, so -0.00005 and 0.00005 both map to 0 and tie.
        int bestValue = (int)(10000 * valueOfAction(actions.get(0), game, actions));
        logger.trace("{}, Value: {}", actions.get(0), bestValue);

        for (int i = 1; i < actions.size(); i++) {

            int nextValue = (int)(10000 * valueOfAction(actions.get(i), game, actions));

            logger.trace("{}, Value: {}", actions.get(i), nextValue);

            if (nextValue > bestValue) {
                choices.clear();
                choices.add(actions.get(i));
                bestValue = nextValue;
            } else if (nextValue == bestValue) {
                choices.add(actions.get(i));
            }
        }

        bestAction = null;

        // With DEBUG set and ForceNonRandomAI on, the earliest tied action in the offered order
        // wins, making runs repeatable.
        if (System.getProperty("DEBUG") != null) {
            if (CardGameDebugConstants.ForceNonRandomAI) {
                bestAction = choices.get(0);
            }
        }

        if (bestAction == null) {
            if (choices.size() == 1) {
                bestAction = choices.get(0);
            } else {
                // One tied action is picked through CardGameUtils.randomInt, bounded by the number
                // of ties.
                bestAction = choices.get(CardGameUtils.randomInt(choices.size()));
            }
        }

        long timeEnd = System.currentTimeMillis();
        logger.trace("think time: {} millis", timeEnd - timeStart);

        if (System.getProperty("DEBUG") != null) {
            // Starts a fresh debug list whenever a different game object is passed in.
            if (debugCurrentGame != currentGame) {
                debugCurrentGame = currentGame;
                debugChosenActions = new ArrayList<>();
            }

            final Action finalAction = bestAction;
            final int finalBestValue = bestValue;
            // Anonymous HashMap subclass whose initializer block stores the action and the scaled
            // score; the final copies are needed because the block can only capture effectively
            // final locals.
            debugChosenActions.add(new HashMap(){{
                put("action", finalAction);
                put("value", finalBestValue);
            }});
        }

        // Dropping the cached probabilities here forces the next turn to rebuild them from the new
        // hand state.
        this.probsForCurrentTurn = null;
        this.currentGame = null;

        return bestAction;
    }

    /**
     * Selects weighting in valueOfPlayerCards; the exchange type halves the bonus for being void
     * or short in hearts.
     */
    enum HeartsAIEngineValueType {
        HeartsAIEngineValueTypeRegular,
        HeartsAIEngineValueTypeExchange,
        HeartsAIEngineValueTypeMoonShoot
    }

    /**
     * Raw heuristic score passed through the level's random scaling.
     */
    private double valueOfAction(Action action, HeartsGame game, List<Action> choices) {
        double actualValue = actualValueOfAction(action, game, choices);
        return adjustedValue(actualValue);
    }

    /**
     * Easy multiplies by randomInt(100)/100 + 0.5 and Medium by randomInt(100)/100 + 1.5, so a
     * draw of 30 gives 0.8 or 1.8. Each action gets its own draw, so the noise can reorder close
     * actions. Negative scores are scaled too, so a larger factor makes a bad move look worse.
     * Hard returns the score untouched.
     */
    private double adjustedValue(double actualValue) {
        double randomFactor = 1.0;
        if (aiLevel == AiLevel.Easy) {
            randomFactor = (double)CardGameUtils.randomInt(100) / 100 + 0.5;
        } else if (aiLevel == AiLevel.Medium) {
            randomFactor = (double)CardGameUtils.randomInt(100) / 100 + 1.5;
        } else {
            return actualValue;
        }

        return actualValue * randomFactor;
    }

    /**
     * Dispatches on action type. Only card plays get a graded score; exchanges and
     * shooter's-choice actions are configured in place and return a constant, and anything else
     * scores 0.
     */
    protected double actualValueOfAction(Action action, HeartsGame game, List<Action> choices) {
        HeartsHand hand = game.getCurrentHand();
        PlayerHand ph = hand.getHandForPlayer(player);

        if (action instanceof HeartsExchangeAction) {
            // The three cards are picked here and written into the action; the moon decision used
            // for that pick is made with an empty list of seen cards.
            List<Card> cardsInHand = game.getCurrentHand().getHandForPlayer(getPlayer()).getCards();
            List<Card> possibleOutcomes = new ArrayList<>();

            computeExchangeCards((HeartsExchangeAction) action, cardsInHand, shouldShootMoonInGame(game, hand, possibleOutcomes));
            return 1.0;
        }

        if (action instanceof PlayCardAction) {
            // if autoplay, special play card value
            if (hand.getAutoplayPlayer() != null) {
                if ((hand.getAutoplayPlayer() == getPlayer() && !hand.getAutoplayPlayerWillShootMoon())
                        || (hand.getAutoplayPlayer() != getPlayer() && hand.getAutoplayPlayerWillShootMoon())) {
                    return -(((PlayCardAction) action).getCard().getId());
                }

                return ((PlayCardAction) action).getCard().getId();
            }

            long aTime1 = System.currentTimeMillis();
            // Probabilities are computed once per call for this player's view of the hand and
            // reused by later card-play actions.
            HeartsAIPlayerCardProb probs = probsForCurrentTurn;
            if (probs == null) {
                probs = new HeartsAIPlayerCardProb();
                probs.computeIntialProbsForHand(hand, this.player);
                probsForCurrentTurn = probs;
            }
            long aTime2 = System.currentTimeMillis();

            // Copy of the current trick with the candidate appended, so the first card gives the
            // lead suit even when the candidate is the lead.
            List<Card> trickCards = new ArrayList<>(hand.getCurrentTrick().getCards());
            Card playedCard = ((PlayCardAction) action).getCard();
            trickCards.add(playedCard);
            HeartsAIPlayerHelperVals helperVals = new HeartsAIPlayerHelperVals();

            // The lead-suit and heart lists are sorted with the hand's comparator;
            // expectedOutcomeOfTrick walks them from the start, or from the end when playing high
            // first, so this order decides which cards are tried first.
            helperVals.setLeadSuit(trickCards.get(0).getSuit());
            helperVals.setLeadSuitCards(HeartsUtils.cardsWithSuit(helperVals.getLeadSuit()));
            Collections.sort(helperVals.getLeadSuitCards(), helperVals.HeartsCardComparator(hand));
            helperVals.setHeartSuitCards(HeartsUtils.cardsWithSuit(Suit.Hearts));
            Collections.sort(helperVals.getHeartSuitCards(), helperVals.HeartsCardComparator(hand));
            helperVals.setJackOfDiamonds(game.getOptions().isJackOfDiamonds());

            // The hand as it would be after this play, used for the hand value and the moon
            // defense.
            List<Card> ownCardsInHand = new ArrayList<>(ph.getCards());
            // Account for card we just played
            ownCardsInHand.remove(playedCard);

            // Every card already out of play: completed tricks, the cards already in this trick
            // and the candidate. The valuations treat these as gone.
            List<Card> otherCards = new ArrayList<>();
            for (Trick t : hand.getCompletedTricks()) {
                otherCards.addAll(t.getCards());
            }

            // And account for other cards in this trick
            otherCards.addAll(hand.getCurrentTrick().getCards());
            // And account for this card
            otherCards.add(playedCard);

            Set<Card> otherCardsSet = new HashSet<>(otherCards);
            double handVal = valueOfPlayerCards(ownCardsInHand, hand, otherCardsSet);

            // Marginalize card probabilities for each player
            for (int i = 0; i < 4; i++) {
                double marginalProb = 0;
                for (int cardId = 0; cardId < 52; cardId++) {
                    marginalProb += probs.probForCardId(cardId, i);
                }

                helperVals.getTotalProbs()[i] = marginalProb;
            }

            // When shooting, winning this trick counts in our favor. The recursion runs with
            // ourselves as shooter, where winning yields negative points that are subtracted here,
            // and a lower remaining hand value also raises the score.
            if (shouldShootMoonInGame(game, hand, otherCards)) {
                return -(handVal * 0.75) -
                        expectedOutcomeOfTrick(new ArrayList<>(trickCards), hand,
                                (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size(),
                                hand.getPlayers().indexOf(player), helperVals, hand.getPlayers().indexOf(player)).points;
            }

            long aTime3 = System.currentTimeMillis();
            // Normal case: the expected penalty points we take from this trick, with no shooter
            // assumed.
            Outcome ret = expectedOutcomeOfTrick(new ArrayList<>(trickCards), hand,
                    (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size(),
                    hand.getPlayers().indexOf(player), helperVals, -1);
            long aTime4 = System.currentTimeMillis();

            // Tallies points from completed tricks, with each heart as 1 and the queen of spades
            // as 3. The candidate shooter ends up as the winner of the last point card counted,
            // and the total is kept to test whether one player holds them all.
            int[] moonShootPoints = {0, 0, 0, 0};
            int pointsTakenInGame = 0;
            int moonShooter = -1;
            for (Trick t : hand.getCompletedTricks()) {
                for (Card c : t.getCards()) {
                    if (c.getSuit() == Suit.Hearts) {
                        moonShooter = hand.getPlayers().indexOf(t.getWinner());
                        moonShootPoints[moonShooter] += 1;
                        pointsTakenInGame += 1;
                    } else if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
                        moonShooter = hand.getPlayers().indexOf(t.getWinner());
                        moonShootPoints[moonShooter] += 3;
                        pointsTakenInGame += 3;
                    }
                }
            }

            double moonShootVal = 0;
            // Moon defense applies when no points have been taken, or one player holds all of them
            // and that player is not us; short-circuiting keeps the -1 index away from the array.
            if ((moonShooter == -1 || moonShootPoints[moonShooter] == pointsTakenInGame) && moonShooter != hand.getPlayers().indexOf(player)) {
                // Base chance 0.4; once the queen is out it becomes 0.5 + 3 × points / 16 with a
                // floor of 0.4. With the queen seen and 1 point taken: 0.5 + 3/16 = 0.6875.
                double moonShooterProb = 0.4;
                if (otherCardsSet.contains(new Card(Suit.Spades, Rank.Queen))) {
                    // The queen could make you want to shoot the moon
                    moonShooterProb = Math.max(0.4, 0.5 + (3 * (double)pointsTakenInGame) / 16);
                }

                // Value of our ability to win a trick in each suit, each suit weighted by the
                // chance the candidate shooter holds it.
                double baseMoonVal = moonShootDefenseValueOfCards(ownCardsInHand, hand, otherCardsSet, moonShooter);

                double moonShooterOutcomeVal = 0;
                // With a known candidate, adds how much this trick helps or blocks that player,
                // negated so blocking raises the score.
                if (moonShooter != -1) {
                    moonShooterOutcomeVal = -expectedOutcomeOfTrick(new ArrayList<>(trickCards), hand,
                            (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size(),
                            hand.getPlayers().indexOf(player), helperVals, moonShooter).points;
                }

                logger.debug("baseMoonShooterHandVal {} moonShooterOutcomeVal {} moonShooterProb {}",
                        baseMoonVal, moonShooterOutcomeVal, moonShooterProb);
                moonShootVal = baseMoonVal * moonShooterProb + moonShooterOutcomeVal;
            }

            long aTime5 = System.currentTimeMillis();

            logger.debug("action time {} {} {} {}", aTime2 - aTime1, aTime3 - aTime2, aTime4 - aTime3, aTime5 - aTime4);
            logger.debug("handValue {} points {} moonShooterHandVal {}", handVal, ret.points, moonShootVal);

            // Higher is better: 0.75 of the remaining hand value, minus expected points, plus the
            // defense term.
            return 0.75 * handVal - ret.points + moonShootVal;
        } else if (action instanceof ShootersChoiceAction) {
            int lowestPoints = game.scoreForPlayer(game.getPlayers().get(0));
            for (Player p : game.getPlayers()) {
                int pPoints = game.scoreForPlayer(p);
                if (pPoints < lowestPoints) {
                    lowestPoints = pPoints;
                }
            }

            ShootersChoiceAction selectedAction = (ShootersChoiceAction) action;
            int myPoints = game.scoreForPlayer(player);
            // If we would still be the lowest, add points to the person who shot the moon
            if (myPoints < lowestPoints + 26) {
                selectedAction.setChoice(ShootersChoiceOption.AddToOpponents);
            } else {
                selectedAction.setChoice(ShootersChoiceOption.SubtractFromSelf);
            }
            return 1.0;
        }

        // Actions of any other type score 0.
        return 0.0;
    }

    /**
     * Uses the same tally as actualValueOfAction and says no as soon as points are split or held
     * by another player. Otherwise it scores the full current hand, candidate card included, with
     * valueOfHand. Before the play stage a value under 1.5 means shoot. During play it shoots when
     * (1 - value / cards) × 1.1 + 1.3 × points / 16 exceeds 1: with 10 cards, value 2 and 4
     * points, 0.88 + 0.325 = 1.205, so yes.
     */
    private boolean shouldShootMoonInGame(HeartsGame game, HeartsHand hand, List<Card> otherCards) {
        int[] moonShootPoints = {0, 0, 0, 0};
        int pointsTakenInGame = 0;
        int moonShooter = -1;
        for (Trick t : hand.getCompletedTricks()) {
            for (Card c : t.getCards()) {
                if (c.getSuit() == Suit.Hearts) {
                    moonShooter = hand.getPlayers().indexOf(t.getWinner());
                    moonShootPoints[moonShooter] += 1;
                    pointsTakenInGame += 1;
                } else if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
                    moonShooter = hand.getPlayers().indexOf(t.getWinner());
                    moonShootPoints[moonShooter] += 3;
                    pointsTakenInGame += 3;
                }
            }
        }
        if ((moonShooter != -1) && (moonShootPoints[moonShooter] != pointsTakenInGame || moonShooter != hand.getPlayers().indexOf(player))) {
            return false;
        }

        List<Card> ownCards = hand.getHandForPlayer(getPlayer()).getCards();
        double handVal = valueOfHand(ownCards, otherCards, false);
        if (hand.getCurrentStage().ordinal() < HeartsHandGameplayStage.PlayCardsStage.ordinal()) {
            if (handVal < 1.5) {
                return true;
            }
        } else {
            if ((1.0 - (handVal / ownCards.size())) * 1.1 + (1.3 * pointsTakenInGame) / 16 > 1.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Estimates how often the hand can win a lead. For each card it counts unseen cards of its
     * suit ranked below and above it, and keeps per suit the lowest share of lower cards. Each
     * held suit's share is weighted by that suit's part of all unseen cards. Holding only one club
     * with 3 unseen clubs below and 1 above gives 0.75; if 4 of 8 unseen cards are clubs, that
     * adds 0.375. With nothing unseen it returns 0.
     */
    private double winValueForHand(List<Card> cards, List<Card> otherCards) {
        boolean[] hasSuit = {false, false, false, false};
        double[] minimumWinPercentageInSuit = {1.0, 1.0, 1.0, 1.0};
        int[] cardsRemainingInSuit = {0, 0, 0, 0};
        for (Card c : cards) {
            int numCardsWithHigherRank = 0;
            int numCardsWithLowerRank = 0;
            for (Rank r : Rank.values()) {
                Card otherCard = new Card(c.getSuit(), r);
                if (!cards.contains(otherCard) && !otherCards.contains(otherCard)) {
                    if (otherCard.getRank().intValue() > c.getRank().intValue()) {
                        ++numCardsWithHigherRank;
                    } else {
                        ++numCardsWithLowerRank;
                    }
                }
            }
            double percentageWin = 1.0;
            if (numCardsWithLowerRank + numCardsWithHigherRank > 0) {
                percentageWin = (double)numCardsWithLowerRank / (numCardsWithLowerRank + numCardsWithHigherRank);
            }
            hasSuit[c.getSuit().intValue()] = true;
            minimumWinPercentageInSuit[c.getSuit().intValue()] = Math.min(percentageWin, minimumWinPercentageInSuit[c.getSuit().intValue()]);
        }

        int totalNumCardsRemaining = 0;
        for (Card c : HeartsUtils.heartsDeck()) {
            if (!cards.contains(c) && !otherCards.contains(c)) {
                ++cardsRemainingInSuit[c.getSuit().intValue()];
                ++totalNumCardsRemaining;
            }
        }
        if (totalNumCardsRemaining == 0) {
            return 0.0;
        }

        double ret = 0.0;
        for (Suit s : Suit.realSuits()) {
            ret += (hasSuit[s.intValue()] ? minimumWinPercentageInSuit[s.intValue()] : 0.0)
                    * cardsRemainingInSuit[s.intValue()] / totalNumCardsRemaining;
        }
        return ret;
    }

    // Also returns probability of winning to check if a move will shoot the moon for you if it wins
    private Outcome expectedOutcomeOfTrick(List<Card> trick, HeartsHand hand, int playerIdx, int targetPlayerIdx, HeartsAIPlayerHelperVals helperVals, int moonShooterIndex) {
        HeartsAIPlayerCardProb probs = probsForCurrentTurn;

        // Figure out whether target player is currently winning
        int leadPlayerIndex = hand.getPlayers().indexOf(hand.getCurrentTrick().getLeadPlayer());
        Card currentWinningCard = trick.get(0);
        int currentWinningIndex = leadPlayerIndex;
        for (int ii = 1; ii < trick.size(); ii++) {
            Card c = trick.get(ii);
            if (HeartsUtils.cardBeatsCard(c, currentWinningCard)) {
                currentWinningIndex = (ii + leadPlayerIndex) % hand.getPlayers().size();
                currentWinningCard = c;
            }
        }

        if (trick.size() == hand.getPlayers().size()) {
            Outcome outcome = new Outcome();

            // If we don't shoot the moon, don't take any hearts or queens.  Otherwise, avoid winning so we don't get stuck with the moon penalty
            if (moonShooterIndex == -1) {
                // Plain mode: the target takes the trick's points only if it wins, and win records
                // that.
                if (currentWinningIndex == targetPlayerIdx) {
                    int pointsForTrick = 0;
                    for (Card c : trick) {
                        pointsForTrick += HeartsUtils.pointsForCard(c);
                    }
                    outcome.points = pointsForTrick;
                    outcome.win = 1;

                } else {
                    outcome.points = 0;
                    outcome.win = 0;
                }
            } else if (moonShooterIndex != targetPlayerIdx) {
                int pointsForTrick = 0;
                for (Card c : trick) {
                    pointsForTrick += HeartsUtils.pointsForCard(c);
                }
                if (currentWinningIndex == moonShooterIndex) {
                    outcome.points = pointsForTrick;
                    outcome.win = 0;
                } else{
                    if (currentWinningIndex == targetPlayerIdx) {
                        outcome.points = pointsForTrick - Math.min(pointsForTrick, 3);
                        outcome.win = 1;
                    } else {
                        outcome.points = -pointsForTrick;
                        outcome.win = 1;
                    }
                }
            } else {
                // Target is the shooter: the queen of spades counts 0.5 instead of its card
                // points, and taking the trick gives the negated total while losing it gives the
                // positive one.
                double penaltyPoints = 0;
                for (Card c : trick) {
                    if (c.getRank() == Rank.Queen && c.getSuit() == Suit.Spades) {
                        penaltyPoints += 0.5;
                    } else {
                        penaltyPoints += HeartsUtils.pointsForCard(c);
                    }
                }
                if (currentWinningIndex == targetPlayerIdx) {
                    outcome.points = -penaltyPoints;
                    outcome.win = 1;
                } else {
                    outcome.points = penaltyPoints;
                    outcome.win = 0;
                }
            }

            // Rules - if you have jack of diamonds and you want to lose it, then it's worth -10 points,
            // and if you don't, then spread the points out between the remaining players
            if (helperVals.isJackOfDiamonds() && trick.contains(new Card(Suit.Diamonds, Rank.Jack))) {
                if (currentWinningIndex == targetPlayerIdx) {
                    outcome.points -= 10;
                } else {
                    outcome.points += 10.0 / 3.0;
                }
            }

            return outcome;
        }

        // Resolves the seat through the players list.
        int playerId = hand.getPlayers().indexOf(hand.getPlayers().get(playerIdx));
        final boolean didPlayerShootMoon = playerIdx == moonShooterIndex;
        // At this point, we know at least one card not in the trick, by counting the cards + 1.  If trick size is...
        // 1, it's possible I can play a queen or a heart, or anything else.
        // 2, it's possible that this is the last card and I must win - but I can still try any other card.  I can play a queen or heart too
        // 3, I can play any card I want, still I should avoid hearts
        double playerCardProb = helperVals.getTotalProbs()[playerId];
        for (Card c : trick) {
            playerCardProb -= probs.probForCardId(probs.heartsCardId(c), playerId);
        }

        // This is a conditional probability... you looked at all the cards not in the trick already
        double conditionalProbability = 1;
        if (playerCardProb > 0) {
            conditionalProbability = helperVals.getTotalProbs()[playerId] / playerCardProb;
        }

        Outcome ret = new Outcome();
        ret.points = 0;
        ret.win = 0;
        Card queenSpades = new Card(Suit.Spades, Rank.Queen);

        // If you lead spades and you know the queen is safe, then try to dump her
        double probRemaining = 1;
        boolean canDumpSpadeQueen = false;
        // On a spade lead where the queen would not take over, a non-shooter is assumed to drop
        // the queen before anything else, but only after the first trick. The flag is set even in
        // the first trick and then suppresses the void queen dump further down.
        if (helperVals.leadSuit == Suit.Spades && !HeartsUtils.cardBeatsCard(queenSpades, currentWinningCard) && !didPlayerShootMoon) {
            canDumpSpadeQueen = true;
            if (hand.getCompletedTricks().size() > 0) {
                double probOfUs = conditionalProbability * probs.probForCard(queenSpades, playerId);
                // If it can't be played, we're kind of screwed
                if (probOfUs > 0) {
                    trick.add(queenSpades);
                    Outcome queenOutcome = expectedOutcomeOfTrick(trick, hand, (playerIdx + 1) % hand.getPlayers().size(), targetPlayerIdx, helperVals, moonShooterIndex);
                    trick.remove(trick.size() - 1);
                    ret.points += probOfUs * probRemaining * queenOutcome.points;
                    ret.win += probOfUs * probRemaining * queenOutcome.win;
                    probRemaining *= 1 - probOfUs;
                }
            }
        }

        Outcome lostResult = new Outcome();

        if (probRemaining > 0) {
            int size = helperVals.getLeadSuitCards().size();
            // If I'm trying to win and I'm first, play highest cards first
            boolean highFirst = (playerIdx == moonShooterIndex || (helperVals.isJackOfDiamonds() && helperVals.getLeadSuit() == Suit.Diamonds && trick.contains(new Card(Suit.Diamonds, Rank.Jack))));
            boolean didLookupLosing = false;
            for (int i = 0; i < size; i++) {
                Card c = highFirst ? helperVals.getLeadSuitCards().get(size - i - 1) : helperVals.getLeadSuitCards().get(i);
                if (!c.equals(queenSpades) && !trick.contains(c)) {
                    double probOfUs = conditionalProbability * probs.probForCard(c, playerId);
                    if (probOfUs > 0) {
                        // Every card that cannot beat the current winner leads to the same
                        // continuation. So the first losing card's recursion is stored in
                        // lostResult and reused for the rest, cutting the branching.
                        boolean willLoseTrick = !HeartsUtils.cardBeatsCard(c, currentWinningCard);
                        Outcome outcome = new Outcome();

                        // If we're going to lose, then every 'losing' card is either the best card that can win the trick or (n - 1)th best if we play something other than that card
                        if (willLoseTrick && didLookupLosing) {
                            outcome = lostResult;
                        } else {
                            trick.add(c);
                            outcome = expectedOutcomeOfTrick(trick, hand, (playerIdx + 1) % hand.getPlayers().size(), targetPlayerIdx, helperVals, moonShooterIndex);
                            trick.remove(trick.size() - 1);
                            if (willLoseTrick) {
                                lostResult = outcome;
                                didLookupLosing = true;
                            }
                        }
                        ret.points += probOfUs * probRemaining * outcome.points;
                        ret.win += probOfUs * probRemaining * outcome.win;
                        probRemaining *= (1 - probOfUs);
                    }
                }

                // Reaches exactly zero only when some tried card had probability 1 for this
                // player, which ends the search early.
                if (probRemaining == 0) {
                    break;
                }
            }
        }

        // If we don't have any more cards, then try to unload spade queen here.  If this isn't Spades, then this means that
        // we'll void spades after this.  Also, don't try to unload queen here if she is already in the trick
        if (probRemaining > 0 && !canDumpSpadeQueen && hand.getCompletedTricks().size() > 0 && !trick.contains(queenSpades)) {
            // If we're void, need to save the queen!
            double probOfUs = conditionalProbability * probs.probForCard(queenSpades, playerId);
            if (probOfUs > 0) {
                trick.add(queenSpades);
                Outcome outcome = expectedOutcomeOfTrick(trick, hand, (playerIdx + 1) % hand.getPlayers().size(), targetPlayerIdx, helperVals, moonShooterIndex);
                trick.remove(trick.size() - 1);
                ret.points += probOfUs * probRemaining * outcome.points;
                ret.win += probOfUs * probRemaining * outcome.win;
                probRemaining *= (1 - probOfUs);
            }
        }

        // A heart discard on another suit's lead, considered after the first trick and only for
        // non-shooters. Only the first heart the player may hold is recursed on; its outcome is
        // reused for every later heart.
        if (probRemaining > 0 && helperVals.leadSuit != Suit.Hearts && hand.getCompletedTricks().size() > 0) {
            // If not a regular trick, and we're not shooting the moon, then play a heart

            if (!didPlayerShootMoon) {
                boolean didLookupLosing = false;
                Outcome outcome = new Outcome();
                int size = helperVals.getHeartSuitCards().size();
                for (int i = 0; i < size; i++) {
                    Card c = helperVals.getHeartSuitCards().get(i);
                    if (!trick.contains(c)) {
                        double probOfUs = conditionalProbability * probs.probForCard(c, playerId);
                        if (probOfUs > 0) {
                            if (!didLookupLosing) {
                                trick.add(c);
                                outcome = expectedOutcomeOfTrick(trick, hand, (playerIdx + 1) % hand.getPlayers().size(), targetPlayerIdx, helperVals, moonShooterIndex);
                                trick.remove(trick.size() - 1);
                                didLookupLosing = true;
                            }
                            ret.points += probOfUs * probRemaining * outcome.points;
                            ret.win += probOfUs * probRemaining * outcome.win;
                            probRemaining *= (1 - probOfUs);
                        }
                    }

                    if (probRemaining == 0) {
                        break;
                    }
                }
            }
        }

        // Whatever probability is left goes to a two of the first suit that is neither hearts nor
        // the lead suit. It stands for any other discard and takes the whole remaining mass.
        if (probRemaining > 0) {
            // We ran out of cards!  Play something
            Suit randomSuit = Suit.realSuits()[0];
            int ii = 0;
            while (randomSuit == Suit.Hearts || randomSuit == helperVals.leadSuit) {
                randomSuit = Suit.realSuits()[++ii];
            }

            trick.add(new Card(randomSuit, Rank.Two));
            Outcome outcome = expectedOutcomeOfTrick(trick, hand, (playerIdx + 1) % hand.getPlayers().size(), targetPlayerIdx, helperVals, moonShooterIndex);
            trick.remove(trick.size() - 1);
            ret.points += probRemaining * outcome.points;
            ret.win += probRemaining * outcome.win;
        }

        return ret;
    }

    /**
     * Per suit, takes our highest card, passing over the queen, king and ace of spades while the
     * queen is unseen. The card is scored as the squared share of unseen cards of its suit that do
     * not beat it. Each suit is weighted by the chance the shooter holds at least one card of it:
     * two unseen cards at 0.5 give 1 - 0.25 = 0.75. Without a known shooter the weight is 1.
     */
    private double moonShootDefenseValueOfCards(List<Card> ownCards, HeartsHand hand, Set<Card> otherCardsSet, int moonShooterIndex) {
        Set<Card> ownCardsSet = new HashSet<>(ownCards);
        Set<Card> allCardsSet = new HashSet<>(ownCards);
        allCardsSet.addAll(otherCardsSet);
        double rl = 0;
        for (Suit s : Suit.realSuits()) {
            Card highest = null;
            for (Card c : ownCards) {
                if (c.getSuit() == s && (highest == null || HeartsUtils.cardBeatsCard(c, highest)) && (c.getSuit() != Suit.Spades || c.getRank().intValue() < Rank.Queen.intValue() || otherCardsSet.contains(new Card(Suit.Spades, Rank.Queen)))) {
                    highest = c;
                }
            }

            if (highest != null) {
                double valueOfCard = valueofCard(highest, ownCardsSet, hand, allCardsSet, new CardEvaluator() {
                    @Override
                    public double evaluate(Card card, int aboveCard, int totalCards, int aboveOwnCard, int totalOwnCards) {
                        // Own cards are inside allCardsSet, so both counts cover only unseen
                        // cards, and a suit with none scores 0.
                        return totalOwnCards == 0 ? 0 : Math.pow((double)(aboveOwnCard) / totalOwnCards, 2);
                    }
                });

                double moonProb = 1.0;

                if (valueOfCard > 0 && moonShooterIndex != -1) {
                    if (probsForCurrentTurn != null) {
                        double emptyProb = 1.0;
                        for (Card c : HeartsUtils.cardsWithSuit(s)) {
                            emptyProb *= (1 - probsForCurrentTurn.probForCard(c, moonShooterIndex));
                        }
                        moonProb = 1 - emptyProb;
                    } else {
                        logger.error("Computing moon shoot hand value without probs for current turn");
                    }
                }

                rl += valueOfCard * moonProb;
            }
        }

        return rl;
    }

    /**
     * Walks the whole suit of c, skipping c and anything in allCards. totalCards counts the rest
     * and above counts those that cardBeatsCard says do not beat c; totalOwn and aboveOwn repeat
     * this for cards not in ownCards. The four counts go to the evaluator.
     */
    private double valueofCard(Card c, Set<Card> ownCards, HeartsHand hand, Set<Card> allCards, CardEvaluator evaluator) {
        int above = 0;
        int aboveOwn = 0;
        int totalCards = 0;
        int totalOwn = 0;
        for (Card ownCard : HeartsUtils.cardsWithSuit(c.getSuit())) {
            // These cards don't exist, so skip
            if (allCards.contains(ownCard) || c.equals(ownCard)) {
                continue;
            }

            // Discount this card if it's below so I can win or if it's above so I can lose
            boolean ownAboveCard = !HeartsUtils.cardBeatsCard(ownCard, c);
            ++totalCards;
            if (ownAboveCard) {
                ++above;
            }

            // If counting someone else's cards, normalize prob by all of my hand
            if (!ownCards.contains(ownCard)) {
                ++totalOwn;
                if (ownAboveCard) {
                    ++aboveOwn;
                }
            }
        }

        return evaluator.evaluate(c, above, totalCards, aboveOwn, totalOwn);
    }

    private double valueOfPlayerCards(List<Card> cards, HeartsHand hand, Set<Card> otherCards) {
        return valueOfPlayerCards(cards, hand, otherCards, HeartsAIEngineValueType.HeartsAIEngineValueTypeRegular);
    }

    /**
     * Per-card value plus a shape bonus. The evaluator computes (below / total)², where below
     * counts the remaining cards of the suit, ours included, that beat the card, so low cards
     * score high: 6 remaining with 4 beating gives 0.444. A suit with no other remaining card
     * scores 0.2. With the jack-of-diamonds option and the jack unplayed, diamonds above the jack
     * score the squared share of cards they beat instead. While the spade queen is unplayed, the
     * queen loses 1, the king and ace lose 0.5 unless we hold the queen, and lower spades gain
     * 0.1.
     */
    private double valueOfPlayerCards(List<Card> cards, HeartsHand hand, Set<Card> otherCards, final HeartsAIEngineValueType type) {
        Set<Card> cardsSet = new HashSet<>(cards);
        int[] numCardsInSuit = {0, 0, 0, 0};
        for (Card c : cards) {
            ++numCardsInSuit[c.getSuit().intValue()];
        }
        CardEvaluator cardEvaluator = new CardEvaluator() {
            @Override
            public double evaluate(Card card, int aboveCard, int totalCards, int aboveOwnCard, int totalOwnCards) {
                int below = totalCards - aboveCard;
                if (totalCards == 0) {
                    return 0.2;
                }
                // Check for jack of diamonds
                if (card.getSuit() == Suit.Diamonds && currentGame.getOptions().isJackOfDiamonds()
                        && !otherCards.contains(new Card(Suit.Diamonds, Rank.Jack)) &&
                        card.getRank().intValue() > Rank.Jack.intValue()) {
                    return Math.pow((double)(aboveCard) / totalCards, 2);
                }

                double rl = (Math.pow((double)(below) / totalCards, 2.0));
                // Discount bad cards
                if (card.getSuit() == Suit.Spades && !otherCards.contains(new Card(Suit.Spades, Rank.Queen))) {
                    if (card.getRank().intValue() >= Rank.Queen.intValue()) {
                        rl -= (card.getRank() == Rank.Queen ? 1.0 : (cardsSet.contains(new Card(Suit.Spades, Rank.Queen)) ? 0 : 0.5));
                    } else {
                        rl += 0.1;
                    }
                }
                return rl;
            }
        };
        double totalRl = 0;
        for (Card c : cards) {
            totalRl += valueofCard(c, cardsSet, hand, otherCards, cardEvaluator);
        }
        int[] numCardsLeftInSuit = {0, 0, 0, 0};
        for (Card c : otherCards) {
            ++numCardsLeftInSuit[c.getSuit().intValue()];
        }
        double voidValue = 0;
        for (Suit s : Suit.realSuits()) {
            double increment = 0;
            int cardsToMove = 0;
            // A void suit adds 0.9 × (13 - cards of it in otherCards) / 13, so with 3 gone that is
            // 0.9 × 10 / 13 ≈ 0.69. A singleton adds 0.7 × max(13 - (4 + gone), 0) / 13.
            if (numCardsInSuit[s.intValue()] == 0) {
                cardsToMove = 13 - numCardsLeftInSuit[s.intValue()];
                increment = 0.9 * cardsToMove / 13;
            } else if (numCardsInSuit[s.intValue()] == 1) {
                cardsToMove = Math.max(13 - (4 + numCardsLeftInSuit[s.intValue()]), 0);
                increment = 0.7 * cardsToMove / 13;
            }
            // If exchanging, worth half as many points here
            if (s == Suit.Hearts && type == HeartsAIEngineValueType.HeartsAIEngineValueTypeExchange) {
                increment *= 0.5;
            }

            voidValue += increment;
        }

        // Limit void value
        totalRl += Math.min(voidValue, 2.5);
        // Holding the jack of diamonds with that option adds 0.1 per diamond held.
        if (currentGame.getOptions().isJackOfDiamonds() && cards.contains(new Card(Suit.Diamonds, Rank.Jack))) {
            totalRl += 0.1 * numCardsInSuit[Suit.Diamonds.intValue()];
        }
        return totalRl;
    }

    /**
     * Per-card values plus a shape term. In exchange mode each void non-spade suit adds 1.0 and
     * each singleton 0.3. Otherwise the squared deviations of the four suit counts from size / 3
     * are summed, raised to 1 / size and halved: 12 cards split 3/3/3/3 give 4^(1/12) ≈ 1.12,
     * adding 0.56. An empty hand scores 0, which also avoids the 1 / size root.
     */
    private double valueOfHand(List<Card> cards, List<Card> otherCards, final boolean useExchangeValue) {
        int handSize = cards.size();
        if (handSize == 0) {
            return 0;
        }
        int[] numCardsInSuit = {0, 0, 0, 0};
        double rl = 0;
        for (Card c : cards) {
            rl += valueofCard(c, cards, otherCards, useExchangeValue);
            ++numCardsInSuit[c.getSuit().intValue()];
        }

        if (useExchangeValue) {
            for (int ii = 0; ii < 4; ii++) {
                // Exchange hands need to get rid of cards in all suits except spades
                if (ii == Suit.Spades.intValue()) {
                    continue;
                }
                if (numCardsInSuit[ii] == 0) {
                    rl += 1.0;
                } else if (numCardsInSuit[ii] == 1) {
                    rl += 0.3;
                }
            }
        } else {
            // count standard deviation
            double sd = 0;
            for (int cardCount : numCardsInSuit) {
                double deviation = cardCount - (((float) cards.size()) / 3);
                sd += deviation * deviation;
            }

            sd = Math.pow(sd, 1.0 / cards.size());

            rl += (sd / 2);
        }

        if (currentGame.getOptions().isJackOfDiamonds() && cards.contains(new Card(Suit.Diamonds, Rank.Jack))) {
            rl += 0.1 * numCardsInSuit[Suit.Diamonds.intValue()];
        }

        return rl;
    }

    /**
     * Base value is ((Ace - rank + 1) / Ace)², largest for the lowest rank, with hearts 0.1 lower.
     * The two of clubs instead takes the base of the highest own card that cardBeatsCard puts
     * above it, without the +1. The queen, king and ace of spades get the same discounts as in
     * valueOfPlayerCards while the queen is not in otherCards.
     */
    private double valueofCard(Card c, List<Card> ownCards, List<Card> otherCards, boolean useExchangeValue) {
        double rl = Math.pow((double)(Rank.Ace.intValue() - c.getRank().intValue() + 1) / Rank.Ace.intValue(), 2.0);
        // Discount hearts
        if (c.getSuit() == Suit.Hearts) {
            rl -= 0.1;
        }
        if (c.getSuit() == Suit.Clubs  && c.getRank() == Rank.Two) {
            // Two of clubs is worth only its relative value, ie "would I like to have this card"
            Card highestCard = c;
            for (Card ownCard : ownCards) {
                if (HeartsUtils.cardBeatsCard(ownCard, highestCard)) {
                    highestCard = ownCard;
                }
            }

            rl = Math.pow((double)(Rank.Ace.intValue() - highestCard.getRank().intValue()) / Rank.Ace.intValue(), 2.0);
        }

        // Discount bad cards
        if (c.getSuit() == Suit.Spades && !otherCards.contains(new Card(Suit.Spades, Rank.Queen))) {
            if (c.getRank().intValue() >= Rank.Queen.intValue()) {
                rl -= (c.getRank() == Rank.Queen ? 1.0 : (ownCards.contains(new Card(Suit.Spades, Rank.Queen)) ? 0 : 0.5));
            } else {
                rl += 0.1;
            }
        }

        // Check for jack of diamonds
        if (c.getSuit() == Suit.Diamonds && currentGame.getOptions().isJackOfDiamonds()
                && !otherCards.contains(new Card(Suit.Diamonds, Rank.Jack)) &&
                c.getRank().intValue() > Rank.Jack.intValue()) {
            return Math.pow((double)(c.getRank().intValue()) / Rank.Ace.intValue(), 2.0);
        }

        return rl;
    }

    /**
     * Tries every set of three cards to pass: 13 cards give 286 sets. Each remaining hand is
     * scored by valueOfHand in exchange mode with no seen cards and given the level's noise. The
     * highest score wins, or the lowest when shooting. Strict comparisons keep the first of equal
     * sets, and the first three cards are the default, so the hand needs at least three cards.
     */
    private void computeExchangeCards(HeartsExchangeAction action, List<Card> cardsInHand, boolean shooting) {
        ArrayList<Card> otherCards = new ArrayList<Card>();
        int handSize = cardsInHand.size();
        double chosenRl = -100;
        int i = 0, j = 1, k = 2;

        if (shooting) {
            chosenRl = 100;
        }
        for (int ii = 0; ii < handSize; ii++) {
            for (int jj = ii + 1; jj < handSize; jj++) {
                for (int kk = jj + 1; kk < handSize; kk++) {
                    List<Card> remainingCards = new ArrayList<Card>(cardsInHand);
                    // Removing the highest index first keeps the lower indices pointing at the
                    // same cards.
                    remainingCards.remove(kk);
                    remainingCards.remove(jj);
                    remainingCards.remove(ii);

                    double rl = valueOfHand(remainingCards, otherCards, true);
                    rl = adjustedValue(rl);
                    boolean pick = false;
                    if (shooting) {
                        if (rl < chosenRl) {
                            pick = true;
                        }
                    } else {
                        if (rl > chosenRl) {
                            pick = true;
                        }
                    }
                    if (pick) {
                        chosenRl = rl;
                        i = ii;
                        j = jj;
                        k = kk;
                    }
                }
            }
        }

        action.setC1(cardsInHand.get(i));
        action.setC2(cardsInHand.get(j));
        action.setC3(cardsInHand.get(k));
    }

    /**
     * Callback that valueofCard hands its counts to; as a non-static inner class its instances
     * belong to an engine, and the one in valueOfPlayerCards reads currentGame through that
     * engine.
     */
    abstract class CardEvaluator {
        public abstract double evaluate(Card c, int numCardsAbove, int totalCardsLeft, int aboveOwnCard, int totalOwnCards);
    }

    /**
     * The new level applies from the next scored action.
     */
    public void setAiLevel(AiLevel aiLevel) {
        this.aiLevel = aiLevel;
    }
    public AiLevel getAiLevel() {
        return aiLevel;
    }

    /**
     * Null before the first choice; afterwards it holds the most recent choice.
     */
    public Action getBestAction() {
        return bestAction;
    }
}
