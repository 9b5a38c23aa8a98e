/*
 * Resolves one uri to a MediaItem for one listener. A file the cache service already stores is
 * returned at once. Otherwise the loader registers itself for the cache's local broadcasts, asks
 * the service to download, and answers from the first broadcast that ends the request for its uri.
 * It unregisters before calling the listener, so it answers once.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Makes a track playable: a file the cache holds is handed over at once, else the cache downloads
 * it and the loader answers from the cache's broadcasts for that uri.
 */
public class MediaItemLoader extends BroadcastReceiver {

    public interface ResultListener {
        void onResult(MediaItem mediaItem);

        // -1: the download could not start, -2: it was cancelled, -3: it failed
        void onError(String mediaid, int errorid);
    }

    private static final String PREFIX = "com.example.takbir_mp3_takbiran_offline.";

    private final Context context;
    private final AudioCacheService cacheService;
    private final String uri;
    private final ResultListener listener;

    public MediaItemLoader(Context context, AudioCacheService cacheService, String uri, ResultListener listener) {
        this.context = context;
        this.cacheService = cacheService;
        this.uri = uri;
        this.listener = listener;
    }

    public void load() {
        if (cacheService.isStored(uri)) {
            listener.onResult(new MediaItem(uri, cacheService.getFilePath(uri)));
            return;
        }
        // CATEGORY_DEFAULT is needed because the cache's broadcasts carry that category. The
        // receiver is registered before the download is asked for, so it is in place for the
        // answers.
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A refused download ends the load at once with -1.
        if (!cacheService.download(uri, false, false, null)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onError(uri, -1);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // STATUS_CHANGE names its uri in extra.FILE. Only ERROR and CANCELLED end the load; other
        // statuses, such as DOWNLOADING, leave the loader waiting.
        if (action.endsWith(".STATUS_CHANGE")) {
            if (!uri.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) return;
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            if ("ERROR".equals(status)) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onError(uri, -3);
            } else if ("CANCELLED".equals(status)) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onError(uri, -2);
            }
        } else if (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onResult(new MediaItem(uri, intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }
}
