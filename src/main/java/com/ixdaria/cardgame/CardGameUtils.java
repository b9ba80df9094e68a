/*
 * Shuffles decks and draws random integers, with debug switches that make the results repeatable.
 * The switches only take effect when the DEBUG system property is set. In test mode randomInt
 * keeps static state, a lazily built table and a cursor, shared by every caller, so the sequence
 * carries on across shuffles.
 */
package com.ixdaria.cardgame;

import com.galroren.util.RandomUtil;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameUtils {
    private static final Logger logger = LoggerFactory.getLogger("CardGameUtils");
    private static long[] vals = null;
    private static int valsIndex = 0;

    /**
     * The debug branches are tried in order: test random data, then a fixed card list, then seeded
     * shuffling. The first enabled one wins.
     */
    public static void shuffleDeck(List<Card> deck) {
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.UseTestRandomData) {
            // Do the shuffling ourselves here so we can call randomInt()
            for (int i=deck.size()-1; i>0; --i) {
                // Fisher-Yates step: j lies in 0..i, so each card swaps with one at or before its
                // own position.
                int j = randomInt(i+1);

                Card x = deck.get(j);
                deck.set(j, deck.get(i));
                deck.set(i, x);
            }
        } else if (System.getProperty("DEBUG") != null && CardGameDebugConstants.PreShuffledDeck != null) {
            // The incoming cards are discarded and replaced with cards built from the fixed
            // strings, so the deck's size follows that list.
            deck.clear();

            for (String cardStr : CardGameDebugConstants.PreShuffledDeck) {
                deck.add(new Card(cardStr));
            }
        } else if (System.getProperty("DEBUG") != null && CardGameDebugConstants.SeededShuffling) {

            int seed = CardGameDebugConstants.SeededShufflingSeed;
            // A seed of 0 means pick one at random. The seed is logged so the shuffle can be
            // replayed.
            if (seed == 0) {
                seed = RandomUtil.randomInt();
            }

            Collections.shuffle(deck, new Random(seed));
            logger.debug("ASDebugging: seeded shuffle: on, seed={}, deck={}", seed, deck);
        } else {
            logger.debug("ASDebugging: seeded shuffle: off");
            Collections.shuffle(deck);
        }
    }

    public static void shuffleDeck(List<Card> deck, long seed) {
        Collections.shuffle(deck, new Random(seed));
    }

    public static int randomInt(int val) {
        int df = 0;
        if (System.getProperty("DEBUG") != null && CardGameDebugConstants.UseTestRandomData) {
            if (vals == null) {
                vals = new long[]{53168,  83784,  44965,  2431,   60799,  81871,  16815,  14675,  93362,  89155, 69566, 82422, 37250,
                        77561,  77291,  730,    80893,  14658,  73724,  27422,  33206,  28092,  63105,  30700,
                        67036,  74740,  15065,  35634,  20489,  68855,  39829,  49210,  43729,  10644,  55828,
                        15368,  11226,  38063,  59054,  92176,  65962,  92452,  94317,  84978,  40508,  68278,
                        56820};
            }


            // Entries are taken modulo val, so val must be positive, since zero throws
            // ArithmeticException. For example, an entry of 12 with val 5 yields 2.
            df = (int)(vals[valsIndex] % val);
            // Wraps back to the first entry after the last one.
            valsIndex = ((valsIndex + 1) % vals.length);
        } else {
            df = RandomUtil.randomInt(val);
        }

        return df;
    }
}
