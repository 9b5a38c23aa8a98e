package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track's local file with MediaPlayer; when it ends, goes on to the next track of the
 * playlist that the managers handed over whose file the cache already holds, else stops.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY = "com.telnoria.takbir_mp3_takbiran_offline.AudioService.action.PLAY";
    public static final String EXTRA_MEDIA_ID = "com.telnoria.takbir_mp3_takbiran_offline.AudioService.extra.MEDIA_ID";
    public static final String EXTRA_PATH = "com.telnoria.takbir_mp3_takbiran_offline.AudioService.extra.PATH";
    public static final String EXTRA_CACHE_FILENAME = "com.telnoria.takbir_mp3_takbiran_offline.AudioService.extra.CACHE_FILENAME";

    /** Set by the managers' worker threads, read on the main thread. */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String mediaId;
    private String playingPath;
    private String cacheFilename;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // Each PLAY replaces the cache file used to find the next track.
            cacheFilename = intent.getStringExtra(EXTRA_CACHE_FILENAME);
            play(intent.getStringExtra(EXTRA_MEDIA_ID), intent.getStringExtra(EXTRA_PATH));
        }
        // Not restarted after its process is killed.
        return START_NOT_STICKY;
    }

    private void play(String mediaId, String path) {
        this.mediaId = mediaId;
        playingPath = path;
        try {
            // reset is required before setDataSource on a player that has already played.
            player.reset();
            player.setDataSource(path);
            // prepare blocks the main thread; the data source is a local file.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is handled here, and the service then stops.
            stop();
        }
    }

    private void stop() {
        playingPath = null;
        stopSelf();
    }

    /** Plays the first stored track after the one that ended (the one whose path is its media id). */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Read once so the loop walks a single playlist, even though worker threads may swap it.
        Playlist current = playlist;
        AudioCacheMap cache = AudioCacheService.getCacheMap(cacheFilename);
        if (current != null && cache != null) {
            boolean after = false;
            for (AudioItem item : current.items) {
                // Tracks whose file the cache lacks are skipped. E.g. playlist A, B, C, A ended, B
                // not stored, C stored: C plays.
                if (after && cache.isStored(item.path)) {
                    play(item.path, cache.getFilePath(item.path));
                    return;
                }
                // Set after the check so the ended track is not replayed. After the last track, or
                // when the id is not in the playlist, playback stops.
                after = after || item.path.equals(mediaId);
            }
        }
        stop();
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new binder holding this service on every bind.
        return new ServiceBinder<>(this);
    }
}
