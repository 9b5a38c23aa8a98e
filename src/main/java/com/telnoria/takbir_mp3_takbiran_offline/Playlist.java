/*
 * Holds a playlist's fields and tracks, plus two builders for it. PlaylistLoader reads or writes
 * the whole playlist as one JSON object in an app-private file, with a save timestamp. It tracks
 * its progress in a volatile state that another thread can set to CANCELLED. Expander fills a
 * playlist from parallel arrays with the same kind of cancellable state. Both check the state
 * between tracks, so a cancel takes effect before the next track is added.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks; PlaylistLoader reads and saves it as JSON in an app-private file,
 * Expander builds one from the bundled track arrays.
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public final List<AudioItem> items = new ArrayList<>();

    /**
     * Reads a playlist (PlaylistLoader()) or saves one (PlaylistLoader(Playlist)). The managers set
     * state to CANCELLED from the main thread while the worker thread reads.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the loop in read.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == State.PENDING; }

        public boolean isRunning() { return state == State.RUNNING; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean hasFailed() { return state == State.FAILED; }

        /**
         * Throws FileNotFoundException when the file is absent, IOException when it can't be read
         * or parsed; returns early, leaving state CANCELLED, when cancelled.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1; the whole file is buffered before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                // Absent keys read as null. save leaves out null fields, since put with a null
                // value removes the key, so those fields come back as null.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.album = json.optString("album", null);
                read.artist = json.optString("artist", null);
                read.genre = json.optString("genre", null);
                // items and timestamp are required. A missing one throws JSONException, which is
                // rethrown as IOException, and the state ends FAILED.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // On cancel the method returns with state CANCELLED, and the loader's playlist
                    // and timestamp are unchanged.
                    if (isCancelled()) return;
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("title", null), item.optString("path", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only once every track has been parsed.
                playlist = read;
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception that left the state RUNNING marks it FAILED; FINISHED and
                // CANCELLED are kept.
                if (state == State.RUNNING) state = State.FAILED;
            }
        }

        /**
         * Null from a no-argument loader until a read finishes; otherwise the playlist that was
         * given or read.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with now as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The saved timestamp is also kept on the loader for the caller.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("genre", playlist.genre).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types;
     * cancel stops expand from the main thread.
     */
    public static class Expander {

        private final Playlist playlist = new Playlist();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        public String description;
        public String album;
        public String artist;
        public String genre;

        public Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** Adds one track per file, taking the same index of each array. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.State.RUNNING;
            // Every array must be at least as long as files. A cancel stops the loop before the
            // next track, and the tracks already added are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Only a run that was not cancelled becomes FINISHED.
            if (isRunning()) state = PlaylistLoader.State.FINISHED;
            return this;
        }

        /**
         * Copies the public metadata fields at call time, so they must be set before build. Each
         * call returns the same Playlist instance.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() { state = PlaylistLoader.State.CANCELLED; }

        public boolean isCancelled() { return state == PlaylistLoader.State.CANCELLED; }

        public boolean isRunning() { return state == PlaylistLoader.State.RUNNING; }

        public boolean isPending() { return state == PlaylistLoader.State.PENDING; }
    }
}
