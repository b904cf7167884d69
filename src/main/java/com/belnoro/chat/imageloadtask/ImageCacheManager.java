/*
 * Caches bitmaps keyed by URL in two tiers: a memory LRU cache sized to one eighth of the maximum
 * heap, and a disk cache of up to 10 MB in an imageCache folder. A single shared instance is
 * created lazily through getInstance. put writes to a tier only when that tier has no entry for
 * the URL yet, and get checks memory first and falls back to disk only on a memory miss. If
 * opening the disk cache throws, the error is logged and only the memory tier is used.
 */
package com.belnoro.chat.imageloadtask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;

import java.io.File;
import java.io.IOException;

public class ImageCacheManager {
    //磁盘图片缓存大小
    private final int DISK_MAX_SIZE = 1024 * 1024 * 10;

    private static ImageCacheManager instance = null;

    private LruCache<String, Bitmap> memoryCache;

    private DiskCache diskCache;

    private ImageCacheManager() {
        //最大可用内存的八分之一，以字节为单位
        int memoryMaxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new BitmapLruCache(memoryMaxSize);
        int appVersion = getAppVersion(App.getAppCtx());
        File diskCacheDir = getDiskCacheDir(App.getAppCtx(), "imageCache");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        try {
            this.diskCache = DiskCache.open(diskCacheDir, appVersion, 1, DISK_MAX_SIZE);
        } catch (IOException e) {
            Logger.getInstance().error(ImageCacheManager.class, "CacheManager init execption", e);
        }
    }

    public static ImageCacheManager getInstance() {
        synchronized (ImageCacheManager.class) {
            if (null == instance) {
                synchronized (ImageCacheManager.class) {
                    instance = new ImageCacheManager();
                }
            }
        }
        return instance;
    }

    public void put(String url, Bitmap val) {
        if (AppUtil.checkNull(url) || AppUtil.checkNull(val)) {
            return;
        }
        if (!AppUtil.checkNull(memoryCache)) {
            // An existing memory entry for the URL is kept, so a second put with a different
            // bitmap for the same URL leaves the first one in place.
            if (AppUtil.checkNull(memoryCache.get(url))) {
                memoryCache.put(url, val);
            }
        }

        if (!AppUtil.checkNull(diskCache)) {
            try {
                if (AppUtil.checkNull(diskCache.get(url))) {
                    diskCache.put(url, val);
                }
            } catch (IOException e) {
                Logger.getInstance().error(ImageCacheManager.class, "Cache in disk exception", e);
                e.printStackTrace();
            }
        }
    }

    public Bitmap get(String url) {
        Bitmap cacheBitmap = null;
        if (!AppUtil.checkNull(memoryCache)) {
            if (!AppUtil.checkNull(memoryCache.get(url))) {
                cacheBitmap = memoryCache.get(url);
            }

        }
        // Disk is read only when memory returned nothing; a disk hit is returned but not copied
        // back into the memory cache.
        if (AppUtil.checkNull(cacheBitmap) && !AppUtil.checkNull(diskCache)) {
            try {
                if (!AppUtil.checkNull(diskCache.get(url))) {
                    cacheBitmap = diskCache.get(url);
                }
            } catch (IOException e) {
                Logger.getInstance().error(ImageCacheManager.class, "Cache in disk exception", e);
                e.printStackTrace();
            }
        }
        return cacheBitmap;
    }

    /**
     * 存储文件夹
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * 获取当前应用程序的版本号。
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to 1 when the package lookup throws, so the disk cache still gets a version
        // number.
        return 1;
    }

}
