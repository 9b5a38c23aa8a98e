package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (the app's private file FILENAME, written by AudioCacheSaver) into the map
 * registered under that name, registering a new one when none is, and reports LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.takbir_mp3_takbiran_offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.takbir_mp3_takbiran_offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A map already registered is filled in place, so the items it holds are kept and win over
        // the file's.
        final AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
        final AudioCacheMap map = (registered != null) ? registered
                : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result = "LOADED";
        try {
            read(getFileStreamPath(filename), map);
            // Registered only after a full read. A missing or unreadable file leaves no map under
            // this name, and the new map is dropped.
            if (registered == null) AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed unchanged, and false when the request lacks it, so the receiver can still decide
        // on merging.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Adds the items of the file that the map does not hold yet, through its setters so that a
     * listening service hears of their status.
     */
    static void read(File file, AudioCacheMap map) throws IOException, JSONException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            // Loops until read returns -1 at the end of the stream.
            for (int count; (count = in.read(buffer)) >= 0; ) {
                text.write(buffer, 0, count);
            }
        }
        final JSONArray items = new JSONArray(text.toString("UTF-8"));
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            final String uri = item.getString("uri");
            // An item the map already holds is never overwritten by the file.
            if (map.isLoaded(uri)) continue;
            // Path and availability are set before the status because only setStatus calls the
            // status listener, and the listener should find the item complete. A JSON error
            // partway through leaves the items read so far in the map.
            map.setFilePath(uri, item.getString("path"));
            map.setAvailable(uri, item.getBoolean("available"));
            map.setStatusProgress(uri, item.getInt("progress"), CacheItem.CacheStatus.valueOf(item.getString("status")));
        }
    }
}
