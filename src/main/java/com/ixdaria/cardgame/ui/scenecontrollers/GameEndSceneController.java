/*
 * Builds and animates an end-of-game hand of cards in an OpenGL scene that spells "YOU WIN!" or
 * "GAME OVER", one character per card. For each character, showGameEnd inflates an off-screen
 * Android View holding a card face image with a tinted letter image in its corner. It renders that
 * view to a bitmap, uploads the bitmap as a texture and puts it on a quad under a
 * "GameEndHandBase" node, then submits fly-in, fan-out and flip animations. The view-to-texture
 * map lets reloadOpenGLAssets redraw the textures after a graphics reset. Reset, hide and
 * activity-destroy notifications all route to removeCards, which flies the cards away and detaches
 * the hand after a delay. Subclasses choose the card shown for each letter and may turn the sounds
 * off.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.SuitColor;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.notification.Notification;
import com.galroren.exception.ExceptionHandler;
import com.galroren.util.CollectionUtil;
import com.galroren.util.Tuple;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class GameEndSceneController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> implements OpenGLAssetLoader {

    /**
     * Pixel offset of the letter's top-left corner on a card face, keyed by card face set name and
     * then by texture scale; for example, "v3" at scale 2 gives (5, 12). Only "v1" to "v5" and
     * scales 1, 2 and 4 exist, so any other key yields null and the chained get throws a
     * NullPointerException.
     */
    private static final Map<String, Map<Integer, Tuple<Integer, Integer>>> CardRankTopLeftXy = new HashMap<String, Map<Integer, Tuple<Integer, Integer>>>() {{
        put("v1", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(4, 5));
            put(2, new Tuple<>(6, 9));
            put(4, new Tuple<>(11, 18));
        }});

        put("v2", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(3, 8));
            put(2, new Tuple<>(6, 13));
            put(4, new Tuple<>(14, 29));
        }});

        put("v3", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(3, 7));
            put(2, new Tuple<>(5, 12));
            put(4, new Tuple<>(12, 24));
        }});

        put("v4", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(5, 4));
            put(2, new Tuple<>(4, 7));
            put(4, new Tuple<>(6, 12));
        }});

        put("v5", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(4, 7));
            put(2, new Tuple<>(6, 12));
            put(4, new Tuple<>(10, 22));
        }});
    }};

    /**
     * Size in pixels of the letter box for each set and scale, used both to size the TextView and
     * to measure it exactly when baking letter images; for example, "v1" at scale 4 is 60 by 76.
     */
    private static final Map<String, Map<Integer, Tuple<Integer, Integer>>> CardRankWidthHeight = new HashMap<String, Map<Integer, Tuple<Integer, Integer>>>() {{
        put("v1", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(17, 23));
            put(2, new Tuple<>(29, 37));
            put(4, new Tuple<>(60, 76));
        }});

        put("v2", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(20, 30));
            put(2, new Tuple<>(29, 49));
            put(4, new Tuple<>(57, 95));
        }});

        put("v3", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(14, 23));
            put(2, new Tuple<>(23, 37));
            put(4, new Tuple<>(41, 69));
        }});

        put("v4", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(20, 22));
            put(2, new Tuple<>(37, 37));
            put(4, new Tuple<>(76, 72));
        }});

        put("v5", new HashMap<Integer, Tuple<Integer, Integer>>() {{
            put(1, new Tuple<>(8, 13));
            put(2, new Tuple<>(15, 22));
            put(4, new Tuple<>(31, 47));
        }});
    }};

    private Context context;
    private Activity mainActivity;
    private AssetManager assetManager;
    private AssetHelper assetHelper;
    private OpenGLAssetManager openGLAssetManager;
    private CardTextureManager cardTextureManager;
    private ExceptionHandler exceptionHandler;

    /**
     * Off-screen views paired with the textures made from their bitmaps. It is refilled by each
     * showGameEnd and cleared by removeCards, so reloadOpenGLAssets only redraws cards of the hand
     * currently shown.
     */
    private Map<View, Texture> cardTexturesByView;
    private Sound victorySound, defeatSound;
    /**
     * Guards removeCards so that a shown hand is flown away and scheduled for detach only once,
     * however many notifications arrive.
     */
    private boolean cardsVisible;

    public GameEndSceneController() {
        super();

        // The notification observers below name their handler methods by string, so renaming
        // resetGraphics, hideGraphics or activityIsBeingDestroyed would silently disconnect them.
        DependencyInjector.registerObject(this, "GameEndSceneController");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, AssetHelper.class);
        DependencyInjector.requestInjection(this, AssetManager.class);
        DependencyInjector.requestInjection(this, CardTextureManager.class);
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);

        notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
        notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        notificationCenter.addObserver(this, "activityIsBeingDestroyed", "ActivityIsBeingDestroyedNotification");

        this.cardTexturesByView = new HashMap<>();
        this.victorySound = new Sound(R.raw.victory);
        this.defeatSound = new Sound(R.raw.defeat);
        this.cardsVisible = false;

        // Uses openGLAssetManager, so it relies on the injection requested above having already
        // set that field; otherwise this call throws a NullPointerException.
        openGLAssetManager.registerAssetLoader(this);
    }

    /**
     * Bakes a letter image for every set "v1" to "v5", every character of "YOU WIN!GAME OVER" (17
     * characters, spaces and "!" included) and every scale 1, 2 and 4. Each image goes into
     * app-private storage as a PNG, named with the same pattern that setupLetterImageView later
     * reads from assets. Repeated characters such as "O" and "E" simply overwrite the same file,
     * so the 255 writes yield fewer files. An IOException ends the whole run as a
     * RuntimeException.
     */
    public void generateLetterTextures() {
        List<String> versions = Arrays.asList("v1", "v2", "v3", "v4", "v5");
        List<Integer> scales = Arrays.asList(1, 2, 4);

        for (String version : versions) {
            for (int i = 0; i < "YOU WIN!GAME OVER".length(); i++) {
                String letter = "YOU WIN!GAME OVER".substring(i, i + 1);

                for (int scale : scales) {
                    TextView dynamicView = new TextView(context);
                    dynamicView.setGravity(Gravity.CENTER);
                    dynamicView.setIncludeFontPadding(false);
                    dynamicView.setPadding(0, 0, 0, 0); // Make sure nothing gets in the way.
                    dynamicView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    setupLetterTextView(dynamicView, letter, version, scale);

                    // EXACTLY specs force the view to the table size, so the bitmap matches the
                    // box that CardRankTopLeftXy positions on the card face.
                    dynamicView.measure(
                            View.MeasureSpec.makeMeasureSpec(CardRankWidthHeight.get(version).get(scale).getItem1(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(CardRankWidthHeight.get(version).get(scale).getItem2(), View.MeasureSpec.EXACTLY));

                    Bitmap b = ViewUtils.bitmapFromView(dynamicView);

                    try (FileOutputStream outputStream = context.openFileOutput(getLetterImageFileName(version, letter, scale), Context.MODE_PRIVATE)) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private String getLetterImageFileName(String version, String letter, int scale) {
        return String.format(Locale.US, "%s-%s@%dx.png", version, letter, scale);
    }

    /**
     * Posts to the main looper because the stored Views are redrawn there. Each new bitmap goes
     * into the existing Texture object, so quads that already reference those textures pick up the
     * new pixels without being rebuilt.
     */
    @Override
    public void reloadOpenGLAssets() {
        // We must regenerate the bitmap....
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<View, Texture> entry : cardTexturesByView.entrySet()) {
                    Bitmap b2 = ViewUtils.bitmapFromView(entry.getKey());
                    textureLoader.updateTextureWithBitmap(entry.getValue(), b2, null);
                }
            }
        });
    }

    public void resetGraphics(Notification n) {
        removeCards();
    }

    public void hideGraphics(Notification n) {
        removeCards();
    }

    /**
     * Reacts only when the destroyed object is the injected main activity itself, compared by
     * reference; other activities being destroyed leave the hand in place.
     */
    public void activityIsBeingDestroyed(Notification n) {
        if (n.getObject() == mainActivity) {
            removeCards();
        }
    }

    /**
     * The sound is started after the animations are submitted and is not part of the returned
     * Finishable, so callers waiting on it wait only for the card animations.
     */
    public Finishable showVictory() {
        Finishable finishable = showGameEnd(true);

        if (playSound(true)) {
            victorySound.playAfterDelay(0.3f);
        }

        return finishable;
    }

    public Finishable showDefeat() {
        Finishable finishable = showGameEnd(false);

        if (playSound(false)) {
            defeatSound.playAfterDelay(0.3f);
        }

        return finishable;
    }

    /**
     * Hook that subclasses can override to mute the victory or defeat sound; by default both play.
     */
    protected boolean playSound(boolean victory) {
        return true;
    }

    /**
     * Supplies the card whose face backs the letter at position index of endGameText; its suit
     * colour also decides the letter's tint.
     */
    protected abstract Card getDisplayCard(boolean victory, int index, String endGameText);

    /**
     * Builds the hand and submits all its animations, returning them in one FinishableSet. This
     * creates Views, so it must run on the main thread, since setupViewOnMainThread throws
     * otherwise.
     */
    private Finishable showGameEnd(boolean victory) {
        this.cardsVisible = true;

        this.cardTexturesByView.clear();
        FinishableSet set = new FinishableSet();
        set.setName("GameEndSceneController.showGameEnd");

        // A missing stored set name falls back to "v3". A stored name outside "v1" to "v5" would
        // make the CardRankTopLeftXy lookups throw.
        String cardFaceSetName = this.appKeyValueStore.getString("ASCardFaceSetNameKey");

        if (cardFaceSetName == null) {
            cardFaceSetName = "v3";
        }

        // The hand base must exist and carry its name before the loop, because
        // setupSceneNodeForCardView finds it by that name.
        SceneNode handSceneNode = scene.getSceneNodeByName("pivotNode").createChild();
        handSceneNode.addName("GameEndHandBase");

        ArrayList<SceneNode> cardSceneNodes = new ArrayList<>();
        String endGameText = victory ? "YOU WIN!" : "GAME OVER";

        // One card per character, including the space and "!": 8 cards for "YOU WIN!" and 9 for
        // "GAME OVER".
        for (int i = 0; i < endGameText.length(); i++) {
            String letter = endGameText.substring(i, i + 1);
            Card displayCard = getDisplayCard(victory, i, endGameText);
            View dynamicView = setupViewOnMainThread(letter, displayCard, cardFaceSetName);
            Bitmap b2 = ViewUtils.bitmapFromView(dynamicView);

            // TODO: TextureHint framework for bitmap-based textures?
            final Texture cardTexture = textureLoader.loadTextureFromBitmap(b2, "gameEndCard-" + i + "-" + letter, null);
            cardTexturesByView.put(dynamicView, cardTexture);

            SceneNode cardNode = setupSceneNodeForCardView(cardTexture);
            cardSceneNodes.add(cardNode);
            cardNode.addToGroup("GameEndCardNodes");
        }

        int numCards = cardSceneNodes.size();
        float angleBetweenCards = cardFanAngle(cardFaceSetName);

        float startAngle;

        // Centres the fan around zero roll; for example, "v3" (0.85) with 9 cards starts at 0.85 ×
        // 8 / 2 = 3.4 and steps down to -3.4. A single card gets no roll at all.
        if (numCards != 1) {
            startAngle = angleBetweenCards * (numCards - 1) / 2;
        }
        else {
            startAngle = 0f;
            angleBetweenCards = 0f;
        }

        int index = 0;

        for (SceneNode cardNode : cardSceneNodes) {
            // Each card hangs from its own chain of nodes: a pitch node tilts it 13 degrees, a
            // start node carries the fly-in offset and a roll node gives its fan angle, so each
            // animation moves one node without disturbing the others.
            SceneNode cardPitchNode = handSceneNode.createChild();
            cardPitchNode.setPitchAngle(13f);
            cardPitchNode.setyPos(0.2f);
            cardPitchNode.addToGroup("GameEndCardPitchNodes");

            SceneNode startCardPitchNode = cardPitchNode.createChild();
            SceneNode cardRollNode = startCardPitchNode.createChild();
            cardRollNode.attach(cardNode);

            cardNode.resetRotation();
            // Cards start at yaw 180; the flip loop below selects cards by a positive yaw and
            // animates them back to 0.
            cardNode.setYawAngle(180f);
            cardRollNode.resetRotation();

            // Earlier cards sit slightly higher in z; with 8 cards, index 0 gets 0.108 and index 7
            // gets 0.101, which keeps the overlap order stable.
            cardNode.translateTo(0.0f, 0.0f, 0.1f + ((cardSceneNodes.size() - index) * 0.001f) );

            // Translate downwards from the top of the hand screen.
            startCardPitchNode.translate(0.0f, -5.25f, 0.75f);

            // The card node first moves to yPos 4, then the roll node turns to this card's fan
            // angle while the card and its start node move to yPos 14 and -15.85, which takes the
            // hand up into view.
            List<EndPropertyAnimationDesc> animDescs = Arrays.asList(

                    // Prepare for the fly in.
                    new EndPropertyAnimationDesc(cardNode, "yPos", 4f, 0.25f, -1f),

                    // Fly in and fan out.
                    new EndPropertyAnimationDesc(cardRollNode, "rollAngle", startAngle, 0.5f, 0.25f),
                    new EndPropertyAnimationDesc(cardNode, "yPos", 14f, 0.25f, 0.5f),
                    new EndPropertyAnimationDesc(startCardPitchNode, "yPos", -15.85f, 0.25f, 0.5f)
            );

            for (Animation animation : scene.submitAnimations(animDescs)) {
                set.add(animation);
            }

            // The next card's roll is one fan step lower, so the cards spread from left to right
            // in letter order.
            startAngle -= angleBetweenCards;
            index++;
        }

        int i = 0;

        // Walks the cards from the last letter backwards, so the last letter starts flipping first
        // at time 1.0 and each later flip starts 0.03 after the previous one; with 8 cards the
        // first letter starts at 1.21.
        for (SceneNode sceneNode : CollectionUtil.reversedList(cardSceneNodes)) {
            // Now flip up all the cards we need to flip up.
            if (sceneNode.getYawAngle() > 0) {
                float startTime = 1f + (i * 0.03f);

                // The flipping card needs to be the same or closer to the camera than the card next to it to show on top.
                float cardRaise = 0.001f;

                // The card drops to zPos 0 as the flip starts, then rises to 0.2 plus a small
                // raise; i counts in reverse, so with 8 cards the last letter ends at 0.208 and
                // the first at 0.201.
                List<EndPropertyAnimationDesc> reverseAnimDescs = Arrays.asList(

                        new EndPropertyAnimationDesc(sceneNode, "yawAngle", 0.0f, 0.5f, startTime),
                        new EndPropertyAnimationDesc(sceneNode, "zPos", 0.0f, 0.1f, startTime),
                        new EndPropertyAnimationDesc(sceneNode, "zPos", 0.2f + ((cardSceneNodes.size() - i) * cardRaise), 0.1f, startTime + 0.45f)
                );

                for (Animation animation : scene.submitAnimations(reverseAnimDescs)) {
                    set.add(animation);
                }

                i++;
            }
        }

        return set;
    }

    /**
     * Makes a child of the hand base holding a double-sided quad: the generated letter card on the
     * front and the shared card back on the reverse. The 1.0 by 1.4 size gives the card shape. The
     * quad is not intersectable and uses alpha testing, which discards transparent pixels.
     */
    private SceneNode setupSceneNodeForCardView(Texture cardTexture) {
        final SceneNode handSceneNode = scene.getSceneNodeByName("GameEndHandBase").createChild();

        final TexturedQuad quad = new TexturedQuad();
        quad.setFrontTexture(cardTexture);
        quad.setBackTexture(cardTextureManager.getCardBackTexture());
        quad.setWidth(1.0f);
        quad.setHeight(1.4f);
        quad.setIntersectable(false);
        quad.setAlphaTestOn(true);
        handSceneNode.addSceneObject(quad);

        return handSceneNode;
    }

    /**
     * Despite its name, this does not switch threads: on any thread other than the main looper's
     * it throws. The first parameter receives a single letter, not the whole text.
     */
    private View setupViewOnMainThread(String endGameText, Card displayCard, String cardFaceSetName) {
        if (Thread.currentThread().equals(android.os.Looper.getMainLooper().getThread())) {
            View dynamicView = LayoutInflater.from(context).inflate(R.layout.game_end_dynamic_card, null);

            ImageView cardImageView = dynamicView.findViewById(R.id.imageView);

            int textureScale = cardTextureManager.getTextureScale(cardFaceSetName);
            String assetPath = cardTextureManager.getCardFaceAssetPath(cardFaceSetName, textureScale, displayCard);
            // The card face is decoded from raw asset bytes at the scale that the texture manager
            // reports for the set, and the same scale selects the letter offset and image.
            byte[] imageAssetBytes = assetHelper.getAssetBytes(assetPath);
            Bitmap b = BitmapFactory.decodeByteArray(imageAssetBytes, 0, imageAssetBytes.length);
            // DENSITY_NONE stops Android from rescaling the bitmap for screen density, so pixel
            // offsets from the tables line up with the face image.
            b.setDensity(Bitmap.DENSITY_NONE);
            cardImageView.setImageBitmap(b);

            ImageView topLeftView = dynamicView.findViewById(R.id.topLeftLetterView);
            setupLetterImageView(topLeftView, endGameText, cardFaceSetName, textureScale, displayCard.getColor());

            dynamicView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // UNSPECIFIED lets the view take the natural size of its content instead of any parent
            // constraint, giving the bitmap the size of the card face.
            dynamicView.measure(
                    View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

            return dynamicView;
        }

        throw new RuntimeException("Attempt to interact with View on non-UI Thread.");
    }

    /**
     * Positions the corner letter from CardRankTopLeftXy and loads its baked PNG from assets. Any
     * failure, such as a missing file, goes to the exception handler, and the card is then shown
     * without a letter.
     */
    private void setupLetterImageView(ImageView topLeftLetterView, String letter, String cardFaceSetName, int textureScale, SuitColor color) {
        float x = CardRankTopLeftXy.get(cardFaceSetName).get(textureScale).getItem1();
        float y = CardRankTopLeftXy.get(cardFaceSetName).get(textureScale).getItem2();

        topLeftLetterView.setX(x);
        topLeftLetterView.setY(y);

        try (InputStream inputStream = context.getAssets().open(String.format("libCardGameUI/images/game-end-letters/%s", getLetterImageFileName(cardFaceSetName, letter, textureScale)))) {
            Bitmap b = BitmapFactory.decodeStream(inputStream);
            b.setDensity(Bitmap.DENSITY_NONE);

            Drawable drawable = new BitmapDrawable(context.getResources(), b);
            // mutate gives this drawable its own state, so the colour filter does not spread to
            // other drawables sharing the bitmap.
            drawable.mutate();
            // A LightingColorFilter multiplies by white (no change) and then adds the suit colour,
            // so the black letter pixels become that colour while white background pixels stay
            // saturated at white.
            drawable.setColorFilter(new LightingColorFilter(Color.WHITE, getTextColor(color, cardFaceSetName)));

            topLeftLetterView.setImageDrawable(drawable);
        }
        catch (Exception e) {
            exceptionHandler.handleException(e);
        }
    }

    /**
     * Styles the TextView used only when baking letter images: black text on the set's background
     * colour, in the set's font, size and horizontal squeeze, placed and sized from the two
     * tables.
     */
    private void setupLetterTextView(TextView dynamicView, String letter, String cardFaceSetName, int textureScale) {
        // HACK: Use text, we get to do things like font size and scaling.
        dynamicView.setText(letter);
        dynamicView.setTextColor(Color.BLACK);

        dynamicView.setBackgroundColor(getBackgroundColor(cardFaceSetName));

        Typeface typeface = getTypeface(cardFaceSetName);
        dynamicView.setTypeface(typeface);
        float textSize = getTextSize(cardFaceSetName, textureScale);
        dynamicView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        float textScaleX = getTextScaleX(cardFaceSetName);
        dynamicView.setTextScaleX(textScaleX);

        float x = CardRankTopLeftXy.get(cardFaceSetName).get(textureScale).getItem1();
        float y = CardRankTopLeftXy.get(cardFaceSetName).get(textureScale).getItem2();

        int width = CardRankWidthHeight.get(cardFaceSetName).get(textureScale).getItem1();
        int height = CardRankWidthHeight.get(cardFaceSetName).get(textureScale).getItem2();

        dynamicView.setX(x);
        dynamicView.setY(y);
        dynamicView.setWidth(width);
        dynamicView.setHeight(height);
    }

    /**
     * "v1" and "v4" have their own fonts; every other name, valid or not, gets the Courier font.
     */
    private Typeface getTypeface(String cardFaceSetName) {
        if (cardFaceSetName.equals("v1")) {
            return Typeface.createFromAsset(assetManager, "libCardGameUI/fonts/baskerville-bold.ttf");
        }
        else if (cardFaceSetName.equals("v4")) {
            return Typeface.createFromAsset(assetManager, "libCardGameUI/fonts/verdanab.ttf");
        }

        return Typeface.createFromAsset(assetManager, "libCardGameUI/fonts/CourierStd-Bold.otf");
    }

    /**
     * Base sizes are for scale 4. Scale 2 halves them and scale 1 takes 30 percent, rounded down;
     * for example, "v2" gives 144, 72 and floor(43.2) = 43. An unknown set name leaves the size at
     * 0.
     */
    private float getTextSize(String cardFaceSetName, int textureScale) {
        float textSize = 0;

        if (cardFaceSetName.equals("v1")) {
            textSize = 104f;
        }
        else if (cardFaceSetName.equals("v2")) {
            textSize = 144f;
        }
        else if (cardFaceSetName.equals("v3")) {
            textSize = 104f;
        }
        else if (cardFaceSetName.equals("v4")) {
            textSize = 72f;
        }
        else if (cardFaceSetName.equals("v5")) {
            textSize = 64f;
        }

        // TODO: Just use the raw scales in the map.
        if (textureScale == 2) {
            return (float)Math.floor(textSize * 0.5f);
        }
        else if (textureScale == 1) {
            return (float)Math.floor(textSize * 0.3f);
        }

        return textSize;
    }

    /**
     * Horizontal squeeze of the letter glyphs for each set, with 1, meaning no squeeze, for
     * unknown names.
     */
    private float getTextScaleX(String cardFaceSetName) {
        if (cardFaceSetName.equals("v1")) {
            return 0.7f;
        }
        else if (cardFaceSetName.equals("v2")) {
            return 0.7f;
        }
        else if (cardFaceSetName.equals("v3")) {
            return 0.75f;
        }
        else if (cardFaceSetName.equals("v4")) {
            return 0.7f;
        }
        else if (cardFaceSetName.equals("v5")) {
            return 0.8f;
        }

        return 1f;
    }

    /**
     * "v5" gets a slightly off-white fill; every other set is white.
     */
    private int getBackgroundColor(String cardFaceSetName) {
        if (cardFaceSetName.equals("v5")) {
            return AndroidUtils.colorFromNormalizedArgb(1.0, 0.976, 0.973, 0.965);
        }

        return Color.WHITE;
    }

    /**
     * Red suits get a set-specific red, falling back to pure red. Black suits are dark grey only
     * for "v4"; every other case, including a null suit colour, is black.
     */
    private int getTextColor(SuitColor suitColor, String cardFaceSetName) {
        if (suitColor == SuitColor.Red) {
            if (cardFaceSetName.equals("v1")) {
                return Color.RED;
            }
            else if (cardFaceSetName.equals("v2")) {
                return Color.RED;
            }
            else if (cardFaceSetName.equals("v3")) {
                return AndroidUtils.colorFromNormalizedArgb(1.0, 0.988, 0.02, 0.024);
            }
            else if (cardFaceSetName.equals("v4")) {
                return AndroidUtils.colorFromNormalizedArgb(1.0, 0.737, 0.082, 0.082);
            }
            else if (cardFaceSetName.equals("v5")) {
                return AndroidUtils.colorFromNormalizedArgb(1.0, 0.859, 0.208, 0.247);
            }

            return Color.RED;
        }
        else if (suitColor == SuitColor.Black) {
            if (cardFaceSetName.equals("v4")) {
                return AndroidUtils.colorFromNormalizedArgb(1.0, 0.2, 0.2, 0.2);
            }
        }

        return Color.BLACK;
    }

    /**
     * Roll step between neighbouring cards in the fan, chosen per set, with 0.9 for unknown names.
     */
    private float cardFanAngle(String cardFaceSetName) {
        if (cardFaceSetName.equals("v1")) {
            return 0.95f;
        }
        else if (cardFaceSetName.equals("v2")) {
            return 1.15f;
        }
        else if (cardFaceSetName.equals("v3")) {
            return 0.85f;
        }
        else if (cardFaceSetName.equals("v4")) {
            return 1.10f;
        }
        else if (cardFaceSetName.equals("v5")) {
            return 0.60f;
        }

        return 0.9f;
    }

    /**
     * Animates every node in the "GameEndCardNodes" group up to yPos 10 inside a scene
     * transaction. It then clears the texture map, so later GL reloads skip these views, and
     * detaches the hand base after 1000 ms, by which time the 0.5 fly-away has had time to finish.
     */
    private void removeCards() {
        if (cardsVisible) {
            cardsVisible = false;

            scene.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    for (SceneNode cardSceneNode : scene.getSceneNodeGroupByName("GameEndCardNodes")) {
                        // A little animation to fly the hand away.
                        scene.submitAnimation(new EndPropertyAnimationDesc(cardSceneNode, "yPos", 10f, 0.5f, -1f));
                    }
                }
            });

            cardTexturesByView.clear();

            // Detach the hand once the animations finish.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scene.runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            cleanupSceneNodes();
                        }
                    });
                }
            }, 1000L);
        }
    }

    /**
     * Detaches the node found by the name "GameEndHandBase", removing the whole hand and its card
     * nodes from the scene in one step.
     */
    private void cleanupSceneNodes() {
        scene.getSceneNodeByName("GameEndHandBase").detachFromParent();
    }

    /**
     * This setter and those below are the targets for the injections requested in the constructor;
     * the cardTextureManager setter also overrides one declared by the superclass.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

    @Override
    public void setCardTextureManager(CardTextureManager cardTextureManager) {
        this.cardTextureManager = cardTextureManager;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
