// Stand-in for Meta Audience Network's AdSettings: the data processing options are accepted and
// not used.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] dataProcessingOptions, int country, int state) {
    }
}
