package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * One entry of an AudioCacheMap: the remote uri, the local file it is stored in and its state.
 */
public class CacheItem {

    /**
     * Fields default to an empty uri and path, status READY, progress 0 and not available.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri = "";
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean available;

    public CacheItem() {
    }

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * Returns a new instance on each call, never a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
