/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, builds an expanded playlist from string-array resources, and saves a playlist to a
 * file. Each outcome goes out as a local broadcast whose action begins with the common prefix.
 * Each status change is written both to a volatile field and to private shared preferences, so
 * other components can query it through the static readStatus-based checks without binding. The
 * latest loaded or expanded playlist lives in a static field that callers share. A cancel intent
 * is handled in onStartCommand on the main thread: it sets a flag and marks the active loader or
 * expander cancelled, and the worker checks this once its step returns.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612594968_53f39609c7_PlaylistManager extends IntentService {

    // Intent actions:
    private static final String ACTION_LOAD = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PREFIX = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // Intent extras:
    private static final String EXTRA_PREFIX = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int arithmetic. It applies only
     * when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread. onDestroy reads it to decide whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so the main thread can reach the running loader or
     * expander and cancel it while the worker is still blocked in read, save or expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by the cancel path. Once true, it stays true for this service instance: a later
     * expand intent stops before starting, and a later load reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * getter and setter. A successful load or expand replaces it, and a save intent writes
     * whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1612594968_53f39609c7_PlaylistManager() {
        super("Audioplayer_1612594968_53f39609c7_PlaylistManager");
    }

    /**
     * Both the action constants and the broadcast constants start with this string, so a receiver
     * can match any of them by prefix. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context,
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1612594968_53f39609c7_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1612594968_53f39609c7_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1612594968_53f39609c7_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so the file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1612594968_53f39609c7_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because onStartCommand runs at once on the main thread, while
     * onHandleIntent would only reach the cancel intent after the current work ends. The intent is
     * still passed to super, which queues it, and onHandleIntent then ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    public void onDestroy() {
        // An in-progress save is left alone: the loader is also used for saving, and marking it
        // cancelled would interrupt the write. The expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so that a reassignment of the static field during expansion
                // does not change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so the later
                    // getStringArray call throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the extra to be true and the filename not to be "". A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that arrived while an
                    // earlier intent was running skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before expand runs, so a cancel request
                                // can reach it mid-expansion.
                                expander = new Playlist.Expander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.album = playlist.album;
                                    expander.artist = playlist.artist;
                                    expander.genre = playlist.genre;
                                    // The four arrays are passed side by side, while description,
                                    // album, artist and genre are copied from the current
                                    // playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so a receiver that calls
                            // getCurrentPlaylist on this broadcast, or a following save intent,
                            // sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to identify, so the error
                    // broadcast carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the load returns. An expander left cancelled by an
                // earlier expand intent also makes this load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        if (playlist != null) {
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell a stale file from a missing or
                        // unreadable one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() handles the ACTION_CANCEL
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so the cancel path can mark it cancelled while read is still
        // running.
        loader = new Playlist.PlaylistLoader(); // should never be null
        if (loader != null) {
            try {
                // Taken before read, so the age is measured from the start of loading.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // The following doesn't occur if something went wrong or loading was cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a one-day limit, a timestamp one hour old gives an age of 3,600,000 and
                    // the file is loaded. A timestamp 25 hours old, or one in the future (negative
                    // age), marks it STALE and returns null.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input fails with an error broadcast before any file is touched.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field for saving. Because status is SAVING at this point, onDestroy
        // does not cancel this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { // should never be null
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Both the field and the preferences are updated, so broadcastError, which reads the field,
     * and readStatus, which reads the preferences, see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences("com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously rather than in the background, so a readStatus call
                // made right after sees the new value. It blocks only the worker thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612594968_53f39609c7.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            // The default applies only when the key is missing. A stored name that matches no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
