package com.ixdaria.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets other apps (a mail app sending an attachment) read files that this app wrote into its
 * cache directory, by name: content://<authority>/<file name>. Read-only; only files directly in
 * getCacheDir() are served. The manifest declares it with the authority from getAuthority and
 * grantUriPermissions="true".
 */
public class CachedFileProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".cachedfileprovider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getCachedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The display name and size, the columns that apps ask of an attachment.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getCachedFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }

        if (projection == null) {
            projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }

        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;

        return (mimeType != null) ? mimeType : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The file named by the URI's path, which must be an existing file directly in the cache
     * directory: names such as ".." or "a/b" are refused.
     */
    private File getCachedFile(Uri uri) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        if (fileName == null || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException("Not a cached file: " + uri);
        }

        File cacheDir;
        File file;
        try {
            cacheDir = getContext().getCacheDir().getCanonicalFile();
            file = new File(cacheDir, fileName).getCanonicalFile();
        } catch (IOException e) {
            FileNotFoundException notFound = new FileNotFoundException("Not a cached file: " + uri);
            notFound.initCause(e);
            throw notFound;
        }

        if (!cacheDir.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException("Not a cached file: " + uri);
        }

        return file;
    }
}
