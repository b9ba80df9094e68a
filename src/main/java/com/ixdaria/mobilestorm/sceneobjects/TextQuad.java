/*
 * Renders text as a textured quad. On the main thread, a TextView inflated from a layout is
 * styled, measured and drawn to a bitmap. TextureLoader then turns that bitmap into the front
 * texture. Each property setter stores its value and calls refreshTexture, which posts that work
 * to the main looper, but only when the text is non-empty. The caller's callback runs once the new
 * texture is set, while the quad's world width and height are set right after measuring.
 * reloadOpenGLAssets repeats the refresh so the texture belongs to the new GL context.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.galroren.json.JsonObject;
import com.galroren.util.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextQuad extends TexturedQuad {
    private static final Logger logger = LoggerFactory.getLogger("TextQuad");

    private Context context;
    private TextureLoader textureLoader;

    private View view;
    private TextView textView;

    private CharSequence text;
    private int textAppearanceResourceId;

    private int backgroundResourceId;
    private int shadowColor;

    private float widthInDp;
    private float heightInDp;

    public TextQuad() {
        // refreshViewOnMainThread dereferences both context and textureLoader, so both injections
        // must complete before any refresh runs.
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, TextureLoader.class);

        this.text = "";

        this.backgroundResourceId = 0;
        // 0xFF000000 is opaque black as an Android ARGB colour int.
        this.shadowColor = 0xFF000000;

        this.widthInDp = 0.0f;
        this.heightInDp = 0.0f;
    }

    @Override
    public void render(MatrixStack matrixStack) {
        // Nothing is drawn while no front texture is set, such as before the first asynchronous
        // upload has finished.
        if (frontTexture != null) {
            super.render(matrixStack);
        }
    }

    @Override
    public void reloadOpenGLAssets() {
        super.reloadOpenGLAssets();

        // We need to re-assign our frontTexture with one loaded for the new GL context
        refreshTexture(null);
    }

    private void refreshTexture(final Runnable callback) {
        // For null or empty text nothing is posted, so the old texture stays and the callback
        // passed in is never run.
        if ((text != null) && (text.length() > 0)) {
            // View work is always posted, even from the main thread, so the refresh happens later
            // and never inside the caller's call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshViewOnMainThread(callback);
                }
            });
        }
    }

    private void refreshViewOnMainThread(final Runnable callback) {
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Attempt to interact with TextQuad's View on non-UI Thread");
        }

        // The view is inflated once and reused; later refreshes only restyle the same TextView.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.text_quad, null);

            textView = (TextView)view.findViewById(R.id.textView);
        }

        textView.setBackgroundResource(backgroundResourceId);
        textView.setText(text);
        // Reapplying the appearance before the scaling below lets that scale start from the
        // appearance's text size on each refresh, provided the appearance sets a size.
        textView.setTextAppearance(context, textAppearanceResourceId);

        // Shadow has a 1dp blur and sits 1dp below the text, drawn in shadowColor.
        textView.setShadowLayer(AndroidUtils.convertDpToPixel(1), 0, AndroidUtils.convertDpToPixel(1), shadowColor);

        // Screen width in inches divided by 5, never below 1. Example: 1440 px at 480 xdpi is 3
        // in, giving 0.6, so the value is clamped to 1; 2560 px at 320 xdpi is 8 in, giving 1.6.
        float dpiAdjustment = Math.max(AndroidUtils.getDisplayMetrics().widthPixels / AndroidUtils.getDisplayMetrics().xdpi / 5.0f, 1.0f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpiAdjustment * textView.getTextSize());

        // A fixed size is applied only for positive dp values, scaled by the same dpiAdjustment as
        // the text.
        if (widthInDp > 0) {
            textView.setWidth((int)(dpiAdjustment * AndroidUtils.convertDpToPixel(widthInDp)));
        }

        if (heightInDp > 0) {
            textView.setHeight((int)(dpiAdjustment * AndroidUtils.convertDpToPixel(heightInDp)));
        }

        // Both dimensions are measured without constraint, so the measured size is the content's
        // natural size.
        view.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));

        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        Bitmap bitmap = ViewUtils.bitmapFromView(view);
        
        String textureName = "unknown";
        // The texture is keyed by the first of this object's names, or "unknown" if it has none,
        // with a "textQuad-" prefix.
        if ((names != null) && (names.size() > 0)) {
            textureName = names.iterator().next();
        }
        
        // The front texture is swapped, and the caller's callback run, only when the loader
        // delivers the texture.
        textureLoader.loadTextureFromBitmap(bitmap, "textQuad-" + textureName, new Function<Texture> () {
            @Override
            public void run(Texture texture) {
                setFrontTexture(texture);
                
                if (callback != null) {
                    callback.run();
                }
            }
        });
        
        // These sizes apply at once, before the texture arrives. Pixels divided by density give
        // dp, and dp divided by 160 gives world units. Dividing by dpiAdjustment cancels the
        // scaling above. Example: 320 px at density 2 is 160 dp, which is 1.0 unit when
        // dpiAdjustment is 1.
        setWidth(width / AndroidUtils.getDisplayMetrics().density / 160.0f / dpiAdjustment);
        setHeight(height / AndroidUtils.getDisplayMetrics().density / 160.0f / dpiAdjustment);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text, Runnable callback) {
        // Null text always counts as a change, but refreshTexture then posts nothing. Identical
        // text skips the refresh and runs the callback immediately.
        if ((text == null) || (!text.equals(this.text))) {
            this.text = text;

            refreshTexture(callback);
        } else if (callback != null) {
            callback.run();
        }
    }

    public int getTextAppearanceResourceId() {
        return textAppearanceResourceId;
    }

    public void setTextAppearanceResourceId(int textAppearanceResourceId, Runnable callback) {
        // This setter and the ones below refresh even when the value is unchanged.
        this.textAppearanceResourceId = textAppearanceResourceId;

        refreshTexture(callback);
    }

    public float getWidthInDp() {
        return widthInDp;
    }

    public void setWidthInDp(float widthInDp, Runnable callback) {
        this.widthInDp = widthInDp;

        refreshTexture(callback);
    }

    public float getHeightInDp() {
        return heightInDp;
    }

    public void setHeightInDp(float heightInDp, Runnable callback) {
        this.heightInDp = heightInDp;

        refreshTexture(callback);
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }

    public void setBackgroundResourceId(int backgroundResourceId, Runnable callback) {
        this.backgroundResourceId = backgroundResourceId;

        refreshTexture(callback);
    }

    @Override
    public JsonObject toJson() {
        // Adds only the text and the appearance id to what the superclass serialises.
        JsonObject j = super.toJson();
        j.put("text", this.text);
        j.put("textAppearanceResourceId", this.textAppearanceResourceId);

        return j;
    }
}
