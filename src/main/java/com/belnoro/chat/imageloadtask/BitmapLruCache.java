package com.belnoro.chat.imageloadtask;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps in memory, weighed by their byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    /**
     * @param maxSize the most bytes of bitmaps kept
     */
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Weighing by bytes makes maxSize a byte budget rather than a count of bitmaps.
        return value.getByteCount();
    }
}
