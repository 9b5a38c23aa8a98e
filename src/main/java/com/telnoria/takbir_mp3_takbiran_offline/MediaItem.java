package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * A playable track: its media id (the track's uri) and the local file that holds it.
 */
public class MediaItem {

    public final String mediaId;
    public final String path;

    public MediaItem(String mediaId, String path) {
        // mediaId is the track's uri, and path is where its file lies locally.
        this.mediaId = mediaId;
        this.path = path;
    }
}
