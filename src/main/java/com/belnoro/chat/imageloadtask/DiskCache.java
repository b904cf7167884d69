/*
 * Lets callers read and write bitmaps by URL on top of DiskLruCache. The key method turns each URL
 * into a fixed-length hex name, get decodes the entry's first value, and put encodes a bitmap as
 * PNG into that value. Only index 0 is used, so the valueCount given to open must be at least 1.
 */
package com.belnoro.chat.imageloadtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps on disk, kept by DiskLruCache under the MD5 of their URL.
 */
public class DiskCache {

    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * The bitmap stored for the URL, or null when there is none.
     */
    public Bitmap get(String url) throws IOException {
        // The snapshot is closed in finally so its stream is released even if decoding throws;
        // data that does not decode yields null, just like a miss.
        DiskLruCache.Snapshot snapshot = cache.get(key(url));
        if (snapshot == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } finally {
            snapshot.close();
        }
    }

    /**
     * Stores the bitmap as PNG; nothing is written while another write of the same URL runs.
     */
    public void put(String url, Bitmap bitmap) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key(url));
        if (editor == null) {
            return;
        }
        boolean written;
        // The stream is closed before commit or abort, because the editor's file must be complete
        // when it is published.
        OutputStream out = editor.newOutputStream(0);
        try {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        // A failed compress aborts the edit, so a partly written file never becomes an entry that
        // get could read.
        if (written) {
            editor.commit();
        } else {
            editor.abort();
        }
        // Flushing writes the journal now, so the stored entry is still known after the process
        // ends.
        cache.flush();
    }

    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so a digest whose first byte is 0 still gives 32 hex
            // digits and every key has the same length.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps a checked exception that
            // cannot occur there.
            throw new IllegalStateException(e);
        }
    }
}
