/*
 * Keeps a size-limited cache of downloaded files on external storage, indexed by url in
 * CacheDatabase. initialize builds the single instance, which checks the write permission, listens
 * for media mount and removal broadcasts and recomputes the storage flags and cache directory on
 * each one. saveStream and downloadAndCache write files, and getCachedPath, isCached and
 * openStream read them; every lookup refreshes the entry's access time. trimCache empties the temp
 * folder and evicts the least recently accessed files once the cache folder passes 30 MiB.
 */
package com.elvalin.sdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for managing cache files.
 */
public final class FileCache {
    /**
     * Both folder names are the fully qualified class name plus a suffix, and both are created
     * under cacheDir.
     */
    private static final String cacheSubdir = FileCache.class.getName() + ".cache";
    private static final String tempSubdir = FileCache.class.getName() + ".temp";
    /**
     * Free space below 100 MiB (104,857,600 bytes) makes saveStream trim after a write. trimCache
     * shrinks the cache folder to 30 MiB (31,457,280 bytes).
     */
    private static final int MIN_FREE_SPACE = 100 * 1024 * 1024;
    private static final int MAX_CACHE_SIZE = 30 * 1024 * 1024;
    private static FileCache instance;
    private final Context appContext;
    private final CacheDatabase database;
    private String cacheDir;
    /**
     * Both flags and cacheDir are recomputed by refreshState at construction and on each media
     * broadcast.
     */
    boolean storageAvailable = false, storageWritable = false;
    /**
     * This is fixed at construction; if WRITE_EXTERNAL_STORAGE is not granted, mounted storage is
     * treated as read-only.
     */
    boolean canWriteStorage;

    /**
     * This is null until initialize runs. Each initialize call replaces the instance and registers
     * another receiver.
     */
    public static FileCache getInstance() {
        return instance;
    }

    public static void initialize(Context appContext) {
        instance = new FileCache(appContext);
    }

    private FileCache(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        int perm = this.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWriteStorage = perm == PackageManager.PERMISSION_GRANTED;
        database = new CacheDatabase(this.appContext);
        BroadcastReceiver mediaListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshState();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        this.appContext.registerReceiver(mediaListener, intentFilter);
        refreshState();
    }

    private void refreshState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageAvailable = true;
            storageWritable = canWriteStorage;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            storageAvailable = true;
            storageWritable = false;
        } else {
            storageWritable = storageAvailable = false;
        }
        cacheDir = resolveCacheDir();
        // Folders are created and trimmed only when storage is writable, while read-only storage
        // still allows lookups through storageAvailable.
        if (storageWritable && cacheDir != null) {
            File f = new File(cacheDir, cacheSubdir);
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(cacheDir, tempSubdir);
            if (!f.exists()) {
                f.mkdirs();
            }
            trimCache();
        }
    }

    private String resolveCacheDir() {
        File cacheDir = null;
        try {
            // getExternalCacheDir is called by reflection. Any failure, such as the method being
            // absent, falls back to the same path built by hand under the external storage root,
            // and the result is null if the method returns null.
            cacheDir = (File) Context.class.getMethod("getExternalCacheDir").invoke(appContext);
        } catch (Throwable e) {
            cacheDir = new File(String.format("%1$s/Android/data/%2$s/cache", Environment.getExternalStorageDirectory(),
                    appContext.getPackageName()));
        }
        return cacheDir == null ? null : cacheDir.getAbsolutePath();
    }

    /**
     * Returns true when less than MIN_FREE_SPACE bytes are free on external
     * storage.
     */
    @SuppressWarnings("deprecation")
    public boolean isLowOnSpace() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The cast to long comes before the multiplication so that large volumes don't overflow
        // int. For example, 25,000 blocks of 4096 bytes give 102,400,000 bytes, which counts as
        // low.
        long size = (long) fs.getAvailableBlocks() * fs.getBlockSize();
        return size < MIN_FREE_SPACE;
    }

    /**
     * Empties the temp dir and, if the cache exceeds MAX_CACHE_SIZE, deletes
     * the least recently accessed entries until it doesn't.
     */
    private void trimCache() {
        if (cacheDir == null) {
            return;
        }
        clearDirectory(new File(cacheDir, tempSubdir));
        File root = new File(cacheDir, cacheSubdir);
        long cacheSize = 0;
        String[] fileList = root.list();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                File f = new File(root, fileList[i]);
                cacheSize += f.length();
            }
        }
        // Only files directly inside the cache folder are counted. At exactly 30 MiB this test
        // fails, but the loop below deletes nothing because it needs more than the limit.
        if (cacheSize < MAX_CACHE_SIZE) {
            return;
        }
        Cursor cursor = database.queryEntries();
        List<String> toDelete = new ArrayList<String>();
        // Entries come oldest access first. With 33 MiB cached and the two oldest files at 2 MiB
        // and 4 MiB, both are removed and 27 MiB remains. If a row throws, the exception is
        // printed and the loop goes on, and rows are deleted only after the cursor is closed.
        while (cacheSize > MAX_CACHE_SIZE && cursor.moveToNext()) {
            try {
                toDelete.add(cursor.getString(0));
                File f = new File(cursor.getString(1));
                cacheSize -= f.length();
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        for (String url : toDelete) {
            database.deleteEntry(url);
        }
    }

    public void removeEntry(String url) {
        // A null path, from unmounted storage or a url with no row, leaves nothing to remove.
        String path = getCachedPath(url);
        if (path == null) {
            return;
        }
        File f = new File(path);
        f.delete();
        database.deleteEntry(url);
    }

    private void clearDirectory(File dir) {
        String[] fileList = dir.list();
        if (fileList == null) {
            return;
        }
        for (String file : fileList) {
            try {
                File f = new File(dir, file);
                f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the stream into the file already cached for the url, or into a
     * new temporary file if there is none, and records it in the database.
     */
    public boolean saveStream(InputStream stream, String url) {
        if (!storageWritable || cacheDir == null) {
            return false;
        }
        File root = new File(cacheDir, cacheSubdir);
        File targetFile = null;
        String existingPath;
        // An existing entry is overwritten in place and its access time refreshed. Otherwise
        // createTempFile makes a new uniquely named file with prefix cache and suffix .cache in
        // the cache folder.
        if ((existingPath = database.findPathAndTouch(url)) != null) {
            targetFile = new File(existingPath);
        } else {
            try {
                targetFile = File.createTempFile("cache", ".cache", root);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (targetFile == null) {
            Log.e("FILECACHE", "cannot create temp file in: " + root.getAbsolutePath());
            return false;
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(targetFile);
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = stream.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.close();
            database.insertEntry(targetFile.getAbsolutePath(), url);
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is neither served nor left behind without a row.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e1) {
            }
            targetFile.delete();
            database.deleteEntry(url);
            return false;
        }
        // After a write, trimming runs only when free space is below 100 MiB; otherwise the 30 MiB
        // limit is applied when refreshState runs.
        if (isLowOnSpace()) {
            trimCache();
        }
        return true;
    }

    public boolean downloadAndCache(String url) {
        // An already cached url returns true without downloading. isCached also drops a row whose
        // file is gone, so a missing file is fetched again.
        if (!storageWritable || TextUtils.isEmpty(url)) {
            return false;
        }
        if (cacheDir == null) {
            return false;
        }
        if (isCached(url)) {
            return true;
        }
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        InputStream stream = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // For an HTTP error status, getInputStream throws IOException, which ends in false.
            stream = conn.getInputStream();
            // saveStream reads the stream to its end before the finally block disconnects and
            // closes it.
            return saveStream(stream, url);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Returns a FileInputStream associated with the url if it was already
     * cached, null otherwise.
     */
    public InputStream openStream(String url) {
        String path = getCachedPath(url);
        if (path == null) {
            return null;
        }
        FileInputStream ret = null;
        try {
            ret = new FileInputStream(new File(path));
        } catch (IOException e) {
            // If the file can no longer be opened, its row is dropped and null is returned.
            database.deleteEntry(url);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the local path associated with the url if it was already cached,
     * null otherwise.
     */
    public String getCachedPath(String url) {
        // Reading needs only mounted storage, not write access. The lookup also refreshes the
        // access time, so an entry that was just read is evicted later than older ones.
        if (!storageAvailable || cacheDir == null) {
            return null;
        }
        return database.findPathAndTouch(url);
    }

    /**
     * Returns true if there is a local file cached from the url.
     */
    public boolean isCached(String url) {
        if (!storageAvailable || cacheDir == null) {
            return false;
        }
        String path = database.findPathAndTouch(url);
        if (path != null && !new File(path).exists()) {
            path = null;
            database.deleteEntry(url);
        }
        return path != null;
    }

    @Override
    protected void finalize() throws Throwable {
        // The database is closed when the instance is garbage collected.
        database.close();
    }
}
