/*
 * Adapts the shared statistics screen to Hearts. It redefines the tricks, hands and games sections
 * with Hearts keys and labels, and appends a miscellaneous section after the base class's custom
 * sections. The streaks section comes back as null.
 */
package com.ixdaria.hearts.statistics;

import com.ixdaria.cardgame.ui.statistics.StatisticsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeartsStatisticsActivity extends StatisticsActivity {

    protected List<StatisticsSection> createCustomSections() {
        // The list from the base class gets the new section appended, so the miscellaneous section
        // comes after any sections the base supplies.
        List<StatisticsSection> sections = super.createCustomSections();
        sections.add(createMiscellaneousSection());
        return sections;
    }

    @Override
    protected StatisticsSection createTricksSection() {
        // Keys and labels are parallel lists, so TricksTaken shows as Won and TricksNotTaken as
        // Lost. This passes null where the hands section passes per-row explanations.
        return createTotalledStatisticsSection("Tricks", Arrays.asList("TricksTaken", "TricksNotTaken"), Arrays.asList("Won", "Lost"), null);
    }

    @Override
    protected StatisticsSection createHandsSection() {
        // The explanation list lines up with the keys: the first row gets the lowest-score rule
        // and the second gets none.
        return createTotalledStatisticsSection("Hands", Arrays.asList("HandWon", "HandLost"), Arrays.asList("Won", "Lost"), Arrays.asList("You are considered the winner of a hand if you have the lowest score for the hand.", null));
    }

    @Override
    protected StatisticsSection createGamesSection() {
        // The four placement keys map in order to 1st through 4th, and the statistics tracker
        // increments exactly these keys.
        return createTotalledStatisticsSection("Games", Arrays.asList(HeartsStatisticsKeys.GamesFinishedFirstStatsKey, HeartsStatisticsKeys.GamesFinishedSecondStatsKey, HeartsStatisticsKeys.GamesFinishedThirdStatsKey, HeartsStatisticsKeys.GamesFinishedFourthStatsKey), Arrays.asList("1st", "2nd", "3rd", "4th"), null);
    }

    private StatisticsSection createMiscellaneousSection() {
        List values = new ArrayList<>();
        // The "zero or fewer" wording matches the tracker, which counts a hand whenever the local
        // player's points for it are at most 0.
        values.add(createStatisticsValue("Zero-Point Hands", HeartsStatisticsKeys.PerfectHandsStatsKey, "Tracks hands that you finish with zero or fewer points, depending on selected game options."));
        values.add(createStatisticsValue("Moon Shots", HeartsStatisticsKeys.MoonShotsStatsKey, null));
        values.add(createStatisticsValue("Queen of Spades Taken", HeartsStatisticsKeys.QueenSpadesTakenCountStatsKey, null));
        return new StatisticsSection("Miscellaneous", values);
    }
    protected StatisticsSection createStreaksSection() {
        // We don't track any streaks, so return null
        return null;
    }

}
