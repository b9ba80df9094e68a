// Stand-in for AppLovin MAX's MaxError: the error passed to the failure callbacks (the stand-in
// ads never fail, so none is made).
package com.applovin.mediation;

public interface MaxError {
}
