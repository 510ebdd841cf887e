/*
 * Singleton cache of Boolean values keyed by string, with synchronized put and get. The sizeOf
 * override defers to LruCache's default, which counts each entry as 1. The cache therefore keeps
 * up to 51200 entries before it evicts the least recently used.
 */
package cn.com.milania.magnitymx.media;

import android.util.LruCache;

public class LruQueryCacheHelper {

    private static LruQueryCacheHelper mInstance = null;
    private LruCache<String, Boolean> mMemCache;

    private static final int CACHE_SIZE = 50 * 1024;

    public static LruQueryCacheHelper newInstance() {
        if(mInstance == null) {
            mInstance = new LruQueryCacheHelper();
        }
        return mInstance;
    }

    private LruQueryCacheHelper() {
        int cacheSize = CACHE_SIZE;
        mMemCache = new LruCache<String, Boolean>(cacheSize) {
            @Override
            protected int sizeOf(String key, Boolean value) {
                return super.sizeOf(key, value);
            }
        };
    }

    synchronized public Boolean put(String key, Boolean value) {
        return mMemCache.put(key, value);
    }

    synchronized public Boolean get(String key) {
        return mMemCache.get(key);
    }
}
