/*
 * Loads files from the app's bundled assets, either as raw bytes or decoded into a Bitmap. The
 * constructor registers the instance with DependencyInjector and asks for an AssetManager and an
 * ExceptionHandler to be injected, so the asset manager must be in place before either load method
 * runs; AstarApplication registers one from getAssets. Every failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.ixdaria.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetHelper {
    private ExceptionHandler exceptionHandler;
    private AssetManager assetManager;

    public AssetHelper() {
        DependencyInjector.registerObject(this);

        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, AssetManager.class);
    }

    public byte[] getAssetBytes(String assetName) {
        InputStream is = null;
        
        try {
            is = assetManager.open(assetName);
            
            if (is == null) {
                throw new RuntimeException("Null InputStream when loading asset.");
            }

            return IOUtils.toByteArray(is);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } finally {
            // The stream is closed in finally, whether reading succeeded or threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public Bitmap getAssetBitmap(String assetName) {
        try (InputStream is = assetManager.open(assetName)) {

            // decodeStream returns null for data it can't decode; the next call then throws, and
            // the catch wraps that in a RuntimeException.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // Density 0 marks the bitmap as having no density, so drawing it applies no density
            // scaling.
            bitmap.setDensity(0);

            return bitmap;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
