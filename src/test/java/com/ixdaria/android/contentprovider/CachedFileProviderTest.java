package com.ixdaria.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ixdaria.dependencies.DependencyInjector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the provider finds the file a content:// URI names: a file directly in the cache directory,
 * and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedFileProviderTest {

    private ContentResolver resolver;
    private File cacheDir;
    private String authority;

    @Before
    public void setUp() {
        // The authority is taken from the provider itself, so the URIs built here match what it is
        // registered under.
        authority = CachedFileProvider.getAuthority(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CachedFileProvider.class, authority);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    /**
     * The path is appended as given, so callers pass it already encoded; a raw slash in it makes
     * two path segments.
     */
    private Uri uri(String encodedPath) {
        return Uri.parse("content://" + authority + "/" + encodedPath);
    }

    /**
     * Both reads must refuse: reaching fail inside the try means a stream was opened, and the
     * query must return no cursor.
     */
    private void assertRefused(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            fail("served " + uri);
        } catch (FileNotFoundException expected) {
            // refused
        }
        assertNull(resolver.query(uri, null, null, null, null));
    }

    @Test
    public void aCachedFileIsServedByNameWithItsNameSizeAndType() throws Exception {
        // 26 bytes of UTF-8 JSON, which is the SIZE the query is expected to report.
        Files.write(new File(cacheDir, "debugInfo.txt").toPath(), "{\"AppPlatform\": \"android\"}".getBytes(StandardCharsets.UTF_8));

        Uri uri = uri("debugInfo.txt");
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("{\"AppPlatform\": \"android\"}", IOUtils.toString(in, StandardCharsets.UTF_8));
        }

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("debugInfo.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(26, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", resolver.getType(uri));
    }

    @Test
    public void onlyExistingFilesDirectlyInTheCacheDirectoryAreServed() throws Exception {
        File subDir = new File(cacheDir, "sub");
        subDir.mkdirs();
        Files.write(new File(subDir, "chatMessages.txt").toPath(), "hidden".getBytes(StandardCharsets.UTF_8));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(filesDir, "help2.html").toPath(), "private".getBytes(StandardCharsets.UTF_8));

        // The file exists only under sub, not at the top level, so the bare name names nothing.
        assertRefused(uri("chatMessages.txt"));
        assertRefused(uri("sub/chatMessages.txt"));
        // The name of an existing directory is refused too.
        assertRefused(uri("sub"));
        // One path segment that climbs out of the cache directory.
        assertRefused(uri(Uri.encode("../" + filesDir.getName() + "/help2.html")));
        // An empty path names no file.
        assertRefused(uri(""));
    }
}
