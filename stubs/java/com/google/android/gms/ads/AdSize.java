// Stand-in for Google AdMob's AdSize: the two banner sizes the game asks for, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int width;

    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
