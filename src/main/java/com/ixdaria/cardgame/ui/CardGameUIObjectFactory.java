package com.ixdaria.cardgame.ui;

import com.ixdaria.android.PermissionsManager;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.scenecontrollers.TableController;
import com.ixdaria.cardgame.ui.scenecontrollers.UISceneController;
import com.ixdaria.cardgame.ui.statistics.AppKeyValueStatisticsStore;
import com.ixdaria.cardgame.ui.util.AppsFlyerEventHelper;
import com.ixdaria.cardgame.ui.util.HelpContentPrefetcher;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Creates the card-game UI objects. Only helpContentPrefetcher and appsFlyerEventHelper are
 * registered explicitly here.
 */
public class CardGameUIObjectFactory {

    public static void createObjects() {
        // Create the card texture manager which will load textures into memory on demand
        CardTextureManager cardTextureManager = new CardTextureManager();

        AdHelper adHelper = new AdHelper();
        AppKeyValueStatisticsStore statisticsStore = new AppKeyValueStatisticsStore();

        // We define the contents and prefetch them here since some views ask for this object.
        HelpContentPrefetcher helpContentPrefetcher = new HelpContentPrefetcher();
        DependencyInjector.registerObject(helpContentPrefetcher);

        // No reference is kept, so this is constructed only for what its constructor does.
        new CardGameMultiplayerUIDelegate();

        TableController tableController = new TableController();
        
        UISceneController uiSceneController = new UISceneController();

        PermissionsManager permissionsManager = new PermissionsManager();

        AppsFlyerEventHelper appsFlyerEventHelper = new AppsFlyerEventHelper();
        // Registered without a name, unlike the named registrations elsewhere.
        DependencyInjector.registerObject(appsFlyerEventHelper);

    }
}
