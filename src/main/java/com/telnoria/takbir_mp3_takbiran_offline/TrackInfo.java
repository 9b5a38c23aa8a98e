package com.telnoria.takbir_mp3_takbiran_offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The tags of a track's file: artist, album and year.
 */
public class TrackInfo {

    /**
     * Any one of these may be null. They are never all null.
     */
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at the given path off the main thread and tells the listener on
     * the main thread; null when the file has none of them or cannot be read.
     */
    public static class Reader extends AsyncTask<String, Void, TrackInfo> {

        private final TrackInfoListener listener;

        public Reader(TrackInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path that cannot be opened throws a RuntimeException, and the listener then
                // gets null.
                retriever.setDataSource(paths[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                if (artist == null && album == null && year == null) return null;
                return new TrackInfo(artist, album, year);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // Errors from release are ignored so they never replace the result.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // listener must not be null. This runs on the main thread.
            listener.onTrackInfo(trackInfo);
        }
    }
}
