/*
 * Static helpers that read and write files in the app's private internal storage through a
 * Context, wrapping IOExceptions in RuntimeExceptions. The string and byte readers first check
 * that the file exists and return null when it doesn't, while the bitmap reader throws instead.
 * Writes go through openFileOutput in MODE_PRIVATE, so each write replaces the whole file.
 */
package com.ixdaria.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private static final Logger logger = LoggerFactory.getLogger("FileUtils");
	
	public static void writeStringToFile(String string, String filename, Context context) {
		// Encodes with the platform default charset, as String.getBytes() does with no argument.
		writeBytesToFile(string.getBytes(), filename, context);
	}
	
	public static BitmapDrawable readBitmapFromFile(String filename, Context context) {
		BitmapDrawable returnValue = null;
		
		FileInputStream in = null;
		 
		try {
			in = context.openFileInput(filename);
			
			// Decodes the stream into a bitmap, with the resources supplying the display density.
			returnValue = new BitmapDrawable(context.getResources(), in);
		} catch (FileNotFoundException e) { 
			throw new RuntimeException("Couldn't read file", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new RuntimeException("Error reading bitmap from file", e);
			}
		}
		
		return returnValue;
	}
	
	public static OutputStream writeBytesToFile(byte[] data, String filename, Context context) {
		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE truncates any existing file, so earlier contents are not kept.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			
			fos.write(data);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't save file", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				throw new RuntimeException("Error writing bytes to file", e);
			}
		}
		
		return fos;
	}
	
	public static String readFileToString(String filename, Context context) {
		if (!context.getFileStreamPath(filename).exists()) {
			return null;
		}
		
		FileInputStream in = null;
		
		try {
			in = context.openFileInput(filename);
			StringBuilder sb = new StringBuilder();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			 
			String line;
			 
			// readLine drops line terminators and lines are joined with no separator, so a file
			// holding "a" and "b" on two lines reads back as "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			 
			return sb.toString();
		} catch (IOException e) { 
			throw new RuntimeException("Error reading file", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new RuntimeException("Error reading file to string", e);
			}
		}
	}
	
	public static byte[] readFileToBytes(String filename, Context context) {
		if (!context.getFileStreamPath(filename).exists()) {
			return null;
		}
		
		FileInputStream in = null;
		 
		try {
			in = context.openFileInput(filename);
			 
			// Reads the whole stream into memory in one array.
			return IOUtils.toByteArray(in);
		} catch (IOException e) { 
			throw new RuntimeException("Error reading file", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				throw new RuntimeException("Error reading file to string", e);
			}
		}
	}
	
	public static long getLastModified(String filename, Context context) {
		// java.io.File.lastModified returns 0 when the file doesn't exist, so 0 stands for a
		// missing file here.
		return context.getFileStreamPath(filename).lastModified();
	}
}
