/*
 * Outcomes reported to login handlers, separating cancellations from connection, login and
 * service-account failures.
 */
package com.ixdaria.multiplayer;

public enum MultiplayerLoginStatus {
    Success,
    CancelledByUser,
    CancelledByAnotherAttempt,
    LoginError,
    ConnectionError,
    ServiceAccountError
}
