/*
 * Four screen resolution groups, declared from Small up to XLarge.
 */
package com.ixdaria.android;

public enum ScreenResolutionGroup {
    Small,
    Medium,
    Large,
    XLarge
}
