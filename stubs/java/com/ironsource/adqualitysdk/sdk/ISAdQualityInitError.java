// Stand-in for ironSource AdQuality's ISAdQualityInitError: the reason an initialisation failed
// (the stand-in initialisation never fails, so it names no reasons).
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityInitError {
}
