package tv.belsario.sdkutils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the images fetched by url, sized in kilobytes to an eighth of the memory the
 * app may use. The least recently used images go first.
 */
public class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    public static synchronized ImageCache getInstance() {
        if (null == sInstance) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    private ImageCache() {
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (null == getBitmapFromMemCache(key)) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
