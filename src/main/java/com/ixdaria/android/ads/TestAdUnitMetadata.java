/*
 * A serializable record pairing provider and publisher names and an ad unit type with an optional
 * remote id.
 */
package com.ixdaria.android.ads;

import java.io.Serializable;

public class TestAdUnitMetadata
  implements Serializable
{
  public String providerName;
  public String publisherName;
  public AdUnitType adType;
  public String remoteId;

  public TestAdUnitMetadata(String providerName, String publisherName, AdUnitType adType)
  {
    this.providerName = providerName;
    this.publisherName = publisherName;
    this.adType = adType;
    // Without a unit id, remoteId stays null; the four-argument constructor sets it.
    this.remoteId = null;
  }
  public TestAdUnitMetadata(String providerName, String publisherName, AdUnitType adType, String aUnitId) {
    this.providerName = providerName;
    this.publisherName = publisherName;
    this.adType = adType;
    this.remoteId = aUnitId;
  }

  /**
   * Unit categories, covering both ad formats and non-ad entries such as SDKs and Utils.
   */
  public static enum AdUnitType
  {
    Leaderboard, 
	Fullscreen, 
	LegacyLeaderboard, 
	LegacyMedRect, 
	LegacyFullscreen,
	SDKs, 
	Utils;
  }
}
