/*
 * Static helpers that compose bitmaps and encode them to bytes. Both compose methods allocate a
 * new bitmap with the base bitmap's width, height and config, draw onto it through a Canvas and
 * return it, leaving the inputs unchanged.
 */
package com.ixdaria.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
	public static Bitmap overlay(Bitmap inBitmap, Bitmap inOverlayBitmap) {
		Bitmap bmOverlay = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(inBitmap, new Matrix(), null);
	    // Drawn at the origin without scaling, so an overlay larger than the base is cropped and a
	    // smaller one covers only the top-left area.
	    canvas.drawBitmap(inOverlayBitmap, 0, 0, null);
	    
	    return bmOverlay;
	}
	
	public static Bitmap addColorBackgroundToBitmap(Bitmap inBitmap , int inBackgroundColor) {
	    Bitmap bmp = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
	    Canvas canvas = new Canvas(bmp);
	    // The color fills the whole bitmap first, so transparent or partly transparent pixels of
	    // the source show it through.
	    canvas.drawColor(inBackgroundColor);
	    canvas.drawBitmap(inBitmap, 0, 0, null);
	    
	    return bmp;
	}
	
	public static byte[] getBytes(Bitmap inBitmap, Bitmap.CompressFormat inFormat, int inQuality) {
		ByteArrayOutputStream stream = null;
		
		try {
			stream = new ByteArrayOutputStream();
			inBitmap.compress(inFormat, inQuality, stream);
			stream.flush();
			
			// Quality is passed straight to Bitmap.compress, which ignores it for lossless formats
			// such as PNG.
			return stream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Error getting Bitmap bytes", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					throw new RuntimeException("Error closing stream", e);
				}
			}
		}
	}
}
