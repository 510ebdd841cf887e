/*
 * Bitmap memory cache keyed by string, shared as a lazily created singleton. Capacity is counted
 * in kilobytes: 50 * 1024 KB or one eighth of the heap limit, whichever is smaller. put and get
 * are synchronized.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Bitmap;
import android.util.LruCache;

public class LruCacheHelper {

    private static LruCacheHelper mInstance = null;
    private LruCache<String, Bitmap> mMemCache;

    private static final int CACHE_SIZE = 50 * 1024;

    public static LruCacheHelper newInstance() {
        if(mInstance == null) {
            mInstance = new LruCacheHelper();
        }

        return mInstance;
    }

    private LruCacheHelper() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024);
        int cacheSize = CACHE_SIZE;
        // Example: a 256 MB heap limit gives maxMemory = 262144 KB. An eighth of that is 32768,
        // which is below 51200, so the cache holds 32768 KB.
        if(cacheSize > maxMemory/8) {
            cacheSize = maxMemory/8;
        }

        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entry sizes are measured in KB to match the capacity unit. Integer division
                // counts a bitmap under 1 KB as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    synchronized public Bitmap put(String key, Bitmap value) {
        return mMemCache.put(key, value);
    }

    synchronized public Bitmap get(String key) {
        return mMemCache.get(key);
    }
}
