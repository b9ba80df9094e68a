package com.ixdaria.hearts;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameUtils;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsCardPlayingHelper;
import com.ixdaria.hearts.cardgame.ui.HeartsGameKeys;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.HeartsExchangeController;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a single-player game in the app started by HeartsAppTestSupport as a player would: the
 * menu and dialog buttons are clicked, cards are double-tapped (the default tap-to-play setting)
 * where the renderer has them on the screen. Option keys are the ones the game reads.
 */
public final class SinglePlayerTestSupport {

    private SinglePlayerTestSupport() {
    }

    public static AppKeyValueStore store() {
        return DependencyInjector.getObjectWithGlobalId("KeyValueStore");
    }

    /**
     * The fastest game speed and a losing score of 50; call before the game starts.
     */
    public static void setFastGame() {
        store().setInt("ASGameSpeedKey", 100);
        store().setInt(HeartsGameKeys.ASLosingScoreKey, 50);
    }

    public static HeartsGame game() {
        return DependencyInjector.getObjectWithGlobalId("Game");
    }

    public static HeartsHand hand() {
        return (HeartsHand) game().getCurrentHand();
    }

    public static CardGameUIHumanPlayer<HeartsGame> me() {
        return DependencyInjector.getObjectWithGlobalId("LocalPlayer");
    }

    public static List<Card> myCards() {
        return new ArrayList<>(hand().getHandForPlayer(me()).getCards());
    }

    public static HeartsCardPlayingHelper cardPlayingHelper() {
        return DependencyInjector.getObjectWithGlobalId("CardPlayingHelper");
    }

    public static Scene scene() {
        return DependencyInjector.getObjectWithGlobalId("Scene");
    }

    /**
     * Whether the game waits for the human: to pick cards to pass, or to play a card.
     */
    public static boolean awaitingMe() {
        HeartsGame game = game();
        return game != null && game.getCurrentHand() != null && cardPlayingHelper().awaitingActionFromLocalPlayer(game);
    }

    /**
     * Where the game stands, and the buttons on the screen: for assertion messages.
     */
    public static String state(Activity activity) {
        StringBuilder buttons = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && view.isShown()) {
                buttons.append(((Button) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append("; ");
            }
        }
        HeartsGame game = game();
        if (game == null || game.getCurrentHand() == null) {
            return "game " + game + (game == null ? "" : ", scores " + game.getScoreHistory() + ", over " + game.isGameOver()) + ", buttons: " + buttons;
        }
        HeartsHand hand = hand();
        StringBuilder onTable = new StringBuilder();
        for (GraphicsCard card : handCards()) {
            onTable.append(card.getCard()).append(card.isIntersectable() ? "" : " (not selectable)").append("; ");
        }
        return "scores " + game.getScoreHistory() + ", stage " + hand.getCurrentStage() + ", turn of " + hand.getCurrentPlayer()
                + ", awaiting me " + awaitingMe() + ", my cards " + myCards() + ", playable " + me().getPlayableCards()
                + ", hand on the table " + onTable + "game over " + game.isGameOver() + ", buttons: " + buttons;
    }

    /**
     * Lets the app run until the condition holds, for at most maxMillis of the main looper's
     * clock; fails with what and where the game stands otherwise.
     */
    public static void waitFor(Activity activity, String what, BooleanSupplier condition, long maxMillis) throws InterruptedException {
        if (!HeartsAppTestSupport.runUntil(condition, maxMillis)) {
            fail("no " + what + ": " + state(activity));
        }
    }

    /**
     * Presses Pass once the three cards are in their slots and the game has handled the requests
     * it made for the passes (as a player who takes a moment; a Pass pressed before the game has
     * handled the human's own request lets that stale request open the hand for a second card
     * after the human's lead).
     */
    public static void pass(Activity activity) throws InterruptedException {
        HeartsExchangeController exchangeController = DependencyInjector.getObjectWithClass(HeartsExchangeController.class);
        waitFor(activity, "three cards to pass", () -> exchangeController.readyToPass()
                && !String.valueOf(DependencyInjector.<Object>getObjectWithGlobalId("GameNotificationQueue")).contains("PlayerDidReceiveActionRequest"), 20000);
        button(activity, "Pass").performClick();
    }

    /**
     * Presses Single Player on the main menu.
     */
    public static void pressSinglePlayer(Activity activity) throws InterruptedException {
        // As a player can: once the loading screen has gone.
        waitFor(activity, "main menu", () -> {
            View loadingScreen = activity.findViewById(com.ixdaria.cardgame.ui.R.id.loadingScreen);
            return loadingScreen == null || !loadingScreen.isShown();
        }, 10000);
        activity.findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer).performClick();
    }

    /**
     * A shown and enabled button with that text, or null.
     */
    public static Button button(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && view.isShown() && view.isEnabled() && text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        return null;
    }

    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * The graphics cards of the human's hand (the scene group "PlayerCards").
     */
    public static List<GraphicsCard> handCards() {
        Scene scene = scene();
        scene.startTransaction();
        try {
            return scene.getSceneObjectGroupByName("PlayerCards");
        } finally {
            scene.commitTransaction();
        }
    }

    public static GraphicsCard graphicsCard(Card card) {
        for (GraphicsCard graphicsCard : allCards()) {
            if (graphicsCard.getCard().equals(card)) {
                return graphicsCard;
            }
        }
        return null;
    }

    private static List<GraphicsCard> allCards() {
        Scene scene = scene();
        scene.startTransaction();
        try {
            return scene.getSceneObjectGroupByName("AllGraphicsCards");
        } finally {
            scene.commitTransaction();
        }
    }

    /**
     * Double-taps the card on the table's surface where a touch finds it (the screen is searched
     * through the viewport, as the touch handlers look cards up), in the middle of the part of it
     * that a touch finds, as a finger would; false when no touch finds it, e.g. while the hand's
     * cards are not yet selectable, or while it is still moving.
     */
    public static boolean tap(Activity activity, Card card) {
        List<int[]> points = touchPoints(card);
        if (points.isEmpty()) {
            return false;
        }
        // The renderer's threads apply the scene's animations up to the looper's clock, which
        // stands still here: a card found at the same points a moment later has stopped moving.
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        List<int[]> again = touchPoints(card);
        if (points.size() != again.size()) {
            return false;
        }
        long sumX = 0;
        long sumY = 0;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i)[0] != again.get(i)[0] || points.get(i)[1] != again.get(i)[1]) {
                return false;
            }
            sumX += points.get(i)[0];
            sumY += points.get(i)[1];
        }
        // The point nearest the middle.
        float middleX = (float) sumX / points.size();
        float middleY = (float) sumY / points.size();
        int[] best = points.get(0);
        for (int[] point : points) {
            if (Math.hypot(point[0] - middleX, point[1] - middleY) < Math.hypot(best[0] - middleX, best[1] - middleY)) {
                best = point;
            }
        }
        doubleTap(activity.findViewById(com.ixdaria.cardgame.ui.R.id.mobileStormSurfaceView), best[0], best[1]);
        return true;
    }

    /**
     * The screen points (every 4 px) where a touch finds the card.
     */
    private static List<int[]> touchPoints(Card card) {
        Viewport viewport = DependencyInjector.getObjectWithGlobalId("MainViewport");
        Scene scene = scene();
        List<int[]> points = new ArrayList<>();
        for (int y = 2; y < viewport.getPixelHeight(); y += 4) {
            for (int x = 2; x < viewport.getPixelWidth(); x += 4) {
                SceneObjectHit hit = scene.getFirstHitSceneObject(viewport.rayFromPoint(x, y));
                if (hit != null && hit.getSceneObject() instanceof GraphicsCard && ((GraphicsCard) hit.getSceneObject()).getCard().equals(card)) {
                    points.add(new int[] {x, y});
                }
            }
        }
        return points;
    }

    private static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Taps the card once the game waits for the human and a touch finds it; fails if that doesn't
     * happen within maxMillis of the main looper's clock.
     */
    public static void tapWhenSelectable(Activity activity, Card card, long maxMillis) throws InterruptedException {
        waitFor(activity, "tap on " + card, () -> awaitingMe() && tap(activity, card), maxMillis);
    }

    public static List<Card> cards(String cards) {
        List<Card> list = new ArrayList<>();
        for (String card : cards.trim().split("\\s+")) {
            list.add(new Card(card));
        }
        return list;
    }

    /**
     * Deals the human the given cards in the next hands (one string of 13 cards a hand, e.g.
     * "2C 3C ..."), the other players the rest of the deck in a fixed shuffle; after those hands
     * the game shuffles as usual. Call after Single Player, before the game starts (it starts a
     * second later).
     */
    public static void dealToMe(String... handsOfMine) {
        HeartsGame game = game();
        Player human = me();
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(handsOfMine));
        game.setCardGameDelegate(g -> {
            List<Card> deck = HeartsUtils.heartsDeck();
            if (queue.isEmpty()) {
                CardGameUtils.shuffleDeck(deck);
                game.startNewHandWithShuffledDeck(deck);
                return;
            }
            List<Card> mine = cards(queue.poll());
            List<Card> rest = new ArrayList<>(deck);
            rest.removeAll(mine);
            CardGameUtils.shuffleDeck(rest, 7);
            // HeartsHand gives the k-th player after the dealer the k-th 13 cards of the deck.
            List<Player> players = game.getPlayers();
            int dealer = players.indexOf(game.getDealer());
            List<Card> dealt = new ArrayList<>();
            int other = 0;
            for (int i = 0; i < 4; i++) {
                if (players.get((dealer + 1 + i) % 4) == human) {
                    dealt.addAll(mine);
                } else {
                    dealt.addAll(rest.subList(other * 13, other * 13 + 13));
                    other++;
                }
            }
            game.startNewHandWithShuffledDeck(dealt);
        });
    }
}
