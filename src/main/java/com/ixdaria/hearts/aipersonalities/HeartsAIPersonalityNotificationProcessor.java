/*
 * Turns Hearts game events into messages from the personality players. On game end, hand end and
 * trick end it looks at scores, leaders, moon shots and key cards, and builds a message code by
 * joining situation fragments. For each personality player it then calls sendMessage with a
 * substitutions map, a chance and a delay range. Helpers such as minMaxScoreInGame, closePlayers,
 * previouslyLeadingPlayers, playerLeadingString and playerHandSituationForMoonShooter classify the
 * standings and add finer labels. The handHasMoonShotPotential flag is set at hand start and
 * refreshed after each trick, so the trick handler can spot the trick that stopped a possible moon
 * shot. The hand-start, hand-end and trick-end handlers call the superclass handler after their
 * own work.
 */
package com.ixdaria.hearts.aipersonalities;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsExchangeDirection;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityNotificationProcessor;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class HeartsAIPersonalityNotificationProcessor extends AIPersonalityNotificationProcessor<HeartsGame>
{
    /**
     * Tells playerLeadingString which card triggered the check: only JackOfDiamonds can yield
     * "TookLead" and only QueenOfSpades can yield "LostLead".
     */
    private enum PlayerLeadingStringType { QueenOfSpades, JackOfDiamonds }

    /**
     * Starts false, so no stopped-moon-shot message can fire before the first hand start sets it
     * to true. After each handled trick it holds whether a moon shot was still possible at that
     * point.
     */
    private boolean handHasMoonShotPotential = false;

    /**
     * Returns the inherited game field, typed as HeartsGame for the Hearts-specific option and
     * score calls.
     */
    private HeartsGame heartsGame() { return game; }

    @Override
    protected String fileNamePrefix() { return "HeartsAIMessages"; }

    /**
     * Picks one of three paths by the number of winners: two or three tied, four tied, or a single
     * winner. With one winner, several messages may be tried in turn, each later one at a lower
     * chance.
     */
    @Override
    protected void handleGameDidEndNotification(final Notification notification)
    {
        final HeartsGame game = heartsGame();
        final List<Player> winningPlayers = game.winningPlayers();

        // If there isn't a winning player, we have no point in celebrating, now, is there?
        if ((winningPlayers == null) || winningPlayers.isEmpty())
            return;

        // Was the human player involved?
        final Player humanPlayer = humanPlayer();
        // A human win doubles the chance of every message in the tie and single-winner paths
        // below.
        final boolean humanPlayerWon = ((humanPlayer != null) && winningPlayers.contains(humanPlayer));

        // Two or three players tied for the win.
        if ((winningPlayers.size() == 2) || (winningPlayers.size() == 3))
        {
            // The map is built separately for each personality player, because which opponents
            // count as "winningOpponent" or "losingOpponent" depends on who is speaking; the
            // speaker and the human are both left out.
            processForPersonalityPlayers(personalityPlayer ->
            {
                final Map<String, String> substitutions = new HashMap<>();
                for (final Player player : game.getPlayers())
                {
                    if ((player == personalityPlayer) || (player == humanPlayer))
                        continue;

                    if (winningPlayers.contains(player))
                        addPlayerToSubstitutions(player, substitutions, "winningOpponent");
                    else
                        addPlayerToSubstitutions(player, substitutions, "losingOpponent");
                }

                final boolean thisPlayerWon = winningPlayers.contains(personalityPlayer);
                // Example: three tied, the human among them, and this personality player also
                // among them gives "GameEnded3TiedHumanWonSelfWon", with chance 0.4 * 2.0 = 0.8.
                final String messageCode = "GameEnded" + winningPlayers.size() + "Tied" +
                        (humanPlayerWon ? "HumanWon" : "") +
                        (thisPlayerWon ? "SelfWon" : "");
                sendMessage(personalityPlayer, messageCode, substitutions, (thisPlayerWon ? 0.4 : 0.2) * (humanPlayerWon ? 2.0 : 1.0),
                        GameEndDelayRange);
            });

            return;
        }
        else if (winningPlayers.size() == 4)
        {
            processForPersonalityPlayers(personalityPlayer ->
            {
                // A four-way tie uses one fixed code, no substitutions and a flat chance of 0.6
                // for every personality player.
                final String messageCode = "GameEnded4Tied";
                sendMessage(personalityPlayer, messageCode, null, 0.6, GameEndDelayRange);
            });

            return;
        }

        // Any other winner count reaches this point, and only the first listed winner is named.
        final Player winningPlayer = winningPlayers.get(0);
        final int winningPlayerScore = game.scoreForPlayer(winningPlayer);
        final HeartsHand hand = game.getCurrentHand();

        // One map is shared by all the game-end messages below, so the moon-shooter entry added
        // first is also available to the later messages.
        Map<String, String> substitutions = new HashMap<>();
        addPlayerToSubstitutions(winningPlayer, substitutions, "winningPlayer");

        // A mutable holder is needed because the lambdas can only capture effectively final
        // locals. Each special message below halves it, so if both the moon-shot and
        // negative-score messages apply, the final closeness message runs at 0.25 of its base
        // chance.
        final MutableDouble multiplier = new MutableDouble(1.0);
        // The current hand may be null, in which case no moon shooter is considered.
        final Player moonShotPlayer = (hand != null) ? hand.moonShootPlayer() : null;

        // Special considerations, depending on the state of the hand, the close-ness of the game, etc..
        {
            // If the last hand ended with a moon shot, mention the shooter.
            if (moonShotPlayer != null)
            {
                addPlayerToSubstitutions(moonShotPlayer, substitutions, "moonShootPlayer");
                processForPersonalityPlayers(personalityPlayer ->
                {
                    // Uses "Same" instead of a second player fragment when the winner is also the
                    // player who shot the moon.
                    final String messageCode = "GameEndedWonBy" + playerString(personalityPlayer, winningPlayer) + "MoonShotBy" +
                                ((moonShotPlayer == winningPlayer) ? "Same" : playerString(personalityPlayer, moonShotPlayer));
                    sendMessage(personalityPlayer, messageCode, substitutions, (winningPlayer == personalityPlayer ? 0.3 : 0.2) * (humanPlayerWon ? 2.0 : 1.0) * multiplier.doubleValue(),
                            GameEndDelayRange);
                });

                multiplier.setValue(multiplier.doubleValue() * 0.5);
            }

            // With the jack of diamonds rule on (and no shooter's choice), the winner may finish below zero.
            if (game.getOptions().isJackOfDiamonds() && !game.getOptions().isShootersChoice() && (winningPlayerScore < 0))
            {
                processForPersonalityPlayers(personalityPlayer ->
                {
                    final String messageCode = "GameEndedWonBy" + playerString(personalityPlayer, winningPlayer) + "WithNegativeScore";
                    sendMessage(personalityPlayer, messageCode, substitutions, (winningPlayer == personalityPlayer ? 0.3 : 0.2) * (humanPlayerWon ? 2.0 : 1.0) * multiplier.doubleValue(),
                            GameEndDelayRange);
                });

                multiplier.setValue(multiplier.doubleValue() * 0.5);
            }

            // Without the jack of diamonds rule, the winner may finish with exactly zero.
            if (!game.getOptions().isJackOfDiamonds() && !game.getOptions().isShootersChoice() && (winningPlayerScore == 0))
            {
                processForPersonalityPlayers(personalityPlayer ->
                {
                    final String messageCode = "GameEndedWonBy" + playerString(personalityPlayer, winningPlayer) + "WithZeroScore";
                    sendMessage(personalityPlayer, messageCode, substitutions, (winningPlayer == personalityPlayer ? 0.3 : 0.2) * (humanPlayerWon ? 2.0 : 1.0) * multiplier.doubleValue(),
                            GameEndDelayRange);
                });

                multiplier.setValue(multiplier.doubleValue() * 0.5);
            }

            // Collects players scoring fewer than 10 points above the lowest score, then drops the
            // winner, so the list holds only close non-winners.
            final List<Player> closePlayers = new ArrayList<>(closePlayers(10));
            closePlayers.removeIf(t -> (winningPlayer == t));
            // The human counts as a close runner-up only when the human did not win.
            final boolean hasHumanPlayerAsClosePlayer = (!humanPlayerWon && (humanPlayer != null) && closePlayers.contains(humanPlayer));
            final boolean isLopsidedGame = gameIsLopsided();
            processForPersonalityPlayers(personalityPlayer ->
            {
                String closeString;
                // Fragments are checked in priority order. Three close non-winners beat a close
                // human, which beats a lopsided game; "Other" is the fallback, so this final
                // message is always attempted.
                if (closePlayers.size() == 3)
                    closeString = "AllPlayersClose";
                else if (hasHumanPlayerAsClosePlayer)
                    closeString = "HumanClose";
                else if (isLopsidedGame)
                    closeString = "Lopsided";
                else
                    closeString = "Other";

                final String messageCode = "GameEndedWonBy" + playerString(personalityPlayer, winningPlayer) + closeString;
                sendMessage(personalityPlayer, messageCode, substitutions, (winningPlayer == personalityPlayer ? 0.3 : 0.2) * (humanPlayerWon ? 2.0 : 1.0) * multiplier.doubleValue(),
                        GameEndDelayRange);
            });
        }
    }

    @Override
    protected void handleHandDidStartNotification(final Notification notification)
    {
        // Each new hand starts out able to produce a moon shot; this is set before the superclass
        // handler runs.
        this.handHasMoonShotPotential = true;
        super.handleHandDidStartNotification(notification);
    }

    @Override
    protected void handleHandDidEndNotification(final Notification notification)
    {
        // The hand that just ended comes from the notification's user info rather than from the
        // game.
        final HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        final Player moonShotPlayer = hand.moonShootPlayer();
        // Current leaders are compared with previouslyLeadingPlayers below to detect lead changes.
        final List<Player> currentLeaders = heartsGame().leadingPlayers();
        final Player humanPlayer = humanPlayer();

        // Check if a moonshoot happened. This is either a very exciting or very disappointing thing, depending on
        // the player.
        if (moonShotPlayer != null)
        {
            Map<String, String> substitutions = new HashMap<>();
            addPlayerToSubstitutions(moonShotPlayer, substitutions, "moonShootPlayer");

            // If the moon shooter was also the lead, great horror!
            if (currentLeaders.contains(moonShotPlayer))
            {
                // A hand with direction None while passing is enabled gets the fixed "NoPassing"
                // label. Otherwise the shooter's cards are analysed; that call may add card or
                // suit entries to substitutions and may return null.
                final String handSituationCode = ((hand.getDirection() == HeartsExchangeDirection.None) &&
                        heartsGame().getOptions().isPassCards()) ? "NoPassing" : playerHandSituationForMoonShooter(moonShotPlayer, hand, substitutions);

                // With a null situation no situation message is sent, and the follow-up leader
                // message below keeps its full chance.
                if (handSituationCode != null)
                {
                    processForPersonalityPlayers(personalityPlayer ->
                    {
                        final String messageCode = "HandEndedShotMoon" + playerString(personalityPlayer, moonShotPlayer) + "With" + handSituationCode;
                        // Example: a personality player remarking on the human's moon shot gets
                        // 0.2 * 2.0 = 0.4; a personality player that shot it itself gets 0.3.
                        sendMessage(personalityPlayer, messageCode, substitutions, ((moonShotPlayer == personalityPlayer) ? 0.3 : 0.2) * ((moonShotPlayer == humanPlayer) ? 2.0 : 1.0),
                                HandEndDelayRange);
                    });
                }

                // A sole leader after the shot also gets a leader-change message. This path
                // returns early after calling the superclass, so the superclass handler still runs
                // exactly once.
                if (currentLeaders.size() == 1)
                {
                    final List<Player> previouslyLeadingPlayers = previouslyLeadingPlayers();
                    // The leader counts as the "Same" only if the shooter was the one and only
                    // leader before this hand.
                    final boolean sameLeader = ((previouslyLeadingPlayers.size() == 1) && previouslyLeadingPlayers.contains(moonShotPlayer));

                    processForPersonalityPlayers(personalityPlayer ->
                    {
                        final String playerString = playerString(personalityPlayer, moonShotPlayer);
                        final String messageCode = "HandEndedShotMoon" + playerString + "With" + (sameLeader ? "Same" : "Different") + "Leader";
                        // The chance is divided by three when a situation message was also
                        // attempted. Example: a non-human shooter speaking for itself gets 0.3 /
                        // 3.0 = 0.1.
                        sendMessage(personalityPlayer, messageCode, substitutions, ((moonShotPlayer == personalityPlayer) ? 0.3 : 0.2) * ((moonShotPlayer == humanPlayer) ? 2.0 : 1.0) / ((handSituationCode != null) ? 3.0 : 1.0),
                                HandEndDelayRange);
                    });

                    super.handleHandDidEndNotification(notification);
                    return;
                }
            }
            else
            {
                // A shooter outside the leaders gets only the "NotLeading" message, and handling
                // falls through to the superclass call at the end.
                processForPersonalityPlayers(personalityPlayer ->
                {
                    final String messageCode = "HandEndedShotMoon" + playerString(personalityPlayer, moonShotPlayer) + "NotLeading";
                    sendMessage(personalityPlayer, messageCode, substitutions, ((moonShotPlayer == personalityPlayer) ? 0.3 : 0.2) * ((moonShotPlayer == humanPlayer) ? 2.0 : 1.0),
                            HandEndDelayRange);
                });
            }
        }
        else
        {
            // Without a moon shot, up to three message kinds are tried: an extreme hand score, a
            // two-way tie, and a single-leader remark.
            final List<Player> previouslyLeadingPlayers = previouslyLeadingPlayers();

            // We'll multiply the chance we send this notification by the chance of sending the others.
            // That will mostly prevent multiple hand-ended notifications from all being sent.
            final MutableDouble multiplier = new MutableDouble(1.0);

            // We'll send a message if one of the players got a high or low number of points, regardless of how that
            // affects rankings.
            Player ccPlayer = null;
            // The loop selects the last player with 20 or more hand points; if none has, it
            // selects the first with -5 or fewer. A later high scorer replaces an earlier negative
            // one, but not the reverse. Example: points -10, 5, 22, 3 pick the third player, with
            // 22 points.
            int ccPlayerPoints = 0;
            for (final Player player : heartsGame().getPlayers())
            {
                final int points = hand.pointsForPlayer(player);
                if ((points >= 20) || ((ccPlayer == null) && (points <= -5)))
                {
                    ccPlayer = player;
                    ccPlayerPoints = points;
                }
            }

            if (ccPlayer != null)
            {
                // High number of points?
                if (ccPlayerPoints >= 20)
                {
                    // Special case for when the player who got the high points was the previous sole leader.
                    if ((previouslyLeadingPlayers.size() == 1) && (previouslyLeadingPlayers.get(0) == ccPlayer))
                    {
                        // When the previous sole leader takes the high points, "StillLeading" is
                        // appended if that player is still among the current leaders.
                        Player previousLeader = previouslyLeadingPlayers.get(0);
                        Map<String, String> substitutions = new HashMap<>();
                        substitutions.put("highPointsNumber", String.valueOf(ccPlayerPoints));
                        addPlayerToSubstitutions(ccPlayer, substitutions, "highPointsPlayer");

                        String suffix = currentLeaders.contains(previousLeader) ? "StillLeading" : "";

                        // Set rather than multiplied, so the tie and leader messages below run at
                        // half their chance once a high-points message has been tried.
                        multiplier.setValue(0.5);
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "HandEndedHighPointsToPreviousLeader" + playerString(personalityPlayer, previousLeader) + suffix;
                            sendMessage(personalityPlayer, messageCode, substitutions, 0.2, HandEndDelayRange);
                        });
                    }
                    else if (!previouslyLeadingPlayers.contains(ccPlayer))
                    {
                        Map<String, String> substitutions = new HashMap<>();
                        substitutions.put("highPointsNumber", String.valueOf(ccPlayerPoints));
                        addPlayerToSubstitutions(ccPlayer, substitutions, "highPointsPlayer");

                        // Copied into a local that is never reassigned, because ccPlayer is
                        // reassigned in the loop and the lambda cannot capture it.
                        Player ccPlayerClone = ccPlayer;
                        multiplier.setValue(0.5);
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            // "SelfLeading" is added only when the speaking personality player is
                            // the one and only current leader.
                            final String messageCode = "HandEndedHighPointsTo" + playerString(personalityPlayer, ccPlayerClone) +
                                    (((currentLeaders.size() == 1) && (currentLeaders.contains(personalityPlayer))) ? "SelfLeading" : "");
                            sendMessage(personalityPlayer, messageCode, substitutions, (ccPlayerClone == humanPlayer) ? 0.15 : 0.1, HandEndDelayRange);
                        });
                    }
                }
                // Or a low (negative) number of points?
                else if (ccPlayerPoints <= -5)
                {
                    // Special case if the player who took the negative points is still the current and
                    // previous leader.
                    if ((previouslyLeadingPlayers.size() == 1) && (currentLeaders.size() == 1) &&
                        (previouslyLeadingPlayers.get(0) == ccPlayer) && (previouslyLeadingPlayers.get(0) == currentLeaders.get(0)))
                    {
                        Player previousLeader = previouslyLeadingPlayers.get(0);
                        Map<String, String> substitutions = new HashMap<>();
                        // The number is stored without its sign. Example: -7 points becomes "7".
                        substitutions.put("negativePointsNumber", String.valueOf(Math.abs(ccPlayerPoints)));
                        addPlayerToSubstitutions(previousLeader, substitutions, "negativePointsPlayer");

                        multiplier.setValue(0.5);

                        final Player ccPlayerClone = ccPlayer;
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "HandEndedNegativePointsToPreviousLeader" + playerString(personalityPlayer, previousLeader);
                            sendMessage(personalityPlayer, messageCode, substitutions, (ccPlayerClone == humanPlayer) ? 0.1 : 0.05, HandEndDelayRange);
                        });
                    }
                    else if (!previouslyLeadingPlayers.contains(ccPlayer))
                    {
                        // Taking negative points and ending up among the current leaders adds
                        // "LeadingNow". It multiplies the chance by 2.5, for example 0.05 * 2.5 =
                        // 0.125, or 0.25 when the human took the points.
                        final boolean tookLead = currentLeaders.contains(ccPlayer);

                        Map<String, String> substitutions = new HashMap<>();
                        substitutions.put("negativePointsNumber", String.valueOf(Math.abs(ccPlayerPoints)));
                        addPlayerToSubstitutions(ccPlayer, substitutions, "negativePointsPlayer");

                        final Player ccPlayerClone = ccPlayer;
                        multiplier.setValue(0.5);
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "HandEndedNegativePointsTo" + playerString(personalityPlayer, ccPlayerClone) +
                                    (tookLead ? "LeadingNow" : "");
                            sendMessage(personalityPlayer, messageCode, substitutions, (ccPlayerClone == humanPlayer) ? (0.1 * (tookLead ? 2.5 : 1.0)) : (0.05 * (tookLead ? 2.5 : 1.0)),
                                    HandEndDelayRange);
                        });
                    }
                }
            }

            // If two players share the lead past the halfway point, send a tied-leaders message.
            final boolean gameIsPastHalfway = gameIsPastHalfway();
            // A two-way tie is remarked on only once the top score has passed half the losing
            // score.
            if ((currentLeaders.size() == 2) && gameIsPastHalfway)
            {
                final boolean humanPlayerIsLeading = (humanPlayer != null) && currentLeaders.contains(humanPlayer);
                processForPersonalityPlayers(personalityPlayer ->
                {
                    // Each personality player gets its own substitutions, sorting the other
                    // non-human players into leading or trailing opponents.
                    final boolean playerIsLeading = currentLeaders.contains(personalityPlayer);

                    Map<String, String> substitutions = new HashMap<>();
                    addPlayerToSubstitutions(humanPlayer, substitutions, "humanPlayer");
                    for (final Player localPlayer : heartsGame().getPlayers())
                    {
                        if ((localPlayer == personalityPlayer) || (localPlayer == humanPlayer))
                            continue;

                        if (currentLeaders.contains(localPlayer))
                            addPlayerToSubstitutions(localPlayer, substitutions, "leadingOpponent");
                        else
                            addPlayerToSubstitutions(localPlayer, substitutions, "trailingOpponent");
                    }

                    // Example: the human and this personality player share the lead, giving
                    // "HandEnded2TiedHumanSelf" at chance 0.15 * 1.5 * multiplier.
                    final String messageCode = "HandEnded2Tied" + (humanPlayerIsLeading ? "Human" : "") + (playerIsLeading ? "Self" : "");
                    sendMessage(personalityPlayer, messageCode, substitutions, (currentLeaders.contains(personalityPlayer) ? 0.15 : 0.05) * (currentLeaders.contains(humanPlayer) ? 1.5 : 1.0) * multiplier.doubleValue(), HandEndDelayRange);
                });
            }

            // If there is a single leader, see what message fits best.
            if (currentLeaders.size() == 1)
            {
                // With a sole leader, one of three remarks is tried in priority order: close game,
                // lopsided game, or past halfway. If none applies, nothing is sent.
                final Player leader = currentLeaders.get(0);
                final Map<String, String> substitutions = new HashMap<>();
                addPlayerToSubstitutions(leader, substitutions, "leadingPlayer");

                {
                    // Uses a wider 25-point spread than the default 13 used by gameIsClose().
                    if (gameIsClose(25))
                    {
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "HandEndedCloseGameLedBy" + playerString(personalityPlayer, leader);
                            sendMessage(personalityPlayer, messageCode, substitutions, (leader == personalityPlayer ? 0.15 : 0.1) * (leader == humanPlayer ? 1.5 : 1.0) * multiplier.doubleValue(), HandEndDelayRange);
                        });
                    }
                    else if (gameIsLopsided())
                    {
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "HandEndedBigLeadBy" + playerString(personalityPlayer, leader);
                            sendMessage(personalityPlayer, messageCode, substitutions, (leader == personalityPlayer ? 0.15 : 0.1) * (leader == humanPlayer ? 1.5 : 1.0) * multiplier.doubleValue(), HandEndDelayRange);
                        });
                    }
                    else if (gameIsPastHalfway)
                    {
                        // "CloseToEnd" is computed once, since it does not depend on the speaking
                        // player.
                        final String gameClosenessSuffix = gameIsCloseToEnd() ? "CloseToEnd" : "";
                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            // A non-leader that led before says "SelfLostLead". Any other
                            // non-leader appends "Self" plus its distance from the lowest score,
                            // such as "SelfClose". The leader itself adds no status here.
                            final String playerStatus = ((leader != personalityPlayer) ?
                                    (previouslyLeadingPlayers.contains(personalityPlayer) ? "SelfLostLead" : ("Self" + playerCloseString(personalityPlayer))) : "");
                            // "TookLead" is added only when the speaker is now the leader and was
                            // not among the previous leaders.
                            final String messageCode = "HandEndedLedBy" + playerString(personalityPlayer, leader) +
                                    ((leader == personalityPlayer) && !previouslyLeadingPlayers.contains(personalityPlayer) ? "TookLead" : "") +
                                    playerStatus + gameClosenessSuffix;
                            sendMessage(personalityPlayer, messageCode, substitutions, (leader == personalityPlayer ? 0.15 : 0.1) * (leader == humanPlayer ? 1.5 : 1.0) * multiplier.doubleValue(), HandEndDelayRange);
                        });
                    }
                }
            }
        }

        // Reached by every path except the early return above, which makes its own superclass
        // call.
        super.handleHandDidEndNotification(notification);
    }

    /**
     * Finds the players with the lowest score in the score-history entry before the newest one.
     * The history keys are indexes into getPlayers(). Example: {0:40, 1:35, 2:35, 3:50} yields
     * players 1 and 2. With fewer than two entries, all players are returned, so everyone counts
     * as a previous leader.
     */
    private List<Player> previouslyLeadingPlayers()
    {
        final HeartsGame game = heartsGame();

        final List<Map<Integer, Integer>> scoreHistory =  game.getScoreHistory();
        final List<Player> players = game.getPlayers();

        // At least two entries are needed because the second-newest entry is read.
        if ((scoreHistory != null) && (scoreHistory.size() > 1))
        {
            final Map<Integer, Integer> lastHandScore = scoreHistory.get(scoreHistory.size() - 2);
            int lowestScore = Integer.MAX_VALUE;
            // Null scores are skipped when finding the minimum.
            for (final Integer score : lastHandScore.values())
                if (score != null)
                    lowestScore = Math.min(lowestScore, score);

            final List<Player> results = new ArrayList<>();

            for (final Map.Entry<Integer, Integer> entry : lastHandScore.entrySet())
            {
                final Integer playerIndex = entry.getKey();
                if (entry.getValue() == lowestScore)
                    results.add(players.get(playerIndex));
            }

            return results;
        }

        return players;
    }

    /**
     * Rebuilds the shooter's cards after the pass: initial cards, minus given cards and plus
     * received cards when the hand had a passing direction. It returns the first label that fits:
     * "LowUnprotectedHeart", "HeavyHearts", "HeavyNonHeartSuit", or null if none fits. It writes
     * card or suit details into the caller's substitutions map.
     */
    private String playerHandSituationForMoonShooter(final Player player, final HeartsHand hand,
                                                     Map<String, String> substitutions)
    {
        final PlayerHand playerHand = hand.getHandForPlayer(player);
        final List<Card> initialCards = playerHand.getInitialCards();
        final List<Card> givenCards = playerHand.getGivenCards();
        final List<Card> receivedCards = playerHand.getReceivedCards();

        final List<Card> cardsToConsider = new ArrayList<>(initialCards);
        // With direction None nothing was exchanged, so the initial cards are used as they are.
        if (hand.getDirection() != HeartsExchangeDirection.None)
        {
            cardsToConsider.removeAll(givenCards);
            cardsToConsider.addAll(receivedCards);
        }

        final Map<Suit, Integer> suitCounts = new EnumMap<>(Suit.class);

        // Find the highest heart in the hand and get a tally of the suits.
        Card highestHeartInHand = null;
        for (final Card card : cardsToConsider)
        {
            // Check for the highest heart in the hand.
            if (card.getSuit() == Suit.Hearts)
            {
                // Ranks are compared by intValue; on equal rank the first heart seen is kept.
                if ((highestHeartInHand == null) || (card.getRank().intValue() > highestHeartInHand.getRank().intValue()))
                    highestHeartInHand = card;
            }

            // Sort into buckets by suit.
            suitCounts.put(card.getSuit(), suitCounts.getOrDefault(card.getSuit(), 0) + 1);
        }

        // If the highest heart was a ten or lower, the hearts were unprotected.
        if ((highestHeartInHand != null) && (highestHeartInHand.getRank().intValue() <= Rank.Ten.intValue()))
        {
            substitutions.put("unprotectedHeartCardName", highestHeartInHand.getLongDescription());
            substitutions.put("unprotectedHeartCardShortName", highestHeartInHand.getDescription());
            return "LowUnprotectedHeart";
        }

        // At least five hearts including the ace and king make for heavy hearts.
        if (suitCounts.containsKey(Suit.Hearts) && (suitCounts.get(Suit.Hearts) >= 5) &&
            cardsToConsider.contains(new Card(Suit.Hearts, Rank.Ace)) && cardsToConsider.contains(new Card(Suit.Hearts, Rank.King)))
        {
            return "HeavyHearts";
        }

        // Find the suit with the most cards in the hand.
        Suit suitWithProof = null;
        int suitCount = 0;
        for (final Map.Entry<Suit, Integer> entry : suitCounts.entrySet())
        {
            if ((entry.getValue() != null) && (entry.getValue() > suitCount))
            {
                suitCount = entry.getValue();
                suitWithProof = entry.getKey();
            }
        }

        // A long non-heart suit of at least five cards, holding the ace and king.
        if ((suitWithProof != null) && (suitWithProof != Suit.Hearts) && (suitCount >= 5) &&
            cardsToConsider.contains(new Card(suitWithProof, Rank.Ace)) && cardsToConsider.contains(new Card(suitWithProof, Rank.King)))
        {
            // Retrace the tricks and compare them against the player's hand.
            final List<Trick> completedTricks = hand.getCompletedTricks();
            if (completedTricks != null)
            {
                // Walk backwards from the most recent and if we find a trick not won by the player, or not played in
                // the suit, we are done looking.
                for (int i = completedTricks.size() - 1; i >= 0; --i)
                {
                    final Trick trick = completedTricks.get(i);
                    if (trick.getWinner() != player)
                        return null;

                    final Card playerCardInTrick = trick.getCardForPlayer(player, hand);
                    if ((playerCardInTrick == null) || (playerCardInTrick.getSuit() != suitWithProof))
                        return null;

                    // A point card in such a trick shows the long suit was used to collect points.
                    final List<Card> trickCards = trick.getCards();
                    if (trickCards != null)
                    {
                        for (final Card card : trickCards)
                        {
                            if (HeartsUtils.pointsForCard(card) > 0)
                            {
                                substitutions.put("heavySuit", suitWithProof.name());
                                substitutions.put("heavySuitSymbol", suitWithProof.symbolString());

                                return "HeavyNonHeartSuit";
                            }
                        }
                    }
                }
            }
        }

        // Also reached when the walk runs out of tricks without finding a point card.
        return null;
    }

    @Override
    protected void handleTrickDidEndNotification(final Notification notification)
    {
        // No messages while autoplaying or once the game is over.
        if (!isAutoplaying() && !game.isGameOver())
        {
            final Trick trick = (Trick) notification.getUserInfoKey(CardGameNotifications.UserInfoTrickKey);
            final HeartsHand hand = (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

            if ((trick != null) && (hand != null))
            {
                // Both flags are computed once and used by every check in this trick.
                final boolean moonShotStillHappening = handHasMoonshotPotential(hand);
                // True when a projected total already passes the losing score, which suppresses
                // the jack and queen remarks below.
                final boolean gameIsOver = gameWillEndAfterHand(hand);

                final List<Card> cards = trick.getCards();
                final Player trickWinner = trick.getWinner();
                final Player humanPlayer = humanPlayer();

                // Check for certain cards in the trick whose taker deserves a message.
                if (!moonShotStillHappening && !gameIsOver && heartsGame().getOptions().isJackOfDiamonds() && !hand.handOver() &&
                        (cards != null) && cards.contains(new Card(Suit.Diamonds, Rank.Jack)) && !cards.contains(new Card(Suit.Spades, Rank.Queen)) &&
                        (hand.pointsForPlayer(trickWinner) < 0))
                {
                    final Map<String, String> substitutions = new HashMap<>();
                    addPlayerToSubstitutions(trickWinner, substitutions, "trickWinner");

                    final String leadingString = playerLeadingString(trickWinner, hand, PlayerLeadingStringType.JackOfDiamonds);
                    processForPersonalityPlayers(personalityPlayer ->
                    {
                        final String messageCode = "TookJackDiamonds" + playerString(personalityPlayer, trickWinner) + leadingString;
                        // The base chance is 0.10 when the taker is the human or the speaker,
                        // otherwise 0.05. Example: "TookLead" doubles 0.05 to 0.10.
                        double chance = ((trickWinner == humanPlayer) || (trickWinner == personalityPlayer)) ? 0.10 : 0.05;

                        // Taking the lead with the jack makes a message more likely; a player far behind makes it
                        // less likely.
                        if (leadingString.equals("TookLead"))
                            chance *= 2.0;
                        else if (leadingString.equals("FarBehind"))
                            chance /= 2.0;

                        sendMessage(personalityPlayer, messageCode, substitutions, chance, TrickEndDelayRange);
                    });
                }
                // The jack check above excludes tricks holding the queen, so one trick gets at
                // most one of these two card remarks.
                if (!moonShotStillHappening && !gameIsOver && !hand.handOver() && (cards != null) && cards.contains(new Card(Suit.Spades, Rank.Queen)))
                {
                    final Map<String, String> substitutions = new HashMap<>();
                    addPlayerToSubstitutions(trickWinner, substitutions, "trickWinner");

                    final String leadingString = playerLeadingString(trickWinner, hand, PlayerLeadingStringType.QueenOfSpades);
                    processForPersonalityPlayers(personalityPlayer ->
                    {
                        final String messageCode = "TookQueenSpades" + playerString(personalityPlayer, trickWinner) + leadingString;
                        // "LostLead" doubles the chance and "Behind" or "FarBehind" halves it.
                        // Example: a speaker that took the queen while behind gets 0.10 / 2.0 =
                        // 0.05.
                        double chance = ((trickWinner == personalityPlayer) ? 0.10 : 0.05);

                        // Losing the lead to the queen makes a message more likely; a player already behind makes it
                        // less likely.
                        if (leadingString.equals("LostLead"))
                            chance *= 2.0;
                        else if (leadingString.equals("Behind") || leadingString.equals("FarBehind"))
                            chance /= 2.0;

                        sendMessage(personalityPlayer, messageCode, substitutions, chance, TrickEndDelayRange);
                    });
                }

                // Did we stop a moon shot if a moon shot was in effect at the start of this trick?
                if (handHasMoonShotPotential && !moonShotStillHappening)
                {
                    // Finds the player with the most points in this hand. Starting at
                    // Integer.MIN_VALUE means the first player always sets it, and ties keep the
                    // earlier player.
                    Player playerMostMoonShotPoints = null;
                    int moonShotPoints = Integer.MIN_VALUE;
                    for (final Player player : heartsGame().getPlayers())
                    {
                        final int pointsForPlayer = hand.pointsForPlayer(player);
                        if (pointsForPlayer > moonShotPoints)
                        {
                            playerMostMoonShotPoints = player;
                            moonShotPoints = pointsForPlayer;
                        }
                    }

                    // A stopped shot is only remarked on when the would-be shooter already had at
                    // least 24 points.
                    if ((playerMostMoonShotPoints != null) && (moonShotPoints >= 24))
                    {
                        // The stopper is the trick winner. Its card may be null, in which case the
                        // card-name substitutions are left out.
                        final Player stoppingPlayer = trickWinner;
                        final Card stoppingCard = trick.getCardForPlayer(stoppingPlayer, hand);
                        final Player moonShotPlayer = playerMostMoonShotPoints;

                        final Map<String, String> substitutions = new HashMap<>();
                        addPlayerToSubstitutions(stoppingPlayer, substitutions, "trickWinner");
                        addPlayerToSubstitutions(moonShotPlayer, substitutions, "moonShooter");
                        substitutions.put("moonShooterPoints", String.valueOf(moonShotPoints));

                        if (stoppingCard != null)
                        {
                            substitutions.put("stopperCardName", stoppingCard.getLongDescription());
                            substitutions.put("stopperCardShortName", stoppingCard.getDescription());
                        }

                        processForPersonalityPlayers(personalityPlayer ->
                        {
                            final String messageCode = "MoonShotBy" + playerString(personalityPlayer, moonShotPlayer) + "StoppedBy" + playerString(personalityPlayer, stoppingPlayer);
                            sendMessage(personalityPlayer, messageCode, substitutions, 0.20, TrickEndDelayRange);
                        });
                    }
                }

                // Updated only after the comparison above, since that comparison needs the value
                // from before this trick. It is not updated while autoplaying or after the game
                // ends.
                this.handHasMoonShotPotential = moonShotStillHappening;
            }
        }

        super.handleTrickDidEndNotification(notification);
    }

    /**
     * Ranks a player by projected total (game score plus this hand's points) against the lowest
     * projected total. "TookLead" comes only with the jack for a top score without sole lead, and
     * "LostLead" only with the queen for a former sole leader who is no longer top. Others are
     * "Behind" within 26 of the top, otherwise "FarBehind".
     */
    private String playerLeadingString(final Player player, final HeartsHand hand, final PlayerLeadingStringType leadingStringType)
    {
        final HeartsGame game = heartsGame();

        int playerScore = Integer.MAX_VALUE;
        int lowestScore = Integer.MAX_VALUE;
        for (final Player localPlayer : game.getPlayers())
        {
            final int localPlayerScore = game.scoreForPlayer(localPlayer) + hand.pointsForPlayer(localPlayer);
            lowestScore = Math.min(localPlayerScore, lowestScore);

            if (localPlayer == player)
                playerScore = localPlayerScore;
        }

        final boolean isTopScore = (playerScore == lowestScore);
        final List<Player> leadingPlayers = game.leadingPlayers();
        // Uses game scores without this hand's points. It is true when exactly one player leads
        // and this player's score equals that leader's.
        final boolean isSolelyLeading = (leadingPlayers.size() == 1) && (game.scoreForPlayer(player) == game.scoreForPlayer(leadingPlayers.get(0)));

        if (isTopScore)
        {
            // If the player wasn't already the sole leader, the jack of diamonds gave them the lead.
            if (!isSolelyLeading && (leadingStringType == PlayerLeadingStringType.JackOfDiamonds))
                return "TookLead";

            return "Leading";
        }

        // If the player had the unique lead and picks up the queen of spades, that is dire for
        // the player.
        if (isSolelyLeading && (leadingStringType == PlayerLeadingStringType.QueenOfSpades))
            return "LostLead";

        // Example: lowest projected total 20 gives a cut-off of 46, so a projected 40 is "Behind"
        // and 50 is "FarBehind".
        lowestScore += 26;
        return (playerScore <= lowestScore) ? "Behind" : "FarBehind";
    }

    /**
     * Maps the gap from the lowest game score to a fragment: 0 or less gives "", 1 to 13 gives
     * "Close", 14 to 26 gives "Behind", and above 26 gives "FarBehind". Example: a gap of 20 gives
     * "Behind".
     */
    private String playerCloseString(final Player player)
    {
        final HeartsGame game = heartsGame();

        final int lowestScore = minMaxScoreInGame()[0];
        final int playerScore = game.scoreForPlayer(player);
        final int diff = playerScore - lowestScore;

        if (diff <= 0)
            return "";
        if (diff <= 13)
            return "Close";
        if (diff > 26)
            return "FarBehind";

        return "Behind";
    }

    /**
     * Returns true when at most one player in the hand has card points, because only then can one
     * player still take them all.
     */
    private boolean handHasMoonshotPotential(final HeartsHand hand)
    {
        int playersWithCards = 0;
        for (final Player player : hand.getPlayers())
        {
            if (hand.cardPointsForPlayer(player) > 0)
                ++playersWithCards;

            // Only one player can shoot the moon so we can stop counting as soon as two players have points.
            if (playersWithCards >= 2)
                return false;
        }

        return true;
    }

    /**
     * True if any player's projected total is strictly above the losing score. Example: losing
     * score 100, game score 90 and 13 hand points give 103, so true; exactly 100 does not count.
     */
    private boolean gameWillEndAfterHand(final HeartsHand hand)
    {
        final HeartsGame game = heartsGame();
        final int losingScore = game.getOptions().getLosingScore();

        for (final Player player : game.getPlayers())
            if (pointsForPlayer(player, hand) > losingScore)
                return true;

        return false;
    }

    /**
     * While the hand is running, its points are added to the game score; once handOver is true,
     * the game score alone is used.
     */
    private int pointsForPlayer(final Player player, final HeartsHand hand)
    {
        final HeartsGame game = heartsGame();
        final int currentPoints = game.scoreForPlayer(player);

        return hand.handOver() ? currentPoints : currentPoints + hand.pointsForPlayer(player);
    }

    /**
     * The base class's closeness check uses a 13-point spread.
     */
    @Override
    protected boolean gameIsClose() { return gameIsClose(13); }

    private boolean gameIsClose(final int maxClosePoints)
    {
        final int[] minMaxValues = minMaxScoreInGame();
        int min = minMaxValues[0];
        int max = minMaxValues[1];
        int losingScore = heartsGame().getOptions().getLosingScore();

        // Close means a spread within the limit and a top score past half the losing score;
        // integer division rounds the half down. Example: losing score 100, scores 40 to 60 give a
        // spread of 20; with limit 25 and 60 > 50, it is close.
        return ((max - min) <= maxClosePoints) && (max > (losingScore / 2));
    }

    /**
     * Returns {lowest, highest} game score. With no players the pair stays at {Integer.MAX_VALUE,
     * Integer.MIN_VALUE}.
     */
    private int[] minMaxScoreInGame()
    {
        int lowestScore = Integer.MAX_VALUE;
        int highestScore = Integer.MIN_VALUE;
        for (final Player player : heartsGame().getPlayers())
        {
            final int playerScore = heartsGame().scoreForPlayer(player);
            lowestScore = Math.min(lowestScore, playerScore);
            highestScore = Math.max(highestScore, playerScore);
        }

        return new int[]{lowestScore, highestScore};
    }

    private boolean gameIsPastHalfway()
    {
        return minMaxScoreInGame()[1] > (heartsGame().getOptions().getLosingScore() / 2);
    }

    /**
     * Example: with losing score 100, a top score of 91 or more counts as close to the end.
     */
    private boolean gameIsCloseToEnd()
    {
        return minMaxScoreInGame()[1] > (heartsGame().getOptions().getLosingScore() - 10);
    }

    /**
     * Returns players strictly fewer than maxClosePoints above the lowest score. The lowest scorer
     * always qualifies for any positive limit, since their gap is zero.
     */
    private List<Player> closePlayers(final int maxClosePoints)
    {
        final HeartsGame game = heartsGame();

        int minScore = minMaxScoreInGame()[0];
        final List<Player> result = new ArrayList<>();

        for (final Player player : game.getPlayers())
        {
            final int playerScore = game.scoreForPlayer(player);
            if ((playerScore - minScore) < maxClosePoints)
                result.add(player);
        }

        return result;
    }

    /**
     * The limit is 36 with the jack of diamonds option and 26 without. A tie for the lowest score
     * puts at least two players in the list, so such a game is never lopsided.
     */
    @Override
    protected boolean gameIsLopsided()
    {
        // Slightly different than a close game. For a game to be lopsided, there should
        // be only 1 player within 36 (jack of diamonds) or 26 points of the lowest player score.
        return closePlayers(heartsGame().getOptions().isJackOfDiamonds() ? 36 : 26).size() == 1;
    }

    @Override
    protected Predicate<String> rawMessageValidator(final String message)
    {
        // The hand comes from the notification being processed, and is null when there is no
        // current notification.
        final Notification notification = getCurrentNotification();
        final HeartsHand hand = (notification != null) ? (HeartsHand) notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey) : null;

        // When cards are passed this hand, use the default validation. Otherwise filter out messages that
        // mention passing.
        if (heartsGame().getOptions().isPassCards() &&
            ((hand == null) || (hand.getDirection() != HeartsExchangeDirection.None) || message.contains("NoPassing")))
            return super.rawMessageValidator(message);

        // The match is a case-insensitive substring test, so words that merely contain "pass" are
        // also rejected.
        return text -> !StringUtils.containsIgnoreCase(text, "pass");
    }
}
