package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * Told the tags read from a track's file, or null when it has none.
 */
public interface TrackInfoListener {
    /**
     * Called on the main thread when TrackInfo.Reader reports.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
