package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes a download that belongs to another cache file than the current one into that file's map
 * (registered, else read from the file) as stored and DOWNLOADED, saves the file and reports SAVED
 * or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.takbir_mp3_takbiran_offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.takbir_mp3_takbiran_offline.extra.KEY";
    private static final String EXTRA_PATH = "com.example.takbir_mp3_takbiran_offline.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like AudioCacheSaver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            // A registered map is updated in place so the change is not lost to the copy in
            // memory. Otherwise the map is read from the file and registered for later requests.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // Only a missing file is passed over. Any other read error goes to the outer
                    // catch, and then nothing is registered or written.
                    AudioCacheLoader.read(getFileStreamPath(filename), map);
                } catch (FileNotFoundException ignored) {
                    //  a file not saved yet starts empty
                }
                AudioCacheService.registerCacheMap(filename, map);
            }
            // Path and availability are set before the status, so the status listener sees an item
            // that is already stored.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written here directly rather than through AudioCacheSaver's service.
            AudioCacheSaver.write(getFileStreamPath(filename), map);
            result = "SAVED";
        } catch (IOException | JSONException ignored) {
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies back all the request's extras so the receiver can tell which download the result
        // is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
