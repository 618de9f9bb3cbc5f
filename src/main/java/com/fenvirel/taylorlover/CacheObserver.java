package com.fenvirel.taylorlover;

/**
 * Something that watches the bound cache service. The audio screen only ever clears its field of
 * this type, when the cache service disconnects; nothing in the app registers one.
 */
public interface CacheObserver {
}
