// Stand-in for AppsFlyer's ad revenue MediationNetwork: the mediation network the game reports.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    applovinmax
}
