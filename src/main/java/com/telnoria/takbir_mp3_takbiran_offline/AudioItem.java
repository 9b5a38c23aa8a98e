package com.telnoria.takbir_mp3_takbiran_offline;

/**
 * One track of a playlist; its path is the file's URL and the audio cache's key.
 */
public class AudioItem {

    public String title;
    /**
     * AudioService compares this with its media id to find the track that ended.
     */
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
