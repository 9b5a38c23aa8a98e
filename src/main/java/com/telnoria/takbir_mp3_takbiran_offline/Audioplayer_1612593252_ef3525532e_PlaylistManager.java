/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step is recorded as a PlaylistStatus, both in mStatus and in SharedPreferences, and
 * each outcome is reported by a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from string-array
 * resources, using the static current playlist as its base. A save writes that static playlist.
 * Cancel requests come through onStartCommand on the main thread and set flags that the worker
 * checks once a load or expand returns.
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

public class Audioplayer_1612593252_ef3525532e_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.telnoria.takbir_mp3_takbiran_offline.Audioplayer_1612593252_ef3525532e.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "STATUS";
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any one service instance and is visible to callers. It is replaced on
     * each successful load or expand broadcast, and it is the input for later expand and save
     * intents.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.Expander mExpander;
    private volatile boolean mCancelled;
    private LocalBroadcastManager mBroadcaster;
    /**
     * Mirrors the last persisted status. onDestroy reads it to leave a save in progress alone, and
     * the error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    public Audioplayer_1612593252_ef3525532e_PlaylistManager() {
        super("Audioplayer_1612593252_ef3525532e_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612593252_ef3525532e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }


    /**
     * Returns null when the playlist is missing, stale, unreadable, cancelled or failed; in every
     * case except cancelled, a status is persisted first.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The time is taken before the read, so the age is measured against the moment
                // loading began.
                final long now = System.currentTimeMillis();
                mLoader.read(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    final long age = now - mLoader.timestamp;
                    // Example with maxage 86400000: a timestamp two hours old gives age 7200000,
                    // which is in range, so the playlist is accepted. A timestamp in the future
                    // gives a negative age, which counts as STALE. A maxage of 0 or less accepts
                    // any age.
                    if (maxage <= 0 || !(age < 0 || age > maxage)) {
                        playlist = mLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // FRESH is persisted and AudioService is notified here, before
                        // onHandleIntent decides whether to broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (mLoader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException x) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException x) {
                x.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // The success path already persisted FRESH, so status is null there and this does not
            // overwrite it.
            if (null != status) {
                updateStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, so any component with a context can call it, whether or not
     * the service is running. With no stored entry the result is UNKNOWN. valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            final String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Same as PREFIX, which is also the SharedPreferences file name, but with a trailing dot
     * appended.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, matching an expand that may
        // end with a save.
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand is cancelled on destroy, but a running save is left to finish.
        if (PlaylistStatus.SAVING != mStatus) {
            if (null != mLoader && (mLoader.isRunning() || mLoader.isPending())) {
                mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (null != mExpander && (mExpander.isRunning() || mExpander.isPending())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // one day
                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxage);
                // Any one of the three cancellation signals turns the outcome into
                // CANCELLED_LOADING. This holds even when loadPlaylist returned a playlist, which
                // by then has already gone to AudioService with FRESH persisted.
                if (!mCancelled && (null == mLoader || !mLoader.isCancelled()) && (null == mExpander || !mExpander.isCancelled())) {
                    if (null != playlist) {
                        broadcastPlaylist(ACTION_PLAYLIST_LOADED, playlist, filename);
                    } else {
                        // The broadcast carries the status loadPlaylist just persisted, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastNoPlaylist(filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. Without one, it ends
                // in ERROR_EXPANDING with no id in the broadcast.
                final Playlist basePlaylist = sCurrentPlaylist;
                Playlist playlist = null;
                if (null != basePlaylist) {
                    final String baseId = basePlaylist.id;
                    // A missing resource id extra yields 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saveAfterExpanding to false. A null filename can
                    // still leave it true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (mCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander gets the base id and name, and the next lines copy the
                            // remaining metadata, so the expanded playlist keeps the base
                            // playlist's identity.
                            mExpander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
                            if (null != mExpander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                mExpander.description = basePlaylist.description;
                                mExpander.album = basePlaylist.album;
                                mExpander.artist = basePlaylist.artist;
                                mExpander.genre = basePlaylist.genre;
                                playlist = mExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand, through onStartCommand or onDestroy,
                    // discards the built playlist.
                    if (null != mExpander && mExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                        return;
                    }
                    if (null != playlist) {
                        // The order is: persist EXPANDED, notify AudioService, then broadcast. The
                        // broadcast also replaces sCurrentPlaylist. Only after that comes the
                        // optional save of the new playlist.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylist(ACTION_PLAYLIST_EXPANDED, playlist, null);
                        if (saveAfterExpanding) {
                            // The save runs within the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set at once so that an onDestroy during the save does not cancel it. A
                // null current playlist or a null or empty filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread when the intent is received, so it reaches work already
            // running on the worker thread. The cancel intent is still queued by
            // super.onStartCommand, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (null != mLoader) {
                    mLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != mExpander) {
                    mExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running. mCancelled stays true for the rest of this
                // instance.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts as true, so a skipped precondition or a thrown IOException both fall through to
        // ERROR_SAVING.
        boolean error = true;
        if (null != playlist && null != filename && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces mLoader with a writer for this playlist. While mStatus is SAVING, onDestroy
            // does not cancel it.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (null != mLoader) {
                try {
                    mLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeping the field and the preference in step lets readStatus, isLoading and the other static
     * checks see the same state that the broadcasts report.
     */
    private void updateStatus(final PlaylistStatus status) {
        mStatus = status;
        persistStatus(STATUS, mStatus);
    }

    private void broadcastPlaylist(final String action, final Playlist playlist, final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: every loaded or expanded broadcast makes this playlist the current one.
        // playlist must be non-null because its id is read below.
        sCurrentPlaylist = playlist;
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        mBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastNoPlaylist(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from mStatus, so callers persist the final status through updateStatus
        // before broadcasting.
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        mBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * All statuses go to the same SharedPreferences file under one key, so each write replaces the
     * previous one. commit writes synchronously on the calling thread.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }
}
