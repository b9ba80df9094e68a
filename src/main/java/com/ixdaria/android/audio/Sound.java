/*
 * Wraps one MediaPlayer loaded either from an asset file or from a raw resource, and plays it on
 * demand or after a delay. Both constructors first call setup so the injections of analytics,
 * context, exception handler, key-value store, scheduler and asset manager are requested before
 * loading. A failed load leaves mediaPlayer null and is reported to analytics; play then only
 * records an error. Playback also depends on the sound-effects setting in the key-value store.
 */
package com.ixdaria.android.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.ExceptionHandlerAware;
import com.galroren.scheduling.Scheduler;

import java.io.IOException;
import java.util.HashMap;

public class Sound implements ExceptionHandlerAware {
    private AssetManager assetManager;
    private Context context;
    private AppKeyValueStore appKeyValueStore;
    private Scheduler scheduler;
    private ExceptionHandler exceptionHandler;
    private Analytics analytics;
    private MediaPlayer mediaPlayer;

    public Sound(final String assetPath) {
        this.setup();

        // prepare runs synchronously; on any failure the half-built player is released and nulled
        // so later calls see the failed state, and the asset descriptor is closed in every case.
        AssetFileDescriptor asset = null;
        try {
            asset = this.assetManager.openFd(assetPath);
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            this.mediaPlayer.prepare();

        } catch (Throwable t) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            this.exceptionHandler.handleException(t);
        } finally {
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException e) {
                    this.exceptionHandler.handleException(e);
                }
            }
        }

        if (this.mediaPlayer == null) {
            this.analytics.trackError("Sound.AssetPathConstructor.MediaPlayerCreationFailed", new HashMap<String, Object>() {
                {
                    this.put("AssetPath", assetPath);
                }
            });
        }
    }

    public Sound(final int resourceId) {
        this.setup();

        // MediaPlayer.create returns null when creation fails, so the null check below also covers
        // failures that throw nothing.
        try {
            this.mediaPlayer = MediaPlayer.create(this.context, resourceId);
        } catch (Throwable t) {
            this.exceptionHandler.handleException(t);
        }

        if (this.mediaPlayer == null) {
            this.analytics.trackError("Sound.ResourceIdConstructor.MediaPlayerCreationFailed", new HashMap<String, Object>() {
                {
                    this.put("ResourceId", Integer.toString(resourceId));
                }
            });
        }
    }

    public void play() {
        if (this.mediaPlayer == null) {
            this.analytics.trackError("Sound.Play.NullMediaPlayer");

            return;
        }

        // Starts only when ASSoundEffectsOnKey is true; when it is off the call is skipped with no
        // error tracked.
        if (this.appKeyValueStore.getBoolean("ASSoundEffectsOnKey")) {
            this.mediaPlayer.start();
        }


    }

    public void playAfterDelay(float delay) {
        // delay is in seconds and truncated to whole milliseconds, e.g. 0.25 gives 250 ms and
        // 0.0015 gives 1 ms; the null and settings checks in play happen when the task runs, not
        // now.
        this.scheduler.scheduleTask(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, (long)(delay * 1000.0f));
    }

    private void setup() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "Scheduler", "scheduler");
        // The asset manager is requested by type rather than by a named id.
        DependencyInjector.requestInjection(this, AssetManager.class);
    }

    /**
     * Requires a successfully created player, since mediaPlayer is used here without a null check.
     */
    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
