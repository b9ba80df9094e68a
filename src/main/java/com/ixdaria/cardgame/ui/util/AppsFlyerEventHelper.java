/*
 * Translates app notifications into AppsFlyer events. The constructor injects five services by
 * global ID and only then subscribes four handlers by method name, so a renamed handler silently
 * loses its events. Game ends report a running games-played count kept in the key-value store.
 * That count is seeded once from the local statistics when it is still 0. Login, registration and
 * share notifications each map to one AppsFlyer event.
 */
package com.ixdaria.cardgame.ui.util;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.statistics.StatisticsStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerEventHelper {

    private static final String GamesPlayedKey = "AppsFlyerGamesPlayed";

    private AccountService accountService;

    private AppKeyValueStore appKeyValueStore;

    private MultiplayerState multiplayerState;

    private NotificationCenter notificationCenter;

    private StatisticsStore statisticsStore;

    public AppsFlyerEventHelper() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "StatisticsStore", "statisticsStore");

        // These calls depend on notificationCenter having been set by the injection above;
        // reordering them would dereference null.
        notificationCenter.addObserver(this, "onGameEnded", "GameDidEndNotification");
        notificationCenter.addObserver(this, "onEnterMultiplayer", "EnterMultiplayerNotification");
        notificationCenter.addObserver(this, "onLoginMultiplayer", "AccountLoginFinishedNotification");
        notificationCenter.addObserver(this, "onTellAFriend", "AchievementNotificationGenericAchievementAction");
    }

    public void onGameEnded(Notification notification) {
        CardGame game = (CardGame)notification.getObject();

        // The count is advanced on every game end, single or multiplayer, before the event is
        // built.
        int gamesPlayed = incrementAndGetGamesPlayed();

        Map<String,Object> eventValues = new HashMap<String,Object>();
        eventValues.put("af_level", gamesPlayed);

        if (game.isMultiplayer()) {
            // The rating falls back to 0 when there is no account service or no current rating, so
            // the key is always present for multiplayer games.
            eventValues.put("af_user_score", (accountService != null && accountService.getCurrentUserRating() != null) ? accountService.getCurrentUserRating().getRating() : 0);

            // Matchmaking games are labelled rated; any other multiplayer game is labelled custom.
            if (multiplayerState.isMatchmaking()) {
                eventValues.put("af_description", "multiplayer_matchmaking_rated");
            } else {
                eventValues.put("af_description", "multiplayer_custom");
            }
        } else {
            eventValues.put("af_description", "singleplayer");
        }

        AppsFlyerAnalytics.trackEvent("af_level_achieved", eventValues);
    }

    public void onEnterMultiplayer(Notification notification) {
        // Only the first authenticator is reported. A null or empty list still sends af_login, but
        // with no values.
        List<String> authenticatorNames = accountService.getAuthenticatorsForCurrentUser();

        if (authenticatorNames != null && authenticatorNames.size() > 0) {
            final String authenticatorName = authenticatorNames.get(0);

            AppsFlyerAnalytics.trackEvent("af_login", new HashMap<String,Object>() {{
                put("af_registration_method", authenticatorName);
            }});
        } else {
            AppsFlyerAnalytics.trackEvent("af_login", null);
        }
    }

    public void onLoginMultiplayer(Notification notification) {
        // Without the new-user flag nothing is sent. A present flag must be a Boolean, or the cast
        // throws.
        if (notification.getUserInfoKey("UserInfoNewUser") != null) {
            boolean isNewUser = (Boolean)notification.getUserInfoKey("UserInfoNewUser");
            final String authenticatorName = (String)notification.getUserInfoKey("UserInfoAuthenticator");

            if (isNewUser) {
                AppsFlyerAnalytics.trackEvent("af_complete_registration", new HashMap<String,Object>() {{
                    put("af_registration_method", authenticatorName);
                }});
            }
        }
    }

    public void onTellAFriend(Notification notification) {
        // The value of the service key, when present, becomes the share description.
        if (notification.getUserInfoKey("service") != null) {
            final String location = (String)notification.getUserInfoKey("service");

            AppsFlyerAnalytics.trackEvent("af_share", new HashMap<String,Object>() {{
                put("af_description", location);
            }});
        }
    }

    /**
     * Example: stored 0 and statistics summing to 12 seeds 12 and returns 13. If the statistics
     * sum to 0, it returns 1. The stored count is 0 only before the first increment, so seeding
     * happens at most once.
     */
    private int incrementAndGetGamesPlayed() {
        int gamesPlayed = appKeyValueStore.getInt(GamesPlayedKey);

        if (gamesPlayed == 0 && prePopulateGamesPlayedCountIfAvailable()) {
            gamesPlayed = appKeyValueStore.getInt(GamesPlayedKey);
        }

        ++gamesPlayed;

        appKeyValueStore.setInt(GamesPlayedKey, gamesPlayed);

        return gamesPlayed;
    }

    private boolean prePopulateGamesPlayedCountIfAvailable() {
        List<String> localOnlyStats = new ArrayList<String>() {{
            add("GamesWon");
            add("GamesLost");
            add("GamesFinishedFirst");
            add("GamesFinishedSecond");
            add("GamesFinishedThird");
            add("GamesFinishedFourth");
        }};

        int gamesPlayed = 0;

        for (String localOnlyStat : localOnlyStats) {
            // Each statistic is read with both flag values and the two results are added to the
            // total.
            gamesPlayed += statisticsStore.getStatValue(localOnlyStat, true) + statisticsStore.getStatValue(localOnlyStat, false);
        }

        // A zero total is not written, leaving the caller to start counting from its own 0.
        if (gamesPlayed > 0) {
            appKeyValueStore.setInt(GamesPlayedKey, gamesPlayed);
        }

        return gamesPlayed > 0;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setStatisticsStore(StatisticsStore statisticsStore) {
        this.statisticsStore = statisticsStore;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }
}
