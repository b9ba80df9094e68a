// Stand-in for Google AdMob's AdMobAdapter: only its class names the network extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
