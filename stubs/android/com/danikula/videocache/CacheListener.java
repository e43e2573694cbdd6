package com.danikula.videocache;

import java.io.File;

/**
 * Stands in for AndroidVideoCache's (com.danikula.videocache) listener of a URL's cache progress.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
