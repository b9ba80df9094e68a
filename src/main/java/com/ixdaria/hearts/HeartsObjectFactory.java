/*
 * Builds the Hearts-specific object graph in one static pass. It creates a scene, the Hearts
 * lifecycle manager, a notification processor loaded with fourteen handlers, eleven scene
 * controllers and the card-playing touch handlers. A few objects are registered with
 * DependencyInjector under a class or a string id, while most are built with bare new and no
 * reference to them is kept here. The touch setup reads the tap-to-play choice from the store
 * registered under "KeyValueStore" and uses it to pick the double-tap or single-tap handler.
 * createObjects is the only entry point, and its three private helpers run in the middle of it,
 * after the processor exists.
 */
package com.ixdaria.hearts;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.ui.MenuFragment;
import com.ixdaria.cardgame.ui.SceneControllerLifecycleManager;
import com.ixdaria.cardgame.ui.input.DoubleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.PrimaryCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.ShiftingCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SingleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SwipeDownCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SwipeUpCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.notifications.GameNotificationProcessor;
import com.ixdaria.cardgame.ui.notifications.handlers.DealDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.HandDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerTurnDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerTurnDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.TrickDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.notifications.handlers.TrickDidStartNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DebugSceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.PlayerMessageController;
import com.ixdaria.cardgame.ui.scenecontrollers.TrickController;
import com.ixdaria.cardgame.ui.scenecontrollers.UserMessageController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.achievements.HeartsAchievementManager;
import com.ixdaria.hearts.achievements.ui.HeartsAchievementDisplayDelegate;
import com.ixdaria.hearts.cardgame.ui.HeartsCardGameUIDelegate;
import com.ixdaria.hearts.cardgame.ui.HeartsCardPlayingHelper;
import com.ixdaria.hearts.cardgame.ui.HeartsGameAssetLoader;
import com.ixdaria.hearts.cardgame.ui.HeartsGameLifecycleManager;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsDealDidEndNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsGameDidEndNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsGameDidStartNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsHandDidEndNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsPlayerDidReceiveActionRequestNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsPlayerDidTakeActionNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsSavedGameDidContinueNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.notifications.handlers.HeartsWasBrokenNotificationHandler;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.BreakHeartsSceneController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsAutoplayMessageController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsDeckController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsGameEndSceneController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsHandController;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsScoreDisplayController;
import com.ixdaria.hearts.multiplayer.HeartsMultiplayerDelegate;
import com.ixdaria.hearts.multiplayer.HeartsMultiplayerMenuFragmentFactory;
import com.ixdaria.hearts.statistics.HeartsStatisticsTracker;
import com.ixdaria.mobilestorm.scenegraph.Scene;

import java.util.ArrayList;

/**
 * Creates the objects that are specific to Hearts.
 */

public class HeartsObjectFactory
{
    /**
     * Runs from HeartsApplication.createCardGameObjects, and every step happens in the order
     * written here.
     */
    public static void createObjects()
    {
        new MenuFragment();

        // The Scene is registered with no string id, unlike the lifecycle manager below.
        // DebugTouchEventHandler asks for it by Scene.class rather than by a name.
        DependencyInjector.registerObject(new Scene());

        // Registered under the id "CardGameLifecycleManager", so a lookup by that id gets this
        // HeartsGameLifecycleManager instance.
        DependencyInjector.registerObject(new HeartsGameLifecycleManager(), "CardGameLifecycleManager");
        // This is the only object in this method kept in a local variable, because
        // createNotificationHandlers needs it to attach handlers.
        GameNotificationProcessor processor = new GameNotificationProcessor();
        new HeartsAchievementManager();
        new HeartsAchievementDisplayDelegate();
        new HeartsStatisticsTracker();
        new SceneControllerLifecycleManager<>();
        new HeartsCardGameUIDelegate();

        // Handlers, controllers and touch handlers are made after the lifecycle manager, processor
        // and UI delegate exist, and before the asset loader and multiplayer objects.
        createNotificationHandlers(processor);
        createSceneControllers();
        createTouchEventHandlers();

        new HeartsGameAssetLoader();
        new HeartsMultiplayerDelegate();
        new HeartsMultiplayerMenuFragmentFactory();
    }

    /**
     * Adds fourteen handlers, each of them once. The generic ones, built with the diamond, come
     * from the shared card game package, and the Hearts-prefixed ones come from the Hearts
     * package.
     */
    private static void createNotificationHandlers(GameNotificationProcessor processor)
    {
        processor.addHandler(new HeartsGameDidStartNotificationHandler());
        processor.addHandler(new HeartsGameDidEndNotificationHandler());
        processor.addHandler(new PlayerTurnDidStartNotificationHandler<>());
        processor.addHandler(new PlayerTurnDidEndNotificationHandler<>());
        processor.addHandler(new HandDidStartNotificationHandler<>());
        processor.addHandler(new HeartsHandDidEndNotificationHandler());
        processor.addHandler(new HeartsWasBrokenNotificationHandler());
        processor.addHandler(new DealDidStartNotificationHandler<>());
        processor.addHandler(new HeartsDealDidEndNotificationHandler());
        processor.addHandler(new TrickDidStartNotificationHandler<>());
        processor.addHandler(new TrickDidEndNotificationHandler<>());
        processor.addHandler(new HeartsPlayerDidReceiveActionRequestNotificationHandler());
        processor.addHandler(new HeartsPlayerDidTakeActionNotificationHandler());
        processor.addHandler(new HeartsSavedGameDidContinueNotificationHandler());
    }

    /**
     * Constructs eleven controllers and keeps no reference to any of them. DebugSceneController is
     * always part of this list.
     */
    private static void createSceneControllers()
    {
        new TrickController<>();
        new PlayerMessageController<>();
        new UserMessageController();
        new HeartsScoreDisplayController();
        new HeartsHandController();
        new HeartsDeckController();
        new HeartsGameEndSceneController();
        new HeartsAutoplayMessageController();
        new HeartsExchangeController();
        new BreakHeartsSceneController();
        new DebugSceneController();
    }

    private static void createTouchEventHandlers()
    {
        // Registered first, under "CardPlayingHelper", so the helper is in the injector before any
        // card-playing touch handler below is constructed.
        DependencyInjector.registerObject(new HeartsCardPlayingHelper(), "CardPlayingHelper");

        // Looks up the store by the global id "KeyValueStore", so it must already be registered
        // when this runs. The cast also requires it to be an AppKeyValueStore.
        AppKeyValueStore kvStore = (AppKeyValueStore)DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        int tapToPlayOption = kvStore.getInt("ASTapToPlayOptionKey");

        // Both tap handlers are built whatever the option, but only one of them is added to the
        // list.
        SingleTapCardPlayingTouchEventHandler singleTapHandler = new SingleTapCardPlayingTouchEventHandler<>();
        DoubleTapCardPlayingTouchEventHandler doubleTapHandler = new DoubleTapCardPlayingTouchEventHandler<>();

        // A raw ArrayList holding three fixed handlers in the order shifting, swipe up and swipe
        // down. One tap handler is added after them, for four entries in all.
        ArrayList cardPlayingTouchEventHandlers = new ArrayList<>();
        cardPlayingTouchEventHandlers.add(new ShiftingCardPlayingTouchEventHandler());
        cardPlayingTouchEventHandlers.add(new SwipeUpCardPlayingTouchEventHandler());
        cardPlayingTouchEventHandlers.add(new SwipeDownCardPlayingTouchEventHandler());

        // Option 0 selects double tap to play, anything else single tap
        if (tapToPlayOption == 0)
        {
            cardPlayingTouchEventHandlers.add(doubleTapHandler);
        }
        else
        {
            cardPlayingTouchEventHandlers.add(singleTapHandler);
        }

        // The whole list is registered as one object. The option is read only once, here, so the
        // tap handler in it is fixed for this run.
        DependencyInjector.registerObject(cardPlayingTouchEventHandlers, "CardPlayingTouchEventHandlers");

        // Unlike the list above, the primary handler goes in through registerObjectInList, into
        // the "TouchEventHandlers" collection.
        DependencyInjector.registerObjectInList(new PrimaryCardPlayingTouchEventHandler<>(), "TouchEventHandlers");
    }
}
