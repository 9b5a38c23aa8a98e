package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * The steps of a playlist manager's work, persisted so that other components can read them.
 */
public enum PlaylistStatus {
    /**
     * Persisted for other components to read, so keep the existing names and their order.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
