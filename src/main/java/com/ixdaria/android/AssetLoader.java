/*
 * Loads asset bitmaps into ImageViews off the main thread, with an in-memory LRU cache and at most
 * one pending load per view. A request first cancels any earlier one for the same view. It then
 * either shows a cached bitmap at once, or clears the view and submits a decode to a pool of three
 * threads. The decoded bitmap is passed back through the main looper and shown only if the view's
 * pending entry still names the same asset. futureMap is an unsynchronized WeakHashMap that the
 * main-looper callback also reads, so requests and cancels belong on the main thread.
 */
package com.ixdaria.android;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixdaria.dependencies.DependencyInjector;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AssetLoader {
    private AssetHelper assetHelper;
    private ExecutorService executorService;
    private Map<Object,AssetLoaderFuture> futureMap;
    private LruCache<String,Bitmap> cache;

    public AssetLoader() {
        DependencyInjector.requestInjection(this, AssetHelper.class);

        executorService = Executors.newFixedThreadPool(3);
        futureMap = new WeakHashMap<>();

        // Capacity is 20 MiB counted in bitmap bytes through sizeOf; e.g. a 512x512 ARGB_8888
        // bitmap costs 1 MiB, so about twenty of those fit.
        cache = new LruCache<String, Bitmap>(1024 * 1024 * 20) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        DependencyInjector.registerObject(this);
    }
    
    public void loadAssetIntoImageView(String assetName, final boolean allowCaching, ImageView imageView) {
        final String fcAssetName = assetName;
        final ImageView fcImageView = imageView;

        // Cancelling first keeps an older load for a reused view from overwriting the newer
        // request.
        cancelLoadAssetIntoImageView(fcImageView);

        Bitmap cachedBitmap = (allowCaching ? cache.get(fcAssetName) : null);

        if (cachedBitmap != null) {
            // cache hit
            fcImageView.setImageBitmap(cachedBitmap);
        } else {
            // cache miss
            imageView.setImageResource(android.R.color.transparent);

            Future<?> future = executorService.submit(new Runnable() {
                public void run() {
                    final Bitmap bitmap = assetHelper.getAssetBitmap(fcAssetName);

                    if (allowCaching) {
                        cache.put(fcAssetName, bitmap);
                    }

                    AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            AssetLoaderFuture assetLoaderFuture = futureMap.get(fcImageView);

                            // final validation check to make sure the task wasn't somehow orphaned
                            if ((assetLoaderFuture != null) && assetLoaderFuture.getAssetPath().equals(fcAssetName)) {
                                fcImageView.setImageBitmap(bitmap);
                                futureMap.remove(fcImageView);
                            }
                        }
                    }, 0);
                }
            });

            // Stored after submit. If the caller is on the main thread, the posted callback can't
            // run before this method returns, so it always finds this entry.
            futureMap.put(fcImageView, new AssetLoaderFuture(fcAssetName, future));
        }
    }

    public void cancelLoadAssetIntoImageView(ImageView imageView) {
        // check to see if there is an existing pending loading request for this ImageView
        final AssetLoaderFuture existingFuture = futureMap.remove(imageView);

        if (existingFuture != null) {
            // cancel(false) doesn't interrupt a decode already in progress. That task may still
            // finish and fill the cache, but with the map entry gone its callback shows nothing.
            existingFuture.getFuture().cancel(false);
        }
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

    /**
     * Pairs a pending task with the asset it loads, so the callback can check that the request it
     * serves is still current.
     */
    private static class AssetLoaderFuture {
        private String assetPath;
        private Future<?> future;

        public AssetLoaderFuture(String assetPath, Future<?> future) {
            this.assetPath = assetPath;
            this.future = future;
        }

        public String getAssetPath() {
            return assetPath;
        }

        public Future<?> getFuture() {
            return future;
        }
    }
}
