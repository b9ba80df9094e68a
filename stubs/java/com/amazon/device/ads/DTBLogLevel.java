// Stand-in for Amazon Publisher Services' DTBLogLevel: the log levels the game names.
package com.amazon.device.ads;

public enum DTBLogLevel {
    Error,
    Debug
}
