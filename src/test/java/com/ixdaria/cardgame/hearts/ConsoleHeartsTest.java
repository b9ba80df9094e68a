/*
 * Runs ConsoleHearts.main with standard output sent into a byte buffer, then reads the buffer back
 * as lines. It expects exactly 1000 lines, each matching the score pattern. No player's count may
 * fall, and the total must rise on every line. Standard output and the DEBUG property are put back
 * in a finally block, so a failing run leaves neither changed for later tests.
 */
package com.ixdaria.cardgame.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ConsoleHearts plays 1000 all-AI games and prints the running win counts after each one.
 */
public class ConsoleHeartsTest {

    /**
     * The four groups are the win counts of p1 to p4 in order; matches() must cover the whole
     * line, so any extra text on a line fails.
     */
    private static final Pattern SCORE_LINE = Pattern.compile("score p1 (\\d+) p2 (\\d+) p3 (\\d+) p4 (\\d+)");

    @Test(timeout = 300_000)
    public void printsRunningWinCountsForAThousandGames() throws Exception {
        PrintStream originalOut = System.out;
        String originalDebug = System.getProperty("DEBUG");
        ByteArrayOutputStream captured = new ByteArrayOutputStream();

        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            ConsoleHearts.main(new String[0]);
        } finally {
            System.setOut(originalOut);
            // main turns on the debug switches for the whole process.
            if (originalDebug == null) {
                System.clearProperty("DEBUG");
            } else {
                System.setProperty("DEBUG", originalDebug);
            }
        }

        // \R splits on any line break, so LF and CRLF output count alike, and split drops the
        // trailing empty string left by a final newline.
        String[] lines = new String(captured.toByteArray(), StandardCharsets.UTF_8).split("\\R");
        assertEquals(1000, lines.length);

        int[] previous = new int[4];
        int previousSum = 0;
        for (int game = 0; game < lines.length; game++) {
            Matcher matcher = SCORE_LINE.matcher(lines[game]);
            assertTrue("line " + (game + 1) + ": " + lines[game], matcher.matches());

            int sum = 0;
            for (int p = 0; p < 4; p++) {
                int wins = Integer.parseInt(matcher.group(p + 1));
                assertTrue("p" + (p + 1) + "'s count went down at line " + (game + 1), wins >= previous[p]);
                previous[p] = wins;
                sum += wins;
            }
            // Every game has at least one winner, and ties can give more.
            assertTrue("no one won game " + (game + 1), sum > previousSum);
            previousSum = sum;
        }
        // Each of the 1000 lines adds at least one win, so the total is at least 1000; one two-way
        // tie would make it 1001.
        assertTrue(previousSum >= 1000);
    }
}
