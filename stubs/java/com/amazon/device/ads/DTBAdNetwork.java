// Stand-in for Amazon Publisher Services' DTBAdNetwork: the mediation network the game names.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
