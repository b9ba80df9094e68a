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
 * The general AI engine for Hearts.
 *
 */
public class ClassicHeartsAIEngine extends CardGameAIEngine<HeartsGame> {

    private static final Logger logger = LoggerFactory.getLogger("ClassicHeartsAIEngine");
    private Action bestAction;

    /**
     * Built on the first play evaluation of a chooseBestActionInGame call, reused for every other
     * action in that call, and cleared before it returns. expectedOutcomeOfTrick reads this field
     * directly, so it must be set before that method runs.
     */
    private HeartsAIPlayerCardProb probsForCurrentTurn;		///> Card probabilites for the state at the start of the current turn.
    private HeartsGame currentGame;
    /**
     * Filled only when the DEBUG system property is set.
     */
    public HeartsGame debugCurrentGame;
    public ArrayList debugChosenActions;	///> ArrayList of maps containing 'action' and 'value'.

    /**
     * Default initializer.
     */
    public ClassicHeartsAIEngine() {
        // This default holds only until initializeWithCoder overwrites it.
        aiLevel = AiLevel.Hard;
    }

    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);
        // The key must match the one written in encodeWithCoder.
        aiLevel = coder.decodeEnum("aiLevel", AiLevel.class);
    }

    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);
        coder.encodeEnum("aiLevel", aiLevel);
    }

    /**
     * Scores every action and returns one of the highest-scoring ones. The action list must not be
     * empty, since the first action seeds the maximum. currentGame is set only while this method
     * runs, and the hand-value helpers read its options, so they must not be reached outside it.
     */
    @Override
    public Action chooseBestActionInGame(HeartsGame game, List<Action> actions) {
        currentGame = game;

        HeartsHand hand = game.getCurrentHand();
        PlayerHand playerHand = hand.getHandForPlayer(player);

        if (logger.isTraceEnabled()) {
            logger.trace("\n\nPlayer {}", player.getName());
            StringBuilder handCardDebug = new StringBuilder();
            for (Card c : playerHand.getCards()) {
                handCardDebug.append(c);
                handCardDebug.append(" ");
            }
            logger.trace("Hand: {}\n", handCardDebug);
            for (int ii = 0; ii < actions.size(); ii++) {
                logger.trace("{}. {}\n", ii + 1, actions.get(ii));
            }
        }

        //MARK: Begin timing
        long startTime = System.currentTimeMillis();

        Action action = null;
        int maxValue;

        List<Action> maxValueActions = new ArrayList<>();
        maxValueActions.add(actions.get(0));
        // Scores are scaled by 10000 and truncated to int, so values that agree to four decimal
        // places tie and share the random pick below. Example: 0.123456 and 0.123499 both become
        // 1234. Truncation goes toward zero for negative scores.
        maxValue = (int)(valueOfAction(actions.get(0), game, actions) * 10000);
        logger.trace("{}, Value: {}", actions.get(0), maxValue);
        for (int jj = 1; jj < actions.size(); jj++) {
            int actionValue = (int)(valueOfAction(actions.get(jj), game, actions) * 10000);
            logger.trace("{}, Value: {}", actions.get(jj), actionValue);
            if (actionValue > maxValue) {
                maxValueActions.clear();
                maxValueActions.add(actions.get(jj));
                maxValue = actionValue;
            } else if (actionValue == maxValue) {
                maxValueActions.add(actions.get(jj));
            }
        }

        // With both the DEBUG property and ForceNonRandomAI set, the first tied action in list
        // order is used, which makes runs repeatable.
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.ForceNonRandomAI) {
            action = maxValueActions.get(0);
        }

        if (action == null) {
            // A single best action skips the random draw.
            int chosenActionIndex = maxValueActions.size() == 1 ? 0 : CardGameUtils.randomInt(maxValueActions.size());
            action = maxValueActions.get(chosenActionIndex);
        }

        //MARK: End timing
        long endTime = System.currentTimeMillis();
        long timeTaken = endTime - startTime;

        logger.trace("think time: {} millis", timeTaken);

        if (System.getProperty("DEBUG") != null) {
            // The games are compared by reference, so a new game object starts a fresh debug list.
            if (debugCurrentGame != game) {
                debugCurrentGame = game;
                debugChosenActions = new ArrayList();
            }

            final Action selectedAction = action;
            // The recorded value is the scaled, truncated score, not the raw double.
            final int selectedValue = maxValue;

            HashMap entry = new HashMap() {{
                put("action", selectedAction);
                put("value", selectedValue);
            }};

            debugChosenActions.add(entry);
        }

        // Dropping the cached probabilities forces a recompute on the next call, when more cards
        // have been played.
        probsForCurrentTurn = null;
        currentGame = null;

        bestAction = action;
        return action;
    }

    enum HeartsAIEngineValueType {
        HeartsAIEngineValueTypeRegular,
        HeartsAIEngineValueTypeExchange,
        HeartsAIEngineValueTypeMoonShoot
    }

    private double valueOfAction(Action action, HeartsGame game, List<Action> actions) {
        return adjustedValue(actualValueOfAction(action, game, actions));
    }

    /**
     * Easy multiplies the score by 0.5 plus a hundredth of the draw, so a draw of 0 gives 0.5x and
     * a draw of 99 gives 1.49x. Medium uses 1.5x to 2.49x for the same draws. Each action gets its
     * own factor, so close scores can swap order, and a negative score grows more negative under a
     * larger factor. Hard returns the score unchanged.
     */
    private double adjustedValue(double value) {
        if (aiLevel == AiLevel.Easy) {
            double randomPercent = CardGameUtils.randomInt(100);
            return value * (randomPercent / 100.0 + 0.5);
        } else if (aiLevel == AiLevel.Medium) {
            // Medium has less randomness than easy.
            // Hard doesn't have any randomness.
            double randomPercent = CardGameUtils.randomInt(100);
            return value * (randomPercent / 100.0 + 1.5);
        } else {
            return value;
        }
    }

    ///	Internal method to calculate actual value for the given action, without random variance.
    protected double actualValueOfAction(Action action, HeartsGame game, List<Action> actions) {
        HeartsHand hand = game.getCurrentHand();
        PlayerHand playerHand = hand.getHandForPlayer(this.player);
        // The exchange choice is written into the action itself. Every exchange action returns the
        // same constant 1, so the selection is a tie and this side effect is what matters.
        if (action instanceof HeartsExchangeAction) {
            HeartsExchangeAction exchangeAction = (HeartsExchangeAction)action;

            List<Card> cards = game.getCurrentHand().getHandForPlayer(getPlayer()).getCards();

            // The played-card list is empty because no card has been played at exchange time.
            boolean tryToShootMoon = shouldShootMoonInGame(game, hand, new ArrayList<>());
            computeExchangeCards(exchangeAction, cards, tryToShootMoon);

            return 1;
        } else if (action instanceof PlayCardAction) {
            //	Shortcut check for the last hand, to see if it's been decided already.
            if (hand.getAutoplayPlayer() != null) {
                // Values here are raw card ids, so the ranking among actions follows Card.getId.
                // The scaling by 10000 keeps distinct ids distinct.
                PlayCardAction playAction = (PlayCardAction)action;
                boolean autoplayWillShootMoon = hand.getAutoplayPlayerWillShootMoon();
                double value;
                if ((hand.getAutoplayPlayer() == getPlayer() && !autoplayWillShootMoon) ||
                        (hand.getAutoplayPlayer() != getPlayer() && autoplayWillShootMoon)) {
                    //	If this player is going to take all the points, then
                    //	try to minimize the total number of points.
                    value = -playAction.getCard().getId();
                } else {
                    //	Otherwise, just take the maximum number of points.
                    value = playAction.getCard().getId();
                }
                return value;
            }

            //	MARK: Begin timing
            long startTime = System.currentTimeMillis();
            //	MARK: Probabilities for the current turn
            HeartsAIPlayerCardProb probs = probsForCurrentTurn;
            // Computed only once per chooseBestActionInGame call, however many play actions are
            // scored.
            if (probs == null) {
                probs = new HeartsAIPlayerCardProb();
                probs.computeIntialProbsForHand(hand, player);
                probsForCurrentTurn = probs;
            }

            //	MARK: End timing
            long probsTime = System.currentTimeMillis();

            PlayCardAction playAction = (PlayCardAction)action;
            // This is a copy, so the proposed card can be appended without touching the real
            // trick. Index 0 is the lead card, which is the proposed card itself when the trick is
            // empty.
            List<Card> potentialTrickCards = new ArrayList<>(hand.getCurrentTrick().getCards());
            Card potentialCard = playAction.getCard();
            potentialTrickCards.add(potentialCard);

            //	Lead suit cards, sorted
            HeartsAIPlayerHelperVals helperVars = new HeartsAIPlayerHelperVals();
            helperVars.setLeadSuit((potentialTrickCards.get(0)).getSuit());
            helperVars.setLeadSuitCards(HeartsUtils.cardsWithSuit(helperVars.getLeadSuit()));
            List<Card> leadSuitCards = helperVars.getLeadSuitCards();
            // This sort order is the order expectedOutcomeOfTrick tries lead-suit cards in.
            // checkSimple walks it backwards.
            Collections.sort(leadSuitCards, helperVars.HeartsCardComparator(hand));

            //	Hearts cards, sorted
            helperVars.setHeartSuitCards(HeartsUtils.cardsWithSuit(Suit.Hearts));
            Collections.sort(helperVars.getHeartSuitCards(), helperVars.HeartsCardComparator(hand));

            //	Record whether we're using Jack Of Diamonds
            helperVars.setJackOfDiamonds(game.getOptions().isJackOfDiamonds());

            //	Create our hand minus the card we're proposing to play
            List<Card> cards = new ArrayList<>(playerHand.getCards());
            // List.remove(Object) drops only the first equal card.
            cards.remove(potentialCard);

            //	Collect the cards that have been played, including the proposed card
            List<Card> completedCards = new ArrayList<>();
            for (Trick t : hand.getCompletedTricks()) {
                completedCards.addAll(t.getCards());
            }
            completedCards.addAll(hand.getCurrentTrick().getCards());
            // Cards in the current trick and the proposed card count as gone for every valuation
            // below.
            completedCards.add(potentialCard);

            //	Compute the value of the rest of our cards
            HashSet<Card> completedCardsSet = new HashSet<>(completedCards);
            double heartsHandValue = valueOfPlayerCards(cards, hand, completedCardsSet);

            //	Sum the card probabilities for each player.
            double totalProbs[] = helperVars.getTotalProbs();
            // Assumes four players and sums over every card in the hearts deck. Each total
            // is the base that expectedOutcomeOfTrick renormalizes against.
            for (int ii = 0; ii < 4; ii++) {
                totalProbs[ii] = 0.0;
                for (Card deckCard : HeartsUtils.heartsDeck()) {
                    double prob = probs.probForCard(deckCard, ii);
                    totalProbs[ii] += prob;
                }
            }

            //	When shooting the moon, a low hand value and taking the points are preferred.
            if (shouldShootMoonInGame(game, hand, completedCards)) {
                //	MARK: Try to shoot the moon
                double totalPenalty = -expectedOutcomeOfTrick(new ArrayList<>(potentialTrickCards), hand, (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size(), hand.getPlayers().indexOf(player), helperVars, hand.getPlayers().indexOf(player)).points;
                double heartsHandCoefficient = 0.75;
                return (-heartsHandCoefficient) * heartsHandValue + totalPenalty;
            } else {
                long outcomeStartTime = System.currentTimeMillis();

                //	Compute the expected value of the hand minus this trick
                int handPos = (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size();
                ClassicOutcome outcome = expectedOutcomeOfTrick(new ArrayList<>(potentialTrickCards), hand, handPos, hand.getPlayers().indexOf(player), helperVars, -1);

                long outcomeEndTime = System.currentTimeMillis();

                //	MARK: Compute the probability and value of the other player trying to shoot the moon
                int numPts[] = {0, 0, 0, 0};
                int lastShootMoonPlayer = -1;
                int totalPoints = 0;
                for (Trick t : hand.getCompletedTricks()) {
                    for (Card c : t.getCards()) {
                        if (c.getSuit() == Suit.Hearts) {
                            // lastShootMoonPlayer ends as the last player who took a counted card.
                            lastShootMoonPlayer = hand.getPlayers().indexOf(t.getWinner());
                            numPts[lastShootMoonPlayer] += 1;
                            totalPoints++;
                        } else if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
                            lastShootMoonPlayer = hand.getPlayers().indexOf(t.getWinner());
                            numPts[lastShootMoonPlayer] += 3;
                            totalPoints += 3;
                        }
                    }
                }

                double weightedMoonShooterVal = 0.0;
                // Defends only when no counted card has been taken yet, or one player holds every
                // counted point and that player is not this one. Example: seat 2 took two hearts
                // and the queen, so numPts[2] = 5 = totalPoints, and seat 2 is treated as a
                // possible shooter.
                if ((lastShootMoonPlayer == -1 || numPts[lastShootMoonPlayer] == totalPoints) && lastShootMoonPlayer != hand.getPlayers().indexOf(player)) {
                    double probability = 0.4;
                    if (completedCardsSet.contains(new Card(Suit.Spades, Rank.Queen))) {
                        //	If the queen of spades has been played, raise the probability
                        //	with the points taken so far.
                        probability = Math.max(probability, (((double)totalPoints / 16.0) * 3.0) + 0.5);
                    }

                    double outcomeVal = 0.0;
                    // lastShootMoonPlayer may still be -1 here. In that case the defense value
                    // skips the shooter's suit probabilities.
                    double baseMoonShootHandVal = moonShootDefenseValueOfCards(cards, hand, completedCardsSet, lastShootMoonPlayer);
                    if (lastShootMoonPlayer != -1) {
                        //	Compute the outcome of the hand minus this trick
                        int nextPlayerIdx = (hand.getPlayers().indexOf(player) + 1) % hand.getPlayers().size();
                        // The trick is simulated with a shooter only when one is known. Otherwise
                        // the outcome term stays 0.
                        double prevOutcomeVal = -expectedOutcomeOfTrick(new ArrayList<>(potentialTrickCards), hand, nextPlayerIdx, hand.getPlayers().indexOf(player), helperVars, lastShootMoonPlayer).points;
                        outcomeVal = prevOutcomeVal;
                    }

                    logger.debug("baseMoonShooterHandVal {} moonShooterOutcomeVal {} moonShooterProb {}", baseMoonShootHandVal, outcomeVal, probability);

                    weightedMoonShooterVal = (probability * baseMoonShootHandVal) + outcomeVal;
                }

                //	MARK: End timing
                long endTime = System.currentTimeMillis();

                logger.debug("action time {} {} {} {}", probsTime - startTime, outcomeStartTime - probsTime, outcomeEndTime - outcomeStartTime, endTime - outcomeEndTime);

                //	MARK: Weight the expected outcome with the outcome of the hand minus the trick
                //	Constant to weight the hand value against the points.
                double handWeight = 0.75;
                logger.debug("handValue {} points {} moonShooterHandVal {}", heartsHandValue, outcome.points, weightedMoonShooterVal);
                // Hand value counts as a gain and points taken as a loss, with the moon-shot
                // defense term added on top.
                return (handWeight * heartsHandValue) + -outcome.points + weightedMoonShooterVal;
            }
        } else if (action instanceof ShootersChoiceAction) {
            // This tracks the lowest score in the game.
            int lowestPlayerPoints = game.scoreForPlayer(game.getPlayers().get(0));
            for (Player p : game.getPlayers()) {
                int points = game.scoreForPlayer(p);
                if (points < lowestPlayerPoints) {
                    lowestPlayerPoints = points;
                }
            }

            int myPoints = game.scoreForPlayer(player);
            // Example: lowest score 40 and own score 60 gives 60 < 66, so the points go to
            // opponents. At 66 or more, this player subtracts from itself instead.
            int desiredMaxPoints = lowestPlayerPoints + 26;
            if (myPoints < desiredMaxPoints) {
                ((ShootersChoiceAction)action).setChoice(ShootersChoiceOption.AddToOpponents);
            } else {
                ((ShootersChoiceAction)action).setChoice(ShootersChoiceOption.SubtractFromSelf);
            }

            return 1.0;
        }

        return 0.0;
    }

    ///	Should this player attempt to shoot the moon?
    private boolean shouldShootMoonInGame(HeartsGame game, HeartsHand hand, List<Card> playedCards) {
        // Returns false as soon as a counted card went to anyone but this player. Otherwise the
        // decision rests on the hand value.
        int numPts[] = {0, 0, 0, 0};
        int totalPoints = 0;
        int lastShootMoonPlayer = -1;
        for (Trick t : hand.getCompletedTricks()) {
            for (Card c : t.getCards()) {
                if (c.getSuit() == Suit.Hearts) {
                    lastShootMoonPlayer = hand.getPlayers().indexOf(t.getWinner());
                    numPts[lastShootMoonPlayer]++;
                    totalPoints++;
                } else if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
                    lastShootMoonPlayer = hand.getPlayers().indexOf(t.getWinner());
                    numPts[lastShootMoonPlayer] += 3;
                    totalPoints += 3;
                }
            }
        }

        // Example: this player took three hearts and nobody else scored, so numPts[me] = 3 =
        // totalPoints and the check falls through to the hand test.
        if (lastShootMoonPlayer != -1 && (numPts[lastShootMoonPlayer] != totalPoints || lastShootMoonPlayer != hand.getPlayers().indexOf(player))) {
            return false;
        }

        //	MARK: Shoot the moon attempt code
        List<Card> cards = hand.getHandForPlayer(getPlayer()).getCards();

        boolean tryToShootTheMoon = false;
        // playedCards reaches valueofCard as the list it checks for the queen of spades and the
        // jack of diamonds.
        double shootMoonHandVal = valueOfHand(cards, playedCards, false);
        // Lower ranks raise the hand value, so in the stages before card play, a value under 1.5
        // means a hand short of low cards.
        if (hand.getCurrentStage().ordinal() < HeartsHandGameplayStage.PlayCardsStage.ordinal()) {
            //	MARK: Try to shoot the moon at the beginning of the hand
            tryToShootTheMoon = shootMoonHandVal < 1.5;
        } else {
            //	MARK: Try to shoot the moon as the hand continues
            if (((1.0 - (shootMoonHandVal / cards.size())) * 1.1) + (totalPoints * 1.3) / 16.0 > 1.0) {
                tryToShootTheMoon = true;
            }
        }

        return tryToShootTheMoon;
    }

    ///	The value of winning a particular trick with the proposed hand.
    private double winValueForHand(List<Card> cards, List<Card> playedCards) {
        boolean suitInHand[] = {false, false, false, false};
        double suitValue[] = {1.0, 1.0, 1.0, 1.0};
        int numUnaccountedForCardsPerSuit[] = {0, 0, 0, 0};

        //	First, compute which cards we have cornered the market on.
        for (Card c : cards) {
            Rank ranks[] = Rank.values();
            int totalLowerCards = 0;
            int unknownLowerCards = 0;
            for (Rank r : ranks) {
                Card currentCard = new Card(c.getSuit(), r);
                if (!cards.contains(currentCard) && !playedCards.contains(currentCard)) {
                    if (currentCard.getRank().intValue() > c.getRank().intValue()) {
                        totalLowerCards++;
                    } else {
                        totalLowerCards++;
                        unknownLowerCards++;
                    }
                }
            }

            double currentCardValue = (totalLowerCards > 0 ? ((double)unknownLowerCards / (double)(totalLowerCards)) : 1.0);
            suitInHand[c.getSuit().intValue()] = true;
            suitValue[c.getSuit().intValue()] = Math.min(currentCardValue, suitValue[c.getSuit().intValue()]);
        }

        //	Count the cards that are unaccounted for in each suit
        int totalUnaccountedforCards = 0;
        for (Card c : HeartsUtils.heartsDeck()) {
            if (!cards.contains(c) && !playedCards.contains(c)) {
                //	Found an unaccounted for card
                numUnaccountedForCardsPerSuit[c.getSuit().intValue()]++;
                totalUnaccountedforCards++;
            }
        }

        if (totalUnaccountedforCards == 0) {
            return 0.0;
        }

        double valueOfWinningTrick = 0.0;
        Suit[] suits = Suit.realSuits();
        for (Suit s : suits) {
            valueOfWinningTrick += (suitInHand[s.intValue()] ? suitValue[s.intValue()] : 0.0) * (double)numUnaccountedForCardsPerSuit[s.intValue()] / (double)totalUnaccountedforCards;
        }

        return valueOfWinningTrick;
    }

    ///	Compute the expected outcome of the given trick from this point forward, given the
    ///	state of the hand and trick at the given card index.
    private ClassicOutcome expectedOutcomeOfTrick(List<Card> potentialTrickCards, HeartsHand hand, int startIdx, int myIdx, HeartsAIPlayerHelperVals helperVars, int playerShootingMoonIdx) {
        // Recursive expectation over the seats still to play in the trick. potentialTrickCards is
        // appended to and restored on every branch, so callers pass a copy. playerShootingMoonIdx
        // is -1 for plain play; otherwise it is the seat whose moon shot the trick is scored for.
        // points is a cost, lower being better for this player, and win is the weighted chance
        // this player takes the trick.
        HeartsAIPlayerCardProb probs = probsForCurrentTurn;

        // Card ii of the trick belongs to seat (lead + ii) mod player count.
        int leadPlayer = hand.getPlayers().indexOf(hand.getCurrentTrick().getLeadPlayer());

        Card winningTrickCard = potentialTrickCards.get(0);
        int winningHandIdx = leadPlayer;
        for (int ii = 1; ii < potentialTrickCards.size(); ii++) {
            Card c = potentialTrickCards.get(ii);
            if (HeartsUtils.cardBeatsCard(c, winningTrickCard)) {
                winningHandIdx = (leadPlayer + ii) % hand.getPlayers().size();
                winningTrickCard = c;
            }
        }

        // A full trick ends the recursion and is scored for this player.
        if (potentialTrickCards.size() == hand.getPlayers().size()) {
            //	Someone won the trick. Take the points if appropriate
            ClassicOutcome outcome = new ClassicOutcome();
            if (playerShootingMoonIdx == -1) {
                if (winningHandIdx == myIdx) {
                    int heartValue = 0;
                    for (Card c : potentialTrickCards) {
                        heartValue += HeartsUtils.pointsForCard(c);
                    }
                    outcome.points = heartValue;
                    outcome.win = 1.0;
                } else {
                    outcome.points = 0.0;
                    outcome.win = 0.0;
                }
            } else {
                if (playerShootingMoonIdx != myIdx) {
                    int numPointsInTrick = 0;
                    for (Card c : potentialTrickCards) {
                        numPointsInTrick += HeartsUtils.pointsForCard(c);
                    }

                    //	The worst possible situation. The moon shooter takes the points.
                    if (winningHandIdx == playerShootingMoonIdx) {
                        outcome.points = numPointsInTrick;
                        outcome.win = 0.0;
                    } else if (winningHandIdx == myIdx) {
                        //	Someone else is shooting the moon, but we're stopping them.
                        outcome.points = numPointsInTrick - Math.min(numPointsInTrick, 3);
                        outcome.win = 1.0;
                    } else {
                        //	Opposing player is taking the points. Great.
                        outcome.points = -numPointsInTrick;
                        outcome.win = 1.0;
                    }
                } else {
                    //	We are shooting the moon.
                    double numPointsInTrick = 0.0;
                    for (Card c : potentialTrickCards) {
                        if (c.getRank() == Rank.Queen && c.getSuit() == Suit.Spades) {
                            numPointsInTrick += 0.5;	//	Don't hate the queen if we're the one shooting the moon
                        } else {
                            numPointsInTrick += HeartsUtils.pointsForCard(c);
                        }
                    }

                    if (winningHandIdx == myIdx) {
                        //	We're taking the points.
                        //	Treat points taken as a negative number in the outcome.
                        outcome.points = -numPointsInTrick;
                        outcome.win = 1.0;
                    } else {
                        //	Somebody else is taking the points, which spoils our moon shot.
                        outcome.points = numPointsInTrick;
                        outcome.win = 0.0;
                    }
                }
            }
            if (helperVars.isJackOfDiamonds() && potentialTrickCards.contains(new Card(Suit.Diamonds, Rank.Jack))) {
                //	Taking the Jack of Diamonds is worth 10 points to us.
                //	Giving it away is weighted at a third of that.
                if (winningHandIdx == myIdx) {
                    outcome.points -= 10.0;
                } else {
                    outcome.points += 10.0 / 3.0;
                }
            }
            return outcome;
        }

        //	Figure out whose turn it is
        int playerIdx = hand.getPlayers().indexOf(hand.getPlayers().get(startIdx));
        boolean shootMoon = startIdx == playerShootingMoonIdx;
        double totalProb = helperVars.getTotalProbs()[playerIdx];
        // Rescales this seat's probabilities to exclude cards already in the trick. Example: a
        // total of 6.0 with 1.5 on trick cards gives 6 / 4.5 ≈ 1.33.
        double normalizationFactor = totalProb;
        for (Card c : potentialTrickCards) {
            int cardId = probs.cardId(c);
            double prob = probs.probForCardId(cardId, playerIdx);
            normalizationFactor -= prob;
        }

        //	If the remaining probability is not positive, set the normalization factor to 1.
        if (normalizationFactor > 0.0) {
            normalizationFactor = totalProb / normalizationFactor;
        } else {
            normalizationFactor = 1.0;
        }

        //	Outcome of the first lead-suit card that loses to the winning card
        ClassicOutcome lowCardResult = new ClassicOutcome();
        lowCardResult.points = 0;
        lowCardResult.win = 0;
        ClassicOutcome bestResult = new ClassicOutcome();
        bestResult.points = 0;
        bestResult.win = 0;
        //	Probability that is not yet covered by the cards tried so far
        double probQSpadesLoss = 1.0;
        Card qSpades = new Card(Suit.Spades, Rank.Queen);
        // True when spades were led, the queen would not take the trick, and this seat is not the
        // shooter. In that case the queen is tried first, as the card this seat is assumed to
        // prefer.
        boolean qSpadesIsNotLossAlready = helperVars.getLeadSuit() == Suit.Spades && !HeartsUtils.cardBeatsCard(qSpades, winningTrickCard) && startIdx != playerShootingMoonIdx;

        // The queen and hearts are never tried while no trick has been completed.
        if (qSpadesIsNotLossAlready && hand.getCompletedTricks().size() > 0) {
            //	If the Queen of Spades is in play, include its outcome as a potential card
            double probQS = probs.probForCard(qSpades, playerIdx) * normalizationFactor;
            if (probQS > 0.0) {
                potentialTrickCards.add(qSpades);
                ClassicOutcome outcome = this.expectedOutcomeOfTrick(potentialTrickCards, hand, (startIdx + 1) % hand.getPlayers().size(), myIdx, helperVars, playerShootingMoonIdx);
                potentialTrickCards.remove(potentialTrickCards.size() - 1);

                bestResult.points += probQS * probQSpadesLoss * outcome.points;
                bestResult.win += probQS * probQSpadesLoss * outcome.win;
                probQSpadesLoss *= (1.0 - probQS);
            }
        }

        //	MARK: First loop. Try the cards of the lead suit.
        if (probQSpadesLoss > 0.0) {
            // When this seat is the shooter, or diamonds were led with the jack already in the
            // trick, the lead suit is walked in reverse sort order.
            boolean checkSimple = (shootMoon || (helperVars.isJackOfDiamonds() && helperVars.getLeadSuit() == Suit.Diamonds && potentialTrickCards.contains(new Card(Suit.Diamonds, Rank.Jack))));
            boolean triedOutcome = false;
            List<Card> leadSuitCards = helperVars.getLeadSuitCards();
            for (int ii = 0; ii < leadSuitCards.size(); ii++) {
                Card c;
                if (checkSimple) {
                    c = leadSuitCards.get(helperVars.getLeadSuitCards().size() - ii - 1);
                } else {
                    c = leadSuitCards.get(ii);
                }

                if (!c.equals(qSpades) && !potentialTrickCards.contains(c)) {
                    double cardProb = normalizationFactor * probs.probForCard(c, playerIdx);
                    if (cardProb > 0.0) {
                        boolean cardBeatsWinner = HeartsUtils.cardBeatsCard(c, winningTrickCard);
                        ClassicOutcome outcome;
                        if (!cardBeatsWinner && triedOutcome) {
                            //	Every card that loses to the winning card has the same outcome.
                            outcome = lowCardResult;
                        } else {
                            potentialTrickCards.add(c);
                            outcome = this.expectedOutcomeOfTrick(potentialTrickCards, hand, (startIdx + 1) % hand.getPlayers().size(), myIdx, helperVars, playerShootingMoonIdx);
                            potentialTrickCards.remove(potentialTrickCards.size() - 1);

                            if (!cardBeatsWinner) {
                                //	Remember the outcome of the first card that loses to the winning card.
                                lowCardResult = outcome;
                                triedOutcome = true;
                            }
                        }

                        // Each tried card takes its share of what probability is left. Example:
                        // probabilities of 0.5 then 0.4 get weights 0.5 and 0.2, leaving 0.3. The
                        // order of the loops therefore sets which cards a seat is assumed to play
                        // first.
                        double weight = probQSpadesLoss * cardProb;
                        bestResult.points += outcome.points * weight;
                        bestResult.win += weight * outcome.win;
                        probQSpadesLoss = probQSpadesLoss * (1.0 - cardProb);
                    }
                }

                // Once all probability is assigned, later cards and loops add nothing.
                if (probQSpadesLoss == 0.0) {
                    break;
                }
            }
        }

        //	MARK: Second loop. Dump Q♠ if possible
        if (probQSpadesLoss > 0.0 && !qSpadesIsNotLossAlready && hand.getCompletedTricks().size() > 0 && !potentialTrickCards.contains(qSpades)) {
            //	If the Queen of Spades is in play, include its outcome as a potential card
            double probQS = normalizationFactor * probs.probForCard(qSpades, playerIdx);
            if (probQS > 0.0) {
                potentialTrickCards.add(qSpades);
                ClassicOutcome outcome = this.expectedOutcomeOfTrick(potentialTrickCards, hand, (startIdx + 1) % hand.getPlayers().size(), myIdx, helperVars, playerShootingMoonIdx);
                potentialTrickCards.remove(potentialTrickCards.size() - 1);

                double weight = probQSpadesLoss * probQS;
                bestResult.points += outcome.points * weight;
                bestResult.win += weight * outcome.win;
                probQSpadesLoss = probQSpadesLoss * (1.0 - probQS);
            }
        }

        //	MARK: Third loop. Attempt to dump hearts if possible
        if (probQSpadesLoss > 0.0 && helperVars.getLeadSuit() != Suit.Hearts && hand.getCompletedTricks().size() > 0 && !shootMoon) {
            boolean triedOutcome = false;
            ClassicOutcome heartOutcome = null;
            for (int ii = 0; ii < helperVars.getHeartSuitCards().size(); ii++) {
                Card c = helperVars.getHeartSuitCards().get(ii);
                if (!potentialTrickCards.contains(c)) {
                    double cardProb = normalizationFactor * probs.probForCard(c, playerIdx);
                    if (cardProb > 0.0) {
                        //	Only the first heart is evaluated; the others share its outcome.
                        if (!triedOutcome) {
                            triedOutcome = true;
                            potentialTrickCards.add(c);
                            heartOutcome = this.expectedOutcomeOfTrick(potentialTrickCards, hand, (startIdx + 1) % hand.getPlayers().size(), myIdx, helperVars, playerShootingMoonIdx);
                            potentialTrickCards.remove(potentialTrickCards.size() - 1);
                        }

                        double weight = probQSpadesLoss * cardProb;
                        bestResult.points += heartOutcome.points * weight;
                        bestResult.win += weight * heartOutcome.win;
                        probQSpadesLoss = probQSpadesLoss * (1.0 - cardProb);
                    }
                }

                if (probQSpadesLoss == 0.0) {
                    break;
                }
            }
        }

        //	MARK: Final loop. Extract expected value of all low cards
        if (probQSpadesLoss > 0.0) {
            //	If we get to this point, the card played is the 2 of the
            //	first suit that's not hearts and not the lead suit.
            Suit bestSuit = Suit.realSuits()[0];
            int suitIdx = 0;
            while(bestSuit == Suit.Hearts || bestSuit == helperVars.getLeadSuit()) {
                suitIdx++;
                bestSuit = Suit.realSuits()[suitIdx];
            }
            potentialTrickCards.add(new Card(bestSuit, Rank.Two));      //	Add our card
            ClassicOutcome outcome = this.expectedOutcomeOfTrick(potentialTrickCards, hand, (startIdx + 1) % hand.getPlayers().size(), myIdx, helperVars, playerShootingMoonIdx);
            potentialTrickCards.remove(potentialTrickCards.size() - 1);

            // All remaining probability goes to this one branch.
            bestResult.points += (outcome.points * probQSpadesLoss);
            bestResult.win += (probQSpadesLoss * outcome.win);
            return bestResult;
        }

        return bestResult;
    }

    ///	The value of holding a particular set of cards when defending against
    ///	another player shooting the moon.
    private double moonShootDefenseValueOfCards(List<Card> cards, HeartsHand hand, Set<Card> playedCards, int shootMoonIdx) {
        // For each suit, keeps this player's highest card, skipping the queen and higher spades
        // while the queen is unplayed. The card is valued by the squared share of unknown
        // remaining cards that do not beat it. Example: 3 of 6 gives 0.25.
        double value = 0;
        HashSet<Card> cardSet = new HashSet<>(cards);
        Set<Card> combinedCards = new HashSet<>(cards);
        combinedCards.addAll(playedCards);

        Suit suits[] = Suit.realSuits();
        for (Suit s : suits) {
            Card bestCard = null;
            for (Card c : cards) {
                if (c.getSuit() == s && (bestCard == null || HeartsUtils.cardBeatsCard(c, bestCard))) {
                    if (s != Suit.Spades || (c.getRank().intValue() < Rank.Queen.intValue() || playedCards.contains(new Card(Suit.Spades, Rank.Queen)))) {
                        bestCard = c;
                    }
                }
            }

            if (bestCard == null) {
                //	No usable card in this suit.
                continue;
            }

            double suitWinValue = valueofCard(bestCard, cardSet, hand, combinedCards, new CardEvaluator() {
                public double evaluate(Card c, int totalLowerCards, int totalCards, int totalUnknownLowerCards, int totalUnknownCards) {
                    if (totalUnknownCards == 0) {
                        return 0.0;
                    }
                    return Math.pow((double)totalUnknownLowerCards / (double)totalUnknownCards, 2.0);
                }
            });

            //	Factor in the probability that the moon shooter has a card in
            //	this suit
            if (suitWinValue > 0 && shootMoonIdx != -1) {
                // This is the chance the shooter holds at least one card of the suit, 1 minus the
                // product of (1 - p). Example: two cards at 0.5 each give 1 - 0.25 = 0.75. Without
                // cached probabilities, the factor stays 1.
                double probOfOtherPlayerTakingThisSuit = 1.0;
                if (probsForCurrentTurn != null) {
                    List<Card> suitCards = HeartsUtils.cardsWithSuit(s);
                    for (Card c : suitCards) {
                        probOfOtherPlayerTakingThisSuit *= (1.0 - probsForCurrentTurn.probForCard(c, shootMoonIdx));
                    }
                    probOfOtherPlayerTakingThisSuit = 1.0 - probOfOtherPlayerTakingThisSuit;
                } else {
                    logger.error("Computing moon shoot hand value without probs for current turn");
                }
                suitWinValue *= probOfOtherPlayerTakingThisSuit;
            }

            value += suitWinValue;
        }

        return value;
    }

    ///	Count the remaining cards of the card's suit and let the evaluator compute the card's value.
    private double valueofCard(Card card, Set<Card> cards, HeartsHand hand, Set<Card> playedCards, CardEvaluator evaluator) {
        // Counts every other unplayed card of the suit. Arguments are passed by position: the
        // evaluator's totalLowerCards receives the count that do not beat card, and its totalCards
        // receives the count of all of them. The unknown counts exclude cards held in cards.
        int totalLowerCards = 0;
        int unknownLowerCards = 0;
        int totalUnknownLowerCards = 0;
        int totalUnknownCards = 0;

        List<Card> suitCards = HeartsUtils.cardsWithSuit(card.getSuit());
        for (Card c : suitCards) {
            if (playedCards.contains(c) || card.equals(c)) {
                continue;
            }

            boolean cardGreater = HeartsUtils.cardBeatsCard(c, card);

            totalLowerCards++;
            if (!cardGreater) {
                unknownLowerCards++;
            }

            if (!cards.contains(c)) {
                totalUnknownCards++;
                if (!cardGreater) {
                    totalUnknownLowerCards++;
                }
            }
        }

        return evaluator.evaluate(card, unknownLowerCards, totalLowerCards, totalUnknownLowerCards, totalUnknownCards);
    }

    ///	The value of holding a particular card, in a particular suit, in a particular hand
    abstract class CardEvaluator {
        public abstract double evaluate(Card card, int totalLowerCards, int totalCards, int totalUnknownLowerCards, int totalUnknownCards);
    }

    ///	The value of holding a particular set of cards in our hand.
    private double valueOfPlayerCards(List<Card> cards, HeartsHand hand, Set<Card> playedCards) {
        return valueOfPlayerCards(cards, hand, playedCards, HeartsAIEngineValueType.HeartsAIEngineValueTypeRegular);
    }

    ///	The value of holding a particular set of cards in our hand
    private double valueOfPlayerCards(List<Card> cards, HeartsHand hand, Set<Card> playedCards, HeartsAIEngineValueType type) {
        // The sum of per-card values, a capped bonus for voids and singletons, and a jack of
        // diamonds bonus. It reads currentGame, so it only works during chooseBestActionInGame.
        HashSet<Card> cardSet = new HashSet<Card>(cards);
        int freakFactor[] = {0, 0, 0, 0};
        for (Card c : cards) {
            freakFactor[c.getSuit().intValue()]++;
        }

        CardEvaluator evaluator = new CardEvaluator() {
            @Override
            public double evaluate(Card c, int totalLowerCards, int totalCards, int totalUnknownLowerCards, int totalUnknownCards) {
                // winningCards counts remaining cards of the suit that beat c, and the value is
                // their squared share. Example: 7 of 10 beating c gives 0.49.
                int winningCards = totalCards - totalLowerCards;
                // With no other card of the suit left, every card gets the flat 0.2.
                if (totalCards == 0) {
                    return 0.2;
                }

                //	Special handling: Jack of diamonds.
                if (c.getSuit() == Suit.Diamonds && currentGame.getOptions().isJackOfDiamonds() && !playedCards.contains(new Card(Suit.Diamonds, Rank.Jack)) && c.getRank().intValue() > Rank.Jack.intValue()) {
                    //	Any diamond greater than the Jack is an instant win.
                    return Math.pow((double)totalLowerCards / (double)totalCards, 2.0);
                }

                //	MARK: Value from the share of remaining cards that beat this card
                double value = Math.pow((double)winningCards / (double)totalCards, 2.0);
                if (c.getSuit() == Suit.Spades && !playedCards.contains(new Card(Suit.Spades, Rank.Queen))) {
                    //	The risk of holding low spades cards is smaller. The risk
                    //	of holding high spades cards is larger.
                    if (c.getRank().intValue() >= Rank.Queen.intValue()) {
                        if (c.getRank() == Rank.Queen) {
                            value -= 1.0;
                        }else if (!cardSet.contains(new Card(Suit.Spades, Rank.Queen))) {
                            value -= 0.5;
                        }
                    }else {
                        value += 0.1;
                    }
                }
                return value;
            }
        };

        double cardValue = 0.0;
        for (Card c : cards) {
            cardValue += valueofCard(c, cardSet, hand, playedCards, evaluator);
        }

        //	MARK: Add value for process of elimination for unknown suits
        int deckFreakFactor[] = {0, 0, 0, 0};
        // playedCards here includes the current trick and the proposed card.
        for (Card c : playedCards) {
            deckFreakFactor[c.getSuit().intValue()]++;
        }

        Suit suits[] = Suit.realSuits();
        double suitVal = 0.0;
        for (Suit s : suits) {
            double thisSuitValue = 0.0;
            // Example: a void with 5 cards of the suit played gives 0.9 * 8 / 13 ≈ 0.55. A
            // singleton with 10 played gives 0.7 * max(-1, 0) / 13 = 0.
            if (freakFactor[s.intValue()] == 0) {
                thisSuitValue = 0.9 * (double)(13 - deckFreakFactor[s.intValue()]) / 13.0;
            } else if (freakFactor[s.intValue()] == 1) {
                thisSuitValue = 0.7 * (double)Math.max(13 - (4 + deckFreakFactor[s.intValue()]), 0) / 13.0;
            }

            if (s == Suit.Hearts && type == HeartsAIEngineValueType.HeartsAIEngineValueTypeExchange) {
                //	For card exchange purposes, halve the value of being short in hearts.
                thisSuitValue *= 0.5;
            }
            suitVal += thisSuitValue;
        }

        //	MARK: Do the accounting for the elimination method. The maximum value of
        //	being in a position to be out of a suit is capped.
        double accountVal = Math.min(suitVal, 2.5);

        //	MARK: When holding the Jack of Diamonds, add value to
        //	every diamond in the hand.
        double jackOfDiamondVal = 0.0;
        if (currentGame.getOptions().isJackOfDiamonds() && cards.contains(new Card(Suit.Diamonds, Rank.Jack))) {
            jackOfDiamondVal += freakFactor[Suit.Diamonds.intValue()] * 0.1;
        }

        //	Return the value of this hand of cards
        return cardValue + accountVal + jackOfDiamondVal;
    }

    ///	The value of a player's hand
    private double valueOfHand(List<Card> cards, List<Card> playedCards, boolean exchange) {
        // An empty hand returns early, before the per-card loop and the root by cards.size()
        // below.
        if (cards.size() == 0) {
            return 0.0;
        }

        double value = 0.0;
        int freakFactor[] = {0, 0, 0, 0};
        for (Card c : cards) {
            value += valueofCard(c, cards, playedCards, exchange);
            freakFactor[c.getSuit().intValue()]++;
        }

        if (exchange) {
            //	When exchanging, add value for being void or nearly void
            //	in a suit other than spades.
            for (int ii = 0; ii < 4; ii++) {
                if (ii != Suit.Spades.intValue()) {
                    if (freakFactor[ii] == 0) {
                        value += 1.0;
                    } else if (freakFactor[ii] == 1) {
                        value += 0.3;
                    }
                }
            }
        } else {
            // Example: 6 cards split 2, 2, 2, 0 give avg 2 and a squared sum of 4, and 4^(1/6) / 2
            // ≈ 0.63.
            float avg = cards.size() / 3.0f;
            double responseValue = 0.0;
            for (int ii = 0; ii < 4; ii++) {
                double diff = freakFactor[ii] - avg;
                responseValue += diff * diff;
            }
            value += Math.pow(responseValue, 1.0 / cards.size()) / 2.0;
        }


        //	MARK: When holding the Jack of Diamonds, add value to
        //	every diamond in the hand.
        if (currentGame.getOptions().isJackOfDiamonds() && cards.contains(new Card(Suit.Diamonds, Rank.Jack))) {
            value += freakFactor[Suit.Diamonds.intValue()] * 0.1;
        }

        return value;
    }

    ///	The value of a card in a player's hand. This is used to keep track of how high cards are
    private double valueofCard(Card card, List<Card> cards, List<Card> unaccountedForCards, boolean exchange) {
        //	MARK: Lower ranks give a higher value
        double value = Math.pow((double)(Rank.Ace.intValue() - card.getRank().intValue() + 1) / (double)Rank.Ace.intValue(), 2.0);

        //	Slight improvement for getting rid of hearts
        if (card.getSuit() == Suit.Hearts) {
            value -= 0.1; //	Slightly penalize to allow these cards to factor in for the elimination process
        }

        //	The two of clubs is valued by the highest card that beats it in the hand
        if (card.getSuit() == Suit.Clubs && card.getRank() == Rank.Two) {
            // With no club in the hand beating it, the two of clubs is valued against itself.
            Card highestClub = card;
            for (Card c : cards) {
                if (HeartsUtils.cardBeatsCard(c, highestClub)) {
                    highestClub = c;
                }
            }
            value = Math.pow((double)(Rank.Ace.intValue() - highestClub.getRank().intValue()) / (double)(Rank.Ace.intValue()), 2.0);
        }

        // Both callers pass played cards here, so these adjustments apply only while the queen of
        // spades is unplayed.
        if (card.getSuit() == Suit.Spades && !unaccountedForCards.contains(new Card(Suit.Spades, Rank.Queen))) {
            if (card.getRank().intValue() < Rank.Queen.intValue()) {
                value += 0.1;
            }else if (card.getRank() == Rank.Queen) {
                value -= 1.0;
            }else {
                if (!cards.contains(new Card(Suit.Spades, Rank.Queen))) {
                    value -= 0.5;
                }
            }
        }

        //	MARK: Special Jack of Diamonds handling. Any diamond higher than the Jack of Diamonds
        //	is an instant WIN.
        if (card.getSuit() == Suit.Diamonds && currentGame.getOptions().isJackOfDiamonds() && !unaccountedForCards.contains(new Card(Suit.Diamonds, Rank.Jack)) && card.getRank().intValue() > Rank.Jack.intValue()) {
            // This replaces, rather than adds to, the value computed above.
            value = Math.pow((double)card.getRank().intValue() / (double)Rank.Ace.intValue(), 2.0);
        }

        return value;
    }

    ///	Compute what cards the AI should exchange during card exchange.
    ///	@param exchangeAction The exchange action. The three returned cards will be set into this exchange.
    ///	@param cards The player's hand
    ///	@param shootMoon true if this player wishes to shoot the moon
    private void computeExchangeCards(HeartsExchangeAction exchangeAction, List<Card> cards, boolean shootMoon) {
        // Tries every three-card set and keeps the first best one: highest value normally, lowest
        // when shooting the moon. Example: a 13-card hand gives 286 sets. Needs at least three
        // cards; otherwise no set is tried and the default indices 0, 1 and 2 are read.
        // fakeDiscards stays empty, so no card counts as played.
        List<Card> fakeDiscards = new ArrayList<>();
        int idx1 = 0;
        int idx2 = 1;
        int idx3 = 2;
        int n = cards.size();
        double hiValue = -100.0;
        double lowValue = 100.0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    List<Card> exchangedHand = new ArrayList<>(cards);
                    // Removing the highest index first keeps j and i pointing at the intended
                    // cards.
                    exchangedHand.remove(k);
                    exchangedHand.remove(j);
                    exchangedHand.remove(i);
                    // adjustedValue applies the level's randomness to each candidate set as well.
                    double value = adjustedValue(valueOfHand(exchangedHand, fakeDiscards, true));
                    if (shootMoon) {
                        // The lower the value, the better the hand for shooting the moon
                        if (value < lowValue) {
                            lowValue = value;
                            idx1 = i;
                            idx2 = j;
                            idx3 = k;
                        }
                    } else {
                        if (value > hiValue) {
                            hiValue = value;
                            idx1 = i;
                            idx2 = j;
                            idx3 = k;
                        }
                    }
                }
            }
        }

        exchangeAction.setC1(cards.get(idx1));
        exchangeAction.setC2(cards.get(idx2));
        exchangeAction.setC3(cards.get(idx3));
    }

    public Action getBestAction() {
        return bestAction;
    }

}
