package com.galroren.util;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    private static final String Consonants = "bdfghjklmnprstvwz";

    private static final String Vowels = "aeiou";

    private RandomUtil() {
    }

    /**
     * Returns a random int in [0, Integer.MAX_VALUE]. It is never negative, so callers can use it
     * with % or as a hex name directly.
     */
    public static int randomInt() {
        return ThreadLocalRandom.current().nextInt() >>> 1;
    }

    /**
     * Returns a random int in [0, bound). bound must be positive.
     */
    public static int randomInt(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }

    /**
     * Returns an int in [0, bound) drawn from random, so a seeded Random gives a repeatable
     * sequence. bound must be positive.
     */
    public static int randomInt(int bound, Random random) {
        return random.nextInt(bound);
    }

    /**
     * Returns a random float in [min, max).
     */
    public static float randomFloat(float min, float max) {
        return min + (ThreadLocalRandom.current().nextFloat() * (max - min));
    }

    /**
     * Returns a random (version 4) UUID.
     */
    public static UUID randomUuid() {
        return UUID.randomUUID();
    }

    /**
     * Returns a version 4 UUID whose random bits come from random.
     */
    public static UUID randomUuid(Random random) {
        byte[] bytes = new byte[16];

        random.nextBytes(bytes);

        // version 4
        bytes[6] = (byte)((bytes[6] & 0x0f) | 0x40);
        // IETF variant
        bytes[8] = (byte)((bytes[8] & 0x3f) | 0x80);

        long mostSignificantBits = 0;
        long leastSignificantBits = 0;

        for (int i = 0; i < 8; i++) {
            mostSignificantBits = (mostSignificantBits << 8) | (bytes[i] & 0xff);
        }

        for (int i = 8; i < 16; i++) {
            leastSignificantBits = (leastSignificantBits << 8) | (bytes[i] & 0xff);
        }

        return new UUID(mostSignificantBits, leastSignificantBits);
    }

    /**
     * Turns an int into a pronounceable word, such as a hash code that is easier to tell apart in
     * logs. The same int always gives the same word: the value, read as unsigned, is written in
     * consonant-vowel syllables, lowest syllable first. 0 gives "ba".
     */
    public static String randomWordFromInt(int value) {
        long remaining = value & 0xffffffffL;
        int syllableCount = Consonants.length() * Vowels.length();

        StringBuilder sb = new StringBuilder();

        do {
            int syllable = (int)(remaining % syllableCount);

            sb.append(Consonants.charAt(syllable / Vowels.length()));
            sb.append(Vowels.charAt(syllable % Vowels.length()));

            remaining = remaining / syllableCount;
        } while (remaining > 0);

        return sb.toString();
    }
}
