/*
 * Draws a player's score panel into the texture of a textured quad. It fills an inflated Android
 * layout with the current name, scores, suit, background colour and profile image, renders that
 * view to a bitmap and uploads the bitmap as the front texture. Setters flag the object dirty only
 * when a shown value changes. `render` and `reloadOpenGLAssets` then call `generateTexture`, which
 * clears the flag and posts the view work to the main looper, so the texture changes
 * asynchronously and then asks the scene to render again. Picasso callbacks supply a downloaded
 * profile image, or a default drawable when the download fails.
 */
package com.ixdaria.cardgame.ui.sceneobjects;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.SuitSpan;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.galroren.util.Function;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnTableScore extends TexturedQuad implements Target {
    /**
     * Fully opaque colour used for the player name until `setPlayerNameColor` changes it.
     */
    public static final int DefaultPlayerNameColor = Color.argb(255, 4, 51, 12);

    private static final Logger logger = LoggerFactory.getLogger("OnTableScore");

    /**
     * Created lazily inside the posted runnable and reused for every later redraw, so it is only
     * touched on the main thread.
     */
    private View backingView;
    /**
     * True while the texture lags behind the fields. It is cleared before the view work is posted,
     * and that work reads the fields when it runs, not when it is posted.
     */
    private boolean dirty;
    private TextureLoader textureLoader;
    private Context context;
    private AssetManager assetManager;
    private RelativePlayerPosition position;

    public enum ScoreBackgroundColor {
        Red,
        Blue
    };

    private ScoreBackgroundColor color;
    private String playerName;
    private int playerNameColor;
    private Suit rightSuit;
    private String score;
    private String leftScore;
    private String rightScore;
    private Typeface rightScoreTypeface;
    private int profileImageResource;
    private Drawable profileImage;

    public OnTableScore(RelativePlayerPosition position) {
        super();

        this.position = position;

        // Injection is requested before `initialize` because `initialize` loads the typeface from
        // `assetManager`.
        DependencyInjector.requestInjection(this, TextureLoader.class);
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, AssetManager.class);

        initialize();
    }

    @Override
    public void reloadOpenGLAssets() {
        super.reloadOpenGLAssets();

        // Forcing the flag makes `generateTexture` redraw even when no value changed since the
        // last texture.
        dirty = true;
        generateTexture();
    }

    private void initialize() {
        dirty = true;

        playerName = "";
        playerNameColor = DefaultPlayerNameColor;
        score = "";
        leftScore = "";
        rightScore = "";
        color = ScoreBackgroundColor.Blue;
        // Shown until `setProfileImage` or `setProfileImageResource` replaces it.
        profileImageResource = R.drawable.ai;
        profileImage = null;

        rightScoreTypeface = Typeface.createFromAsset(this.assetManager, "libCardGameUI/fonts/LiberationSans-Regular.ttf");

        generateTexture();
    }

    /**
     * Inflates the layout without a parent and measures it at exactly 384 by 175 dp converted to
     * pixels. At a density where 1 dp is 2 px, that gives a 768 by 350 pixel view.
     */
    private View initializeBackingView() {
        double baseWidth = 384;
        double baseHeight = 175;

        float width = AndroidUtils.convertDpToPixel(baseWidth);
        float height = AndroidUtils.convertDpToPixel(baseHeight);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View backingView = inflater.inflate(R.layout.on_table_score, null);

        TextView nameText = (TextView) backingView.findViewById(R.id.on_table_score_name_text);
        // Black shadow with a radius of 1, offset 1 dp downward, so the name stays readable on
        // either background.
        nameText.setShadowLayer(1, 0, AndroidUtils.convertDpToPixel(1.0), Color.BLACK);

        backingView.measure(View.MeasureSpec.makeMeasureSpec(Math.round(width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(height), View.MeasureSpec.EXACTLY));

        return backingView;
    }

    private View getBackingView() {
        if (this.backingView == null) {
            this.backingView = initializeBackingView();

        }

        return this.backingView;
    }

    public void generateTexture() {
        if (!dirty) {
            return;
        }

        // Clearing the flag before posting stops repeated render calls from queuing duplicate
        // runnables before the first one runs.
        dirty = false;

        // The backing view is laid out and drawn on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                View backingView = getBackingView();

                TextView scoreText = (TextView) backingView.findViewById(R.id.on_table_score_score_text);
                scoreText.setText(score);

                TextView leftScoreText = (TextView) backingView.findViewById(R.id.on_table_score_left_score_text);
                leftScoreText.setText(leftScore);

                TextView rightScoreText = (TextView) backingView.findViewById(R.id.on_table_score_right_score_text);
                ImageView rightScoreImage = (ImageView) backingView.findViewById(R.id.on_table_score_right_score_image);

                // A real suit takes precedence over the right score text. When the suit is null or
                // `Suit.None`, the image is cleared and `rightScore` is shown in the bundled font.
                if ((rightSuit != null) && (rightSuit != Suit.None)) {
                    Drawable drawable = SuitSpan.createSuitDrawable(backingView.getContext(), rightSuit, (int) AndroidUtils.convertDpToPixel(50.0), -256);

                    rightScoreImage.setImageDrawable(drawable);
                    rightScoreText.setText("");

                } else {
                    rightScoreImage.setImageDrawable(null);
                    rightScoreText.setText(rightScore);
                    rightScoreText.setTypeface(rightScoreTypeface);
                }

                TextView nameText = (TextView) backingView.findViewById(R.id.on_table_score_name_text);
                nameText.setText(playerName);
                nameText.setTextColor(playerNameColor);

                View backgroundContainer = backingView.findViewById(R.id.on_table_score_background_container);

                // The final branch is reached only when `color` is null, since the enum has just
                // `Red` and `Blue`.
                if (color == ScoreBackgroundColor.Red) {
                    backgroundContainer.setBackgroundResource(R.drawable.score_background_red);

                } else if (color == ScoreBackgroundColor.Blue) {
                    backgroundContainer.setBackgroundResource(R.drawable.score_background_blue);

                } else {
                    backgroundContainer.setBackgroundResource(R.drawable.score_background);
                }

                ImageView profileImageView = (ImageView) backingView.findViewById(R.id.on_table_score_image);

                // A drawable wins over the resource id. The two setters clear each other's value,
                // so normally only one is in effect.
                if (profileImage != null) {
                    profileImageView.setImageDrawable(profileImage);

                } else {
                    profileImageView.setImageResource(profileImageResource);
                }

                Bitmap bitmap = ViewUtils.bitmapFromView(backingView);

                // The first pass creates a texture named after the seat position. Later passes
                // upload into the same texture object. Either way, the callback requests another
                // frame once the bitmap is on the GPU.
                if (frontTexture == null) {
                    logger.debug("Generating OnTableScore Texture for {} ({})", position, playerName);

                    setFrontTexture(textureLoader.loadTextureFromBitmap(bitmap, "onTableScore-" + position, new Function<Texture>() {
                        @Override
                        public void run(Texture input) {
                            scene.setNeedsToBeRendered(true);
                        }
                    }));

                } else {
                    logger.debug("Updating OnTableScore Texture for {} ({})", position, playerName);

                    textureLoader.updateTextureWithBitmap(frontTexture, bitmap, new Function<Texture>() {
                        @Override
                        public void run(Texture input) {
                            scene.setNeedsToBeRendered(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void render(MatrixStack matrixStack) {
        // Regeneration is asynchronous, so this frame still draws the previous texture.
        if (this.dirty) {
            this.generateTexture();
        }

        super.render(matrixStack);
    }

    public void setColor(ScoreBackgroundColor color) {
        // Every setter follows this pattern. It sets the dirty flag, which also schedules a
        // render, only when the new value differs, which avoids redundant bitmap redraws.
        if (this.color != color) {
            setDirty(true);
        }

        this.color = color;
    }

    public void setPlayerName(String playerName) {
        // The stored value must stay non-null, because `equals` is called on it the next time this
        // method runs.
        if (!this.playerName.equals(playerName)) {
            setDirty(true);
        }

        this.playerName = playerName;
    }

    public void setPlayerNameColor(int playerNameColor) {
        if (this.playerNameColor != playerNameColor) {
            setDirty(true);
        }

        this.playerNameColor = playerNameColor;
    }

    public void setScore(String score) {
        if (!this.score.equals(score)) {
            setDirty(true);
        }

        this.score = score;
    }

    public void setLeftScore(String leftScore) {
        if (!this.leftScore.equals(leftScore)) {
            setDirty(true);
        }

        this.leftScore = leftScore;
    }

    public void setRightScore(String rightScore) {
        if (!this.rightScore.equals(rightScore)) {
            setDirty(true);
        }

        this.rightScore = rightScore;
    }

    public void setRightSuit(Suit rightSuit) {
        if (this.rightSuit != rightSuit) {
            setDirty(true);
        }

        this.rightSuit = rightSuit;
    }

    public void setProfileImageResource(int resourceId) {
        // Also dirty when a drawable is currently set, since clearing it changes the picture even
        // if the resource id is the same.
        if ((this.profileImageResource != resourceId) || (profileImage != null)) {
            setDirty(true);
        }

        this.profileImageResource = resourceId;
        this.profileImage = null;
    }

    public void setProfileImage(Drawable image) {
        // Drawables are not compared, so any call forces a redraw. Setting the resource to 0 makes
        // the drawable the only source.
        setDirty(true);

        this.profileImage = image;
        this.profileImageResource = 0;
    }

    /**
     * `setDirty(true)` also asks the scene to render, so `render` runs and regenerates the
     * texture. `setDirty(false)` only clears the flag.
     */
    public void setDirty(boolean d) {
        dirty = d;

        if (dirty) {
            scene.setNeedsToBeRendered(true);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Wraps the downloaded bitmap with the context's resources so it is scaled for the screen
        // density.
        setProfileImage(new BitmapDrawable(context.getResources(), bitmap));
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // A failed download falls back to the default profile drawable.
        setProfileImageResource(R.drawable.default_profile);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }
}
