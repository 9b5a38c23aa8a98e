package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file as a JSON array of its items and
 * reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.takbir_mp3_takbiran_offline.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.";
    /**
     * Not the service's download notification id, so that this one ending leaves that one shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, as Android 8 and
     * later ask; it leaves it when it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Without a registered map the file is left untouched and ERROR is reported.
        String result = "ERROR";
        if (map != null) {
            try {
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Unlike the loader, this broadcast carries no MERGE_AND_DELETE flag.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the services that AudioCacheService starts for the foreground, on its
     * channel.
     */
    static void showNotification(Service service) {
        // The saver and the updater share this id, so they show one notification and a second
        // startForeground only replaces it.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    static void write(File file, AudioCacheMap map) throws IOException, JSONException {
        final JSONArray items = new JSONArray();
        // Items are written least recently used first. The loader adds them back in file order,
        // which rebuilds the same recency order.
        for (CacheItem item : map.itemsInOrder()) {
            items.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("available", item.available));
        }
        // FileOutputStream truncates the file before writing.
        try (OutputStream out = new FileOutputStream(file)) {
            // UTF-8, the encoding the loader decodes with.
            out.write(items.toString().getBytes("UTF-8"));
        }
    }
}
