/*
 * Exercises FileCache with the local HTTP server and app from OfferFlowHarness: a full download,
 * lookup and removal, then the ways an entry gets dropped (a missing file, a failed write, an
 * undecodable image), and the trim that initialize runs.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image cache on external storage, with its database of entries. Native graphics, so that
 * a broken file really fails to decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileCacheTest extends OfferFlowHarness {

    private String logoUrl() {
        // The loopback address and the server's port, so the download never leaves the machine.
        return "http://127.0.0.1:" + server.getPort() + "/logo.png";
    }

    @Test
    public void downloadsCachesAndLooksUpAnImage() throws Exception {
        FileCache cache = FileCache.getInstance();
        assertFalse(cache.isCached(logoUrl()));
        assertTrue(cache.downloadAndCache(logoUrl()));
        assertTrue(cache.isCached(logoUrl()));
        assertTrue(new File(cache.getCachedPath(logoUrl())).length() > 0);
        assertNotNull(BitmapFactory.decodeStream(cache.openStream(logoUrl())));
        cache.removeEntry(logoUrl());
        assertFalse(cache.isCached(logoUrl()));
    }

    @Test
    public void brokenEntriesAreDropped() throws Exception {
        FileCache cache = FileCache.getInstance();
        assertTrue(cache.saveStream(new ByteArrayInputStream(new byte[] { 1 }), "http://gone/"));
        // Removing the file behind the cache's back must make both lookups report the entry as
        // gone.
        new File(cache.getCachedPath("http://gone/")).delete();
        assertFalse(cache.isCached("http://gone/"));
        assertNull(cache.getCachedPath("http://gone/"));

        assertTrue(cache.saveStream(new ByteArrayInputStream(new byte[] { 1 }), "http://cut/"));
        File cut = new File(cache.getCachedPath("http://cut/"));
        InputStream dropped = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection dropped");
            }
        };
        // A stream that fails on its first read makes the second save fail, and the file from the
        // first save is expected to be removed along with the entry.
        assertFalse(cache.saveStream(dropped, "http://cut/"));
        assertNull(cache.getCachedPath("http://cut/"));
        assertFalse(cut.exists());

        // Bytes that are not an image are stored under the logo URL; the view is expected to end
        // up with a bitmap and the bad entry to leave the cache.
        cache.saveStream(new ByteArrayInputStream("not a picture".getBytes()), logoUrl());
        AsyncImageView view = new AsyncImageView(app);
        view.loadImage(logoUrl());
        ImageView image = (ImageView) view.getChildAt(0);
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertNull(cache.getCachedPath(logoUrl()));
    }

    @Test
    public void trimEmptiesTheTempDirAndDropsTheLeastRecentlyUsedPast30MiB() throws Exception {
        // A stray file in the cache's temp directory, named after the class, which the next
        // initialize must delete.
        File leftover = new File(new File(app.getExternalCacheDir(), FileCache.class.getName() + ".temp"), "part");
        assertTrue(leftover.createNewFile());
        FileCache cache = FileCache.getInstance();
        // Three 12 MiB entries make 36 MiB, over the 30 MiB limit; the pauses give each save and
        // read a distinct time, and reading a after b was written leaves b least recently used.
        byte[] twelveMiB = new byte[12 * 1024 * 1024];
        cache.saveStream(new ByteArrayInputStream(twelveMiB), "a");
        Thread.sleep(5);
        cache.saveStream(new ByteArrayInputStream(twelveMiB), "b");
        Thread.sleep(5);
        cache.getCachedPath("a");
        Thread.sleep(5);
        cache.saveStream(new ByteArrayInputStream(twelveMiB), "c");
        // Re-initializing runs the trim: dropping b leaves 24 MiB, so a and c stay.
        FileCache.initialize(app);
        cache = FileCache.getInstance();
        assertFalse(leftover.exists());
        assertNotNull(cache.getCachedPath("a"));
        assertNull(cache.getCachedPath("b"));
        assertNotNull(cache.getCachedPath("c"));
    }
}
