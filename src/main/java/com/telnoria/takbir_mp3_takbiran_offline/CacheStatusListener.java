package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * Something that hears about the status changes of cache items.
 */
public interface CacheStatusListener {

    interface CacheStatusCallback {
        /**
         * status is the new state of the item named by id.
         */
        void onStatusChanged(String id, CacheItem.CacheStatus status);
    }
}
