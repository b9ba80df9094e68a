/*
 * Full-screen cover that is made visible as soon as it is constructed and that absorbs every
 * touch. Its background is an earlier screenshot saved in app storage as "launchimage", or plain
 * black when that file is missing. hide fades the cover out and removes it, and it also starts a
 * new screenshot whenever the stored screenshot version differs from the running app version.
 * takeScreenshot renders the viewport on the GL thread, writes the PNG on a separate thread and
 * then records the app version, so later show calls display a frame from the current version. The
 * viewport, thread helper, key-value store and exception handler come from the DependencyInjector
 * through the setters.
 */
package com.ixdaria.cardgame.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.util.BitmapUtils;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.util.GraphicsThreadHelper;
import com.ixdaria.mobilestorm.util.ViewportScreenshot;
import com.galroren.exception.ExceptionHandler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingView extends RelativeLayout {

    /**
     * Name of the file in app-private storage, read through getFileStreamPath and written through
     * FileUtils.
     */
    private static final String LAUNCH_IMAGE_FILENAME = "launchimage";
    /**
     * Stores the app version string that the saved screenshot was taken under.
     */
    private static final String LoadingViewScreenshotVersionKey = "LoadingViewScreenshotVersion";

    private static final Logger logger = LoggerFactory.getLogger("LoadingView");

    private Context context;

    private Viewport viewport;
    private GraphicsThreadHelper graphicsThreadHelper;
    private ExceptionHandler exceptionHandler;
    private AppKeyValueStore appKeyValueStore;

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup(context);
    }

    public LoadingView(Context context) {
        super(context);

        setup(context);
    }

    private void setup(Context context) {
        this.context = context;

        // These three are injected by global id into the named fields, while GraphicsThreadHelper
        // is injected by type; all four arrive through the setters below.
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "Viewport", "viewport");
        DependencyInjector.requestInjection(this, GraphicsThreadHelper.class);

        // The cover is visible as soon as any constructor finishes.
        show();

        // Returning true consumes every touch, so views underneath get no input while the cover is
        // attached.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void show() {
        boolean currentScreenshotExists = hasCurrentScreenshot();

        if (currentScreenshotExists) {
            Drawable launchImageBitmap = FileUtils.readBitmapFromFile(LAUNCH_IMAGE_FILENAME, context);
            setBackground(launchImageBitmap);
        } else {
            setBackground(null);
            setBackgroundColor(Color.BLACK);
        }

        // Resets the alpha and visibility that an earlier hide may have faded out.
        setAlpha(1.0f);
        setVisibility(VISIBLE);
    }

    public void hide() {
        // The fade and the GONE act on the view with id loadingScreen found from the root, while
        // the removal in onAnimationEnd acts on this LoadingView.
        final View container = getRootView().findViewById(R.id.loadingScreen);

        container.animate().alpha(0.0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                container.setVisibility(GONE);
                // Drops the screenshot background once the view is no longer visible.
                setBackground(null);

                // The parent check keeps removeView from being called when the view has already
                // been detached.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(LoadingView.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // A capture starts whenever the stored version is missing or differs: stored "1.2" with
        // app "1.3" captures, and a missing value never equals the app version, so it captures
        // too.
        String screenshotVersion = appKeyValueStore.getString(LoadingViewScreenshotVersionKey);
        if (! AndroidUtils.getAppVersion().toString().equals(screenshotVersion)) {
            logger.debug("Taking screenshot for LoadingView: appVersion={}, screenshotVersion={}", AndroidUtils.getAppVersion(), screenshotVersion);
            takeScreenshot();
        }
    }

    private boolean hasCurrentScreenshot() {
        File launchImageFile = context.getFileStreamPath(LAUNCH_IMAGE_FILENAME);

        return launchImageFile.exists();
    }

    public void takeScreenshot() {
        //Take screenshot on GL Thread
        graphicsThreadHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Rendering happens on the GL thread through the viewport.
                final ViewportScreenshot screenshot = viewport.renderToBitmap();

                // A blank render is dropped without recording a version, so the next hide tries
                // again.
                if (! screenshot.isBlank()) {
                    //Write file on non-GL, non-UI thread
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // PNG is lossless, so the quality value of 100 does not reduce the
                            // image.
                            byte[] screenshotBytes = BitmapUtils.getBytes(screenshot.getBitmap(), Bitmap.CompressFormat.PNG, 100);
                            FileUtils.writeBytesToFile(screenshotBytes, LAUNCH_IMAGE_FILENAME, context);

                            debugSaveScreenshotExternally(screenshotBytes);

                            logger.debug("Saved screenshot for LoadingView: appVersion={}", AndroidUtils.getAppVersion());

                            // The version is recorded only after the file write and the logging,
                            // and from then on hide stops capturing for this app version.
                            appKeyValueStore.setString(LoadingViewScreenshotVersionKey, AndroidUtils.getAppVersion().toString());
                        }
                    });

                    t.start();
                }
            }
        });
    }

    private void debugSaveScreenshotExternally(byte[] data) {
        //Intentionally empty.
    }

    /**
     * A missing file is a no-op, while a file that exists but can't be deleted throws; after a
     * deletion, show falls back to the black background.
     */
    public void deleteCurrentScreenshot() {
        File f = context.getFileStreamPath(LAUNCH_IMAGE_FILENAME);

        if (f.exists()) {
            if (! f.delete()) {
                throw new RuntimeException("Failed to delete current screenshot");
            }
        }
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGraphicsThreadHelper(GraphicsThreadHelper graphicsThreadHelper) {
        this.graphicsThreadHelper = graphicsThreadHelper;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
