// Stand-in for MoPub's AdViewController (a discontinued SDK): holds the placeholder's ad response
// in the private field mAdResponse, which the game reads by reflection.
package com.mopub.mobileads;

import com.mopub.network.AdResponse;

public class AdViewController {
    private final AdResponse mAdResponse = new AdResponse();

    AdViewController() {
    }
}
