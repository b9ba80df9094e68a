/*
 * Lists the two ad formats an Amazon keyword controller can serve.
 */
package com.ixdaria.android.ads.providers.networks;

enum AmazonAdSize {
    Banner,
    Fullscreen
}
