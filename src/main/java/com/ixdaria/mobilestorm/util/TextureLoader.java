/*
 * Turns bitmaps, Android image resources and asset files into OpenGL ES 2.0 textures, always doing
 * the GL work through a Runnable queued on the graphics thread. The public load and update methods
 * return at once, and the private setup methods decode the image, get a texture id, upload the
 * pixels and then run the optional callback. Resource and asset textures are recorded by name,
 * weakly, together with the properties needed to rebuild them, so that reloadOpenGLAssets can
 * upload them again later. A shared map from GL id to owning texture detects ids still held by
 * another live texture, and it decides when a replaced id may be deleted.
 */
package com.ixdaria.mobilestorm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.hash.Hasher;
import com.galroren.hash.Md5Hasher;
import com.galroren.util.Function;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureLoader implements OpenGLAssetLoader {
    private static final Logger logger = LoggerFactory.getLogger("TextureLoader");

    /**
     * Config key for the most texture-id generation attempts per setup; the constructor registers
     * a default of 100, and each setup reads it again.
     */
    private static final String RetryCountKey = "TextureLoader.TextureGenMaxRetries";

    /**
     * Searched for as substrings of GL_EXTENSIONS; finding either name counts as non-power-of-two
     * support.
     */
    private static final String[] NonPowerOfTwoGLExtensions = new String[] {
            "GL_OES_texture_npot",
            "GL_ARB_texture_non_power_of_two",
    };

    private Context context;
    private Analytics analytics;
    private AppConfig appConfig;
    private AssetHelper assetHelper;
    private GraphicsThreadHelper graphicsThreadHelper;
    private OpenGLAssetManager openGLAssetManager;
    private OpenGLErrorTracker openGLErrorTracker;

    /**
     * Stays null until the first query, which needs a current GL context, and then caches the
     * answer for the life of this loader.
     */
    private Boolean supportsNonPowerOfTwoTextures;

    private Hasher<String, String> textNameHasher = new Md5Hasher();

    // This map holds weak references because we don't actually want to hold onto
    // strong references to the textures, because that will prevent
    // their being GC'd.  Techincally the textures are owned by their
    // respective consumers as being loaded into OpenGL, these are just
    // book keeping references to aide in reloading.
    private Map<String, WeakReference<Texture>> texturesByName = new ConcurrentHashMap<>();
    /**
     * Keyed by the same names as texturesByName; each value holds "type" plus either "resourceId"
     * or "assetPath".
     */
    private Map<String, Map<String, Object>> reloadPropertiesByTextureName = new ConcurrentHashMap<>();

    /**
     * Maps each GL id to the Texture last given it, so that a freshly generated id still held by a
     * different live texture can be rejected.
     */
    private Map<Integer, WeakReference<Texture>> textureIdOwners = new ConcurrentHashMap<>();

    public TextureLoader() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, AssetHelper.class);
        DependencyInjector.requestInjection(this, GraphicsThreadHelper.class);
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);
        DependencyInjector.requestInjection(this, OpenGLErrorTracker.class);

        appConfig.registerDefaultValue(TextureLoader.RetryCountKey, 100);

        openGLAssetManager.registerAssetLoader(this);
    }

    /**
     * Bitmap textures are not put in the name maps, so reloadOpenGLAssets never rebuilds them; the
     * returned Texture has no GL id until the queued setup has run.
     */
    public Texture loadTextureFromBitmap(final Bitmap bitmap, final String desc, final Function<Texture> onSetupCallback) {
        Texture texture = new Texture();
        texture.setDesc(desc);
        updateTextureWithBitmap(texture, bitmap, onSetupCallback);
        return texture;
    }

    /**
     * A second load of the same resource id replaces the map entries under that name, so only the
     * latest Texture is rebuilt on reload.
     */
    public Texture loadTextureFromImageResource(final int resourceId, final String desc, final Function<Texture> onSetupCallback) {
        Texture texture = new Texture();
        texture.setDesc(desc);
        updateTextureWithImageResourceId(texture, resourceId, onSetupCallback);

        // For example, resource id 42 gives the name "ImageResourceTexture(42)".
        String textureName = String.format(Locale.US, "ImageResourceTexture(%d)", resourceId);

        Map<String, Object> reloadProperties = new HashMap<String, Object>(){
            {
                put("type", "resourceId");
                put("resourceId", resourceId);
            }
        };

        this.texturesByName.put(textureName, new WeakReference<Texture>(texture));
        this.reloadPropertiesByTextureName.put(textureName, new HashMap<String, Object>(reloadProperties));

        return texture;
    }

    public Texture loadTextureFromImageAsset(final String assetPath, final String desc, final Function<Texture> onSetupCallback) {
        Texture texture = new Texture();
        texture.setDesc(desc);
        updateTextureWithImageAsset(texture, assetPath, onSetupCallback);

        // For example, "img/a.png" gives "ImageAssetTexture(img/a.png)"; loading the same path
        // twice keeps only the newer Texture for reloads.
        String textureName = String.format(Locale.US, "ImageAssetTexture(%s)", assetPath);

        Map<String, Object> reloadProperties = new HashMap<String, Object>(){
            {
                put("type", "assetPath");
                put("assetPath", assetPath);
            }
        };

        this.texturesByName.put(textureName, new WeakReference<>(texture));
        this.reloadPropertiesByTextureName.put(textureName, new HashMap<>(reloadProperties));

        return texture;
    }

    /**
     * The update methods reuse an existing Texture; the setup they queue gives it a new GL id and
     * deletes the old id when nothing else holds it.
     */
    public void updateTextureWithBitmap(final Texture texture, final Bitmap bitmap, final Function<Texture> onSetupCallback) {
        graphicsThreadHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                setupTextureWithBitmap(texture, bitmap, onSetupCallback);
            }
        });
    }

    public void updateTextureWithImageResourceId(final Texture texture, final int resourceId, final Function<Texture> onSetupCallback) {
        graphicsThreadHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                setupTextureWithImageResourceId(texture, resourceId, onSetupCallback);
            }
        });
    }

    public void updateTextureWithImageAsset(final Texture texture, final String assetPath, final Function<Texture> onSetupCallback) {
        graphicsThreadHelper.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                setupTextureWithImageAssetPath(texture, assetPath, onSetupCallback);
            }
        });
    }

    @Override
    public void reloadOpenGLAssets() {
        logger.trace("TextureLoader.reloadOpenGLAssets, re-loading textures: {}", this.reloadPropertiesByTextureName.size());
        FirebaseCrashlytics.getInstance().log("TextureLoader.reloadOpenGLAssets");

        // Forgets every old id-to-owner pairing first, so ids from before the reload cannot count
        // as collisions; the setup then deletes a texture's old id unless another texture has just
        // been given that id in this reload.
        this.textureIdOwners.clear();

        // Names whose Texture has been garbage-collected; their reload properties are removed only
        // after the loop has finished.
        HashSet<String> textureNamesToMakeSureAreRemoved = new HashSet<>();
        for (Map.Entry<String, Map<String, Object>> entry : this.reloadPropertiesByTextureName.entrySet()) {
            WeakReference<Texture> textureRef = this.texturesByName.get(entry.getKey());
            Texture texture = textureRef.get();
            if (texture == null) {
                this.texturesByName.remove(entry.getKey());
                textureNamesToMakeSureAreRemoved.add(entry.getKey());
                continue;
            }

            Map<String, Object> loadProperties = entry.getValue();

            String textureType = (String)loadProperties.get("type");
            if (textureType.equals("resourceId")) {
                int resourceId = (Integer)loadProperties.get("resourceId");

                logger.trace("TextureLoader.reloadOpenGLAssets, re-loading texture by resourceId: {}", resourceId);

                // A null callback means reloads never run the callbacks given at first load.
                setupTextureWithImageResourceId(texture, resourceId, null);
            } else if (textureType.equals("assetPath")) {
                String assetPath = (String)loadProperties.get("assetPath");

                logger.trace("TextureLoader.reloadOpenGLAssets, re-loading texture by assetPath: {}", assetPath);

                setupTextureWithImageAssetPath(texture, assetPath, null);
            }
        }

        for (String missingTextureName : textureNamesToMakeSureAreRemoved) {
            this.reloadPropertiesByTextureName.remove(missingTextureName);
        }
    }

    /**
     * With inScaled false, the resource decodes at its stored pixel size and is not scaled for
     * screen density.
     */
    private void setupTextureWithImageResourceId(final Texture texture, final int resourceId, final Function<Texture> onSetupCallback) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            final Bitmap textureBitmap = BitmapFactory.decodeResource(this.context.getResources(), resourceId, options);

            setupTextureWithBitmap(texture, textureBitmap, onSetupCallback);
        } catch (final Throwable t) {
                throw new RuntimeException("Error creating texture with image resource ID, ID=" + resourceId, t);
        }
    }

    private void setupTextureWithImageAssetPath(final Texture texture, final String assetPath, final Function<Texture> onSetupCallback) {
        try {
            byte[] bytes = this.assetHelper.getAssetBytes(assetPath);
            // The asset bytes are decoded in full from offset 0.
            Bitmap textureBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            setupTextureWithBitmap(texture, textureBitmap, onSetupCallback);
        } catch (final Throwable t) {
            // As with resources, every Throwable is rethrown together with the asset path.
            throw new RuntimeException("Error creating texture with image asset path, path=" + assetPath, t);
        }
    }

    /**
     * Must run on the GL thread; it throws before changing texture's id if every attempt fails or
     * the upload reports a GL error.
     */
    private void setupTextureWithBitmap(Texture texture, Bitmap bitmap, Function<Texture> onSetupCallback) {
        int textureId = 0;
        boolean success = false;
        int attempts = 0;

        // If the configured value is 0 or less, the loop never runs and the method throws "after 0
        // attempts".
        int maxAttempts = this.appConfig.getInteger(TextureLoader.RetryCountKey);

        while (attempts < maxAttempts) {
            textureId = GLUtils.genTexture();

            ++attempts;

            // An id of 0 counts as a failed generation; the error tracker may throw at once, and
            // otherwise the attempt is logged and the loop retries.
            if (textureId == 0) {
                openGLErrorTracker.checkForErrorsAndThrowExceptionIfFound();
                String message = "Error generating new texture: textureDesc=" + texture.getDesc() + ", attemptIndex=" + attempts;

                FirebaseCrashlytics.getInstance().log(message);
                continue;
            }

            // We should never get the same textureId as any other texture that
            // is currently active.  To do so would mean that another texture already
            // existed that was using the ID being generated.  We can track this via
            // the reverse look up from textureId to texture. One owner per texture id.
            if (!this.textureIdOwners.containsKey(textureId)) {
                success = true;
                break;
            }

            // A collected owner, or the same texture being re-uploaded, leaves the id free to use.
            Texture owner = this.textureIdOwners.get(textureId).get();
            if (owner == null || owner == texture) {
                success = true;
                break;
            }

            // The colliding id is left alone, and the loop asks for another one.
            logger.error("Attempt to re-use an active texture ID: {} {} {}", owner, texture, textureId);

            String message = "Attempt to re-use an active OpenGL texture ID: "
                    + "glTexID=" + textureId + ", existingOwner="
                    + owner.getDesc() + " (id=" + owner.getId() + ")"
                    + ", attemptedNewOwner=" + texture.getDesc() + " (" + texture.getId() + ")";

            FirebaseCrashlytics.getInstance().log(message);
        }

        // Only runs when a retry happened; for example, a 0 id followed by a good id records
        // Recovered with Attempts "2", and 100 failed attempts record Failure with "100".
        if (attempts > 1) {
            final String attemptsString = Integer.toString(attempts);
            if (success) {
                analytics.trackEvent("TextureLoader/TextureIdCollision/Recovered", new HashMap<String, Object>(){
                    {
                        put("Attempts", attemptsString);
                    }
                });
            } else {
                analytics.trackEvent("TextureLoader/TextureIdCollision/Failure", new HashMap<String, Object>(){
                    {
                        put("Attempts", attemptsString);
                    }
                });
            }
        }

        if (!success) {
            String message = "Failed to setup texture with bitmap after " + attempts + " attempts: "
                    + "texture=" + texture.getDesc() + " (" + texture.getId() + ")";

            throw new RuntimeException(message);
        }

        // Bind to the texture in OpenGL space
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Set filtering on minification (when texture is smaller than geometry)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Set filtering on magnification (when texture is bigger than geometry)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // When non-power-of-two textures are supported, the wrap modes stay at the GL defaults.
        if (!this.supportsNonPowerOfTwoTextures()) {
            // Without nPOT support only POT textures may use the repeat mode, clamp the others
            if (this.isPowerOfTwo(bitmap.getWidth()) && this.isPowerOfTwo(bitmap.getHeight())) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        // Load the bitmap into the bound texture.
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // On a GL error this throws before texture.setId, so the texture keeps its previous id.
        openGLErrorTracker.checkForErrorsAndThrowExceptionIfFound();

        int oldTextureId = texture.getId();
        texture.setId(textureId);

        // The new id is recorded before the delete check below, so the check sees this texture as
        // the owner of the new id.
        this.textureIdOwners.put(textureId, new WeakReference<Texture>(texture));

        // Delete the old OpenGL texture if we have now replaced the id with
        // a new, different, texture id value.
        boolean canDeleteOldTextureId = (oldTextureId > 0)
                && (oldTextureId != textureId) &&
                (!textureIdOwners.containsKey(oldTextureId)
                        || (textureIdOwners.get(oldTextureId) == null)
                        || (textureIdOwners.get(oldTextureId).get() == null ||
                        (textureIdOwners.get(oldTextureId).get() == texture)));
        // For example, with old id 5 and new id 7, id 5 is deleted when it is unowned, collected
        // or owned by this texture, and kept when another live texture holds it; an old id of 0
        // means no GL texture existed yet.
        if (canDeleteOldTextureId) {
            GLUtils.deleteTexture(oldTextureId);
            this.textureIdOwners.remove(oldTextureId);
        }

        // Runs on the GL thread once the upload and the id bookkeeping are done.
        if (onSetupCallback != null) {
            onSetupCallback.run(texture);
        }
    }

    /**
     * Must be called with a current GL context, since it reads GL_EXTENSIONS the first time.
     */
    private boolean supportsNonPowerOfTwoTextures() {
        if (this.supportsNonPowerOfTwoTextures == null) {
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

            boolean supportsNpotTextures = false;

            for (String npotExtension : NonPowerOfTwoGLExtensions) {
                if (extensions.indexOf(npotExtension) != -1) {
                    supportsNpotTextures = true;
                    break;
                }
            }

            this.supportsNonPowerOfTwoTextures = supportsNpotTextures;
        }

        return this.supportsNonPowerOfTwoTextures;
    }

    /**
     * These setters write the fields that every load, update and reload reads, so replacing one
     * changes the behaviour of later calls.
     */
    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

    public void setGraphicsThreadHelper(GraphicsThreadHelper graphicsThreadHelper) {
        this.graphicsThreadHelper = graphicsThreadHelper;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

    public void setOpenGLErrorTracker(OpenGLErrorTracker openGLErrorTracker) {
        this.openGLErrorTracker = openGLErrorTracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * n & (n - 1) clears the lowest set bit: 256 & 255 is 0, so 256 is true, but 384 & 383 is 256,
     * so 384 is false; 0 and negative values are false.
     */
    private boolean isPowerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }
}
