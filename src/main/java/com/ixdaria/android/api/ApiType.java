/*
 * Selects which configured host and port ApiClient sends requests to.
 */
package com.ixdaria.android.api;

public enum ApiType {
    Multiplayer,
    Support,
}
