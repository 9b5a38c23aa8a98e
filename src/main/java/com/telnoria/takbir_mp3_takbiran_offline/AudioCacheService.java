package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the current AudioCacheMap, keeps a static registry of maps
 * by cache file name, and turns results from the loader, saver, updater and downloader services
 * into AudioCache broadcasts. Each download start raises activeDownloads, and each finished,
 * cancelled or failed download lowers it. When the count reaches zero the current map is saved if
 * it changed and the service leaves the foreground.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Handles results from AudioCacheLoader. A MERGE_AND_DELETE result comes from preload() and
     * folds another file into the current map. A plain result only counts when it is for the file
     * currently being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //  a map has been loaded
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A missing MERGE_AND_DELETE extra reads as false, so a plain load is assumed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A LOADED broadcast is sent only when the merge really happened;
                        // mergeAndDelete() returns false for the current file or for a file with
                        // no registered map.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        //  if the loaded map is the current file name we point
                        //  to it and broadcast a message to report loading complete
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a new loadFile() for the same name is refused while
                        // this result is still being handled.
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        //  a LOAD_CACHE of another file has finished
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //  loading of the map has been cancelled
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                // Unlike LOADED, an empty name is let through here; it only matters if it equals
                // loadingFileName.
                if (filename == null) return;
                if (filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //  the map to load has not been found
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A file that cannot be found during a merge is remembered in the preferences,
                    // so preload() never asks for it again.
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFileName))) {
                    //  if the current map cannot be found or there has been an error while loading it
                    //  we report the error
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //  an error has occurred while loading the map
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.MERGE_AND_DELETE", false);
                // A failed merge load reports nothing; the current map is left as it was.
                if (!mergeAndDelete && (filename != null) && (filename.equals(loadingFileName))) {
                    //  if the current map cannot be found or there has been an error while loading it
                    //  we report the error
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Saved, cancelled and failed saves all clear
     * savingFileName and then start any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //  a map has been saved
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                // Only the save started by startSave() matches; results for other names are
                // dropped, and savingFileName stays set until its own result comes back.
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // lastSaveTime is compared with lastChangeTime in isChangedSinceSave(), so
                    // this marks the map as clean.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    // A pending file is loaded only after a save ends, whatever the outcome, so a
                    // load never overlaps the save.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        // loadFile() already clears pendingFileName when the names match; this
                        // also clears it when loadFile() returns early.
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //  saving of the map has been cancelled
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //  an error has occurred while saving the map
                final String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes a downloaded item into a map that is
     * not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //  the item has been added to its map
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.KEY");
                // Results without a KEY extra are ignored, so they never lower the download
                // counter.
                if ((uri == null) || (uri.length() <= 0)) return;
                final String toPath = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired before the counter is lowered, so playback
                // can start even if this was the last download.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Only a URI in pendingDownloads lowers the counter. Any other URI is just
                // reported, so a result that arrives twice does not lower the counter twice.
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        // The set is dropped when it becomes empty; isPending() treats null as
                        // "nothing pending".
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, toPath);
                    activeDownloads--;
                    // The count is clamped at zero so that an extra result can never drive it
                    // negative.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // true also removes the notification shown by
                        // showForegroundNotification().
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //  adding of the item to the map has been cancelled
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.KEY");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //  an error has occurred while adding the item to the map
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.KEY");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for this service when it is tagged with
     * the current cache file name or when its URI is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //  the downloaded item belongs either to the current cache file or to another one
            final String intentFilename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.AUDIO_CACHE_FILENAME");
            // The download tagged itself with currentFileName in download(). After selectFile()
            // switches files, a late result from an earlier file is no longer "this" file.
            final boolean thisFileName = ((intentFilename != null) && (intentFilename.equals(currentFileName)));
            if ("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) return;
                // A download for another file whose URI is not in the current map does not change
                // the status or the pending set.
                if (thisFileName || cache.isLoaded(uri)) {
                    //  get the downloading target path and set the item to the downloading state
                    final String toPath = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Downloads started by FileDownloader itself are also tracked here, so later
                    // results for them lower the counter.
                    addPendingDownload(uri);
                    //  report downloading has started
                    broadcastDownloading(uri, toPath);
                }
            }
            // This is a separate if, not else-if, but the actions are distinct strings, so only
            // one branch runs.
            if ("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (thisFileName || cache.isLoaded(uri)) {
                    //  get the downloaded target path
                    final String toPath = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH");
                    //  set the file as available(stored) and set the item to the downloaded state
                    cache.setAvailable(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // The autoplay flag is read from this broadcast. download() put it on the
                    // FileDownloader intent, so it is expected to come back here.
                    final boolean autoplay = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    //  if the URI is in the current map or pending we
                    //  reduce the download counter
                    boolean check = (thisFileName || isPending(uri));
                    // The URI is removed even when check is false, so a stale entry cannot make a
                    // later result lower the counter.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    //  report the file has been downloaded
                    broadcastDownloaded(uri, toPath);
                    if (check) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //  save the current map if it has changed since last saving
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                //  if the download belongs to another cache file
                if (!thisFileName) {
                    //  request the AudioCacheUpdater to add this item to its map
                    final String toPath = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH");
                    // An updater request needs the target file, the key and the stored path;
                    // without any of them nothing is sent.
                    if ((intentFilename == null) || (intentFilename.length() <= 0) ||
                            (uri == null) || (uri.length() <= 0) ||
                            (toPath == null) || (toPath.length() <= 0)) {
                        return;
                    }
                    Intent updaterIntent = new Intent(
                            "com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    if (intent != null) {
                        // All original extras are copied first, so autoplay and its PendingIntent
                        // reach the updater. The three extras put below replace any copied values
                        // with the same keys.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.AUDIO_CACHE_FILENAME", intentFilename);
                    updaterIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.KEY", uri);
                    updaterIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.PATH", toPath);
                    // startForegroundService is used because the updater may run while the app is
                    // in the background on Android Oreo and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            if ("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (thisFileName || cache.isLoaded(uri)) {
                    //  get the downloading progress size and report the download progress
                    long progressBytes = intent.getLongExtra("com.example.takbir_mp3_takbiran_offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.takbir_mp3_takbiran_offline.extra.TOTAL_BYTES", 0);

                    final String toPath = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH");
                    // Falls back to an empty text when TO_PATH is missing.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int index = filename.lastIndexOf('/');
                        // Backslash is tried only when the path has no '/'. For example,
                        // "a/b\\c.mp3" shows "b\\c.mp3", and "a\\c.mp3" shows "c.mp3".
                        if (index < 0) index = filename.lastIndexOf('\\');
                        if (index >= 0) filename = filename.substring(index + 1);
                    }
                    // The builder is shared, so this text and progress stay on it for later
                    // notifications until they are overwritten.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Same id as startForeground() in showForegroundNotification(), so this
                    // replaces the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (thisFileName || cache.isLoaded(uri)) {
                    //  set the item to the cancelled state
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    //  if the URI is in the current map or pending we should reduce the download counter
                    boolean check = (thisFileName || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (check) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //  save the current map is has changed since last saving
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) return;
                if (thisFileName || cache.isLoaded(uri)) {
                    //  set the item to the error state
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    //  report the error carried by the intent or a default one
                    String error = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is sent on in ERROR_MESSAGE, with the URI in FILE.
                    if ((error != null) && (error.length() > 0)) {
                        broadcastErrorMessage(uri, error);
                    } else {
                        broadcastError();
                    }
                    //  if the URI is in the current map or pending we should reduce the download counter
                    boolean check = (thisFileName || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (check) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            //  save the current map is has changed since last saving
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //  send the status change broadcast message
    private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        // The status is sent as the enum name, so listeners compare against CacheStatus names.
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.STATUS", status.name());
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the loaded broadcast message
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the cancelled broadcast message
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the error broadcast message
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks a general error not tied to any item.
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    //  broadcast a download recoverable error
    final void broadcastErrorMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    //  send an already in cache broadcast message
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the file has been saved broadcast message
    private void broadcastSaved(String cacheFilename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the downloading broadcast message
    private void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the downloaded broadcast message
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  send the deleted broadcast message
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.takbir_mp3_takbiran_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
        intent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Package-visible so other classes in the package can send through the same local manager; set
     * in onCreate().
     */
    LocalBroadcastManager broadcastManager;
    /**
     * "" means no cache file has been selected yet; selectFile() then merges the current map into
     * the first file chosen.
     */
    private String currentFileName = "";
    /**
     * Read by the loader and saver receivers but not set in this class, so it stays "" unless code
     * elsewhere in the package sets it.
     */
    private String pendingFileName = "";
    /**
     * Raised only in showForegroundNotification() and lowered by the download receivers; never
     * below zero.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file being saved, or "" when no save is running; startSave() refuses a second
     * save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or "" when no load is running; loadFile() refuses a second
     * load of the same name.
     */
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private CacheStatusListener.CacheStatusCallback externalListener;
    /**
     * Attached to every map this service uses, so file deletions done by a map are reported as
     * DELETED or as an error message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate() runs. Its statusListener is attached in onCreate(), so status
     * changes made before then are not broadcast.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Every status change marks the map as changed for saveIfChanged(), broadcasts the change and
     * then forwards it to externalListener.
     */
    private CacheStatusListener.CacheStatusCallback itemListener = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String id, CacheItem.CacheStatus status) {
            // The change time is set before the broadcast, so a receiver that asks for a save
            // already sees the map as changed.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(id, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(id, status);
            }
        }
    };
    private Set<String> pendingDownloads;

    /**
     * Every map created by this service uses this size.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Static, so registered maps outlive a single service instance and can be looked up by the
     * loader and saver through getCacheMap().
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry. An empty or null file name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap storedCache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // Kept for the null check even though the map was just created.
        if (cacheMaps == null) return;
        if (storedCache != null) {
            cacheMaps.put(filename, storedCache);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return null;
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the "notfound_<filename>" flag written by markNotFound(); false when it was never
     * written.
     */
    private static boolean checkNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }
    /**
     * The flag is only ever set to true here, so preload() skips the file from then on; nothing in
     * this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply() writes in the background, so an immediate checkNotFound() still sees the
                // value in memory.
                editor.apply();
            }
        }
    }
    /**
     * Compares wall-clock times, so a change made in the same millisecond as a save counts as
     * already saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the channel id "audio_cache" has to match the channel made in
     * onCreate().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; the receivers set it back to null when it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void showForegroundNotification(Notification notification) {
        // The counter is raised before entering the foreground, and every call needs one later
        // download result to lower it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //  get the file path of a local uri
    //  make sure you loaded the maps before calling getFilepath()
    public String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    //  get the file name of the uri's cache item
    public String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    //  set the status of the uri associated to the cache item if it is in the maps
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    //  set the download progress of the uri associated to the cache item if it is in the maps
    public void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    //  set the download status and progress of the uri associated to the cache item if it is in the maps
    public void setItemStatusProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusProgress(uri, progress, status);
        }
    }

    //  set whether the file of the uri's cache item is available
    public void setItemAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    public String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    //  select the cache file to use as the current map
    public void selectFile(String cacheFilename) {
        // cacheFilename must not be null; an empty name is ignored.
        if (cacheFilename.length() <= 0) return;
        if (cache != null) {
            if (cacheFilename.equals(currentFileName)) return;
            // The first file chosen takes over the map already in use by merging it in, rather
            // than starting a fresh load.
            if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                //  no file is in use yet, the current cache is merged into the selected one
                setCurrentFile(cacheFilename, true);
                return;
            }
            //  the map in use is not cleared but kept and saved for later use
            registerCacheMap(currentFileName, cache);
            // Saves under the old name before currentFileName changes, so the old file holds the
            // old map.
            saveCache(currentFileName);
        }
        // merge=false: the selected file's own map replaces the current one with nothing folded
        // in, or is loaded fresh if none is registered.
        setCurrentFile(cacheFilename, false);
    }

    //  delete a local file associated to one of the cache items
    public boolean deleteCachedFile(String uri) {
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) return false;
        // Without network, or when the file is not marked stored, nothing is deleted and false is
        // returned.
        if (NetworkUtils.isNetworkAvailable() && cache.isStored(uri)) {
            final String path = cache.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                if (file.exists()) {
                    // The file is deleted off the calling thread, and the item is updated only
                    // after the deletion succeeds.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                //  the item must be set as unavailable as the file does not exists
                                //  anymore and its status must return to READY in case we want to
                                //  retry downloading it
                                cache.setAvailable(uri, false);
                                // READY lets a later download() fetch the item again.
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    //  the item must be set as unavailable as the file does not exists
                    //  anymore and its status must return to READY in case we want to
                    //  retry downloading it
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            // true means the request was accepted; the actual deletion result comes later as
            // DELETED or as an error message.
            return true;
        }
        return false;
    }

    //  return the uri's cache item from the maps, or an empty item if there is no map
    public CacheItem getCacheItem(String uri) {
        return ((cache != null) ? cache.getItem(uri) : CacheItem.empty());
    }

    //  return true if the uri is in the maps and false otherwise
    public boolean isLoaded(String uri) {
        return ((cache != null) ? cache.isLoaded(uri) : false);
    }

    //  return true if the uri is a file and exists
    public boolean isStored(String uri) {
        return ((cache != null) ? cache.isStored(uri) : false);
    }

    //  start the AudioCacheLoader service to load the file cache
    void loadFile(String filename) {
        //  exit if the file name is empty or the loading of cache is in progess
        if ((filename == null) || (filename.length() <= 0)) return;
        // Prevents a second load of the file that is loading now; loadingFileName is cleared by
        // the loader receiver.
        if (filename.equals(loadingFileName)) return;
        //  prepare the loading intent
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", filename);
        //  we now consider the cache is loading
        loadingFileName = filename;
        //  start the service to load or create the filecache pointed by filename
        startService(loadIntent);
        //  this file is no longer pending
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    //  if it is not set yet, set the current file to filename
    //  then load the map
    private void setCurrentFile(String filename, boolean merge) {
        //  get the map registered for this file name
        final AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            //  creates the new cache
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
            // The status listener is set before loading so items read from the file are broadcast
            // as they change.
            cache.statusListener = itemListener;
            //  add the new file name to the managed ones in the list
            registerCacheMap(filename, cache);
            //  and start loading its content from the file
            loadFile(filename);
        } else {
            //  the map already exists, attach the listeners to it
            newCache.listener = mapListener;
            newCache.statusListener = itemListener;
            //  if we chose to merge, we append the former cache
            //  to the new one and set the new cache as the used one
            if (merge && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // The name is set last. loadFile() above therefore still sees the old currentFileName; the
        // loader receiver checks it only when the load finishes.
        currentFileName = filename;
    }

    //  merge the current cache into the map of the given file and delete that file
    private boolean mergeAndDelete(String filename) {
        //  exit with an error code if filename not set
        if ((filename == null) || (filename.length() <= 0)) {
            return false;
        }
        //  exit if the file name is the one currently in use
        if (filename.equals(currentFileName)) return false;
        //  get the map registered for this file
        AudioCacheMap mergeMap = getCacheMap(filename);
        //  exit with an error code if no map is registered for this file
        if (mergeMap == null) {
            return false;
        }
        //  merge the current cache into this one
        if (mergeMap != null) {
            mergeMap.listener = mapListener;
            mergeMap.statusListener = itemListener;
            if (mergeMap != cache) {
                if (cache != null) {
                    mergeMap.merge(cache);
                }
            }
            cache = mergeMap;
            // The merged map takes over the current file's slot in the registry, so saving the
            // current file writes the merged content.
            registerCacheMap(currentFileName, cache);
        }
        //  delete the file of the merged map if it exists
        File mergeFile = getFileStreamPath(filename);
        String filePath = mergeFile.getAbsolutePath();
        if (mergeFile.exists()) {
            // The result of the deletion is not used; the file is marked not found below in either
            // case.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                }
            });
            deleteTask.execute(filePath);
        }
        // Marked so preload() will not load the same file again for a merge.
        markNotFound(this, filename);
        //  free the cache in the map
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            // The entry under the merged file's own name is dropped; the map stays reachable
            // through currentFileName.
            cacheMaps.remove(filename);
        }
        return true;
    }

    //  start the AudioCacheSaver service to save the file cache
    private void startSave(String filename, AudioCacheMap cache) {
        //  exit if the file name is empty or the saving of cache is in progess
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cache == null) return;
        // A second save of the same file is refused while one is running, until the saver receiver
        // clears savingFileName.
        if (filename.equals(savingFileName)) return;
        //  prepare the saving intent
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        //  register the map under its file name
        registerCacheMap(filename, cache);
        saverIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", filename);
        //  we now consider the cache is saving
        savingFileName = filename;
        //  start the service to save the filecache pointed by filename
        ContextCompat.startForegroundService(this, saverIntent);
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Saves the current map only when something changed since the last SAVED result.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFileName, cache);
        }
    }

    //  start the downloading process
    public boolean download(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        //  don't update resources that are already pending
        if (isPending(uri)) return true;
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) return false;
        //  if the file is already downloaded, we report its local URI as ready and we finish here
        if (!force && cache.isStored(uri)) {
            String path = cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                // Reports the existing path instead of downloading; no DOWNLOADED broadcast
                // follows.
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        //  if there is no network return an error
        if (!NetworkUtils.isNetworkAvailable()) return false;
        //  set the status of this item to QUEUED
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        //  make sure the directory where we save items path exists
        new File(cache.getDirectory()).mkdirs();
        //  generate a new filename to store the downloaded file
        final String filepath = cache.makeFilePath(uri);
        //  and set up the initial cacheitem for the FileDownloader to use
        cache.setFilePath(uri, filepath);
        //  use the FileDownloader service to download the file asynchronously
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TO_PATH", cache.getFilePath(uri));
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY", autoplay);
        // Tags the download with the current file so the receiver can tell whether a late result
        // belongs to the current map after the file changes.
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        // OVERWRITE is always sent as false. force only decides whether the stored-file check
        // above is skipped.
        downloadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.OVERWRITE", false);
        final ArrayList<String> mimeTypes = new ArrayList<String>();
        // An HTML reply, such as an error page, is treated as unacceptable rather than saved as
        // audio.
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.takbir_mp3_takbiran_offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        //  show the download notification in the foreground only now that a download really starts,
        //  as only a started download ends in a result that lowers activeDownloads again
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        //  finally start the download service
        startService(downloadIntent);
        //  add this intent to the pending downloads so that we know the download is pending
        addPendingDownload(uri);
        return true;
    }

    //  return true if the download of the uri is pending
    boolean isPending(String uri) {
        // Null-safe: false when nothing is pending or the URI is null.
        return (pendingDownloads != null) &&
                (uri != null) &&
                (pendingDownloads.contains(uri));
    }

    public boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    //  cancel the downloading process
    public void cancelDownload(String uri) {
        if (cache == null) return;
        if ((uri == null) || (uri.length() <= 0)) return;
        CacheItem.CacheStatus status = cache.getStatus(uri);
        // Only queued or running downloads can be cancelled; other states are left alone.
        if ((status == CacheItem.CacheStatus.QUEUED) ||
                (status == CacheItem.CacheStatus.DOWNLOADING)) {
            final Intent cancelIntent = new Intent(
                    "com.example.takbir_mp3_takbiran_offline.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            cancelIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.TIMESTAMP", System.currentTimeMillis());
            // Sends the current file name so the CANCELLED result is matched by the downloader
            // receiver.
            cancelIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }

    //  preload the extra cache if it's not current and the file has not been found before
    public void preload(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) return;
        // Only files that are not current and not marked not found are loaded. The LOADED result
        // then triggers mergeAndDelete() in the loader receiver.
        if (!checkNotFound(this, filename) && !filename.equals(currentFileName)) {
            //  start preloading only if the file has not been marked as inexistent
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME", filename);
            // This flag routes the loader's result to the merge path, not to the plain load path.
            loadIntent.putExtra("com.example.takbir_mp3_takbiran_offline.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    // --------------- Lifecycle management ----------------------------------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        //  notification channels exist only from Android Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //  create the channel or update its name if it already exists
            final String name = getString(R.string.audio_manager_notification_channel);
            // Low importance, together with no lights, vibration or badge, keeps the frequent
            // progress updates quiet.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // The download notification is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //  if there is no current file cache, create an empty one
        if ((cache == null) || (cache == AudioCacheMap.emptyCache)) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // The field initializer could not attach this listener, so it is attached here.
        cache.statusListener = itemListener;
        //  register a receiver to intercept the downloaded file broadcast feedback
        if (fileDownloaderReceiver == null) {
            final IntentFilter progressReportFilter =
                    new IntentFilter("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.DOWNLOADED");
            progressReportFilter.addAction("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.DOWNLOADING");
            progressReportFilter.addAction("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.PROGRESS");
            progressReportFilter.addAction("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.CANCELLED");
            progressReportFilter.addAction("com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.ERROR");
            progressReportFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                //  Register the local broadcast receiver
                broadcastManager.registerReceiver(fileDownloaderReceiver, progressReportFilter);
            }
        }
        //  register a receiver to intercept the cache saving broadcast feedback
        if (saverReceiver == null) {
            final IntentFilter sharedMapFilter = new IntentFilter("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.SAVED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.CANCELLED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheSaver.broadcast.ERROR");
            sharedMapFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                //  Register the local broadcast receiver
                broadcastManager.registerReceiver(saverReceiver, sharedMapFilter);
                // A new instance starts with no save in progress.
                savingFileName = "";
            }
        }
        //  register a receiver to intercept the cache loading broadcast feedback
        if (loaderReceiver == null) {
            final IntentFilter sharedMapFilter = new IntentFilter("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.LOADED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.CANCELLED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheLoader.broadcast.ERROR");
            sharedMapFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                //  Register the local broadcast receiver
                broadcastManager.registerReceiver(loaderReceiver, sharedMapFilter);
                // A new instance starts with no load in progress.
                loadingFileName = "";
            }
        }
        //  register a receiver to intercept the cache updating broadcast feedback
        if (updaterReceiver == null) {
            final IntentFilter sharedMapFilter = new IntentFilter("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.SAVED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.CANCELLED");
            sharedMapFilter.addAction("com.example.takbir_mp3_takbiran_offline.AudioCacheUpdater.broadcast.ERROR");
            sharedMapFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                //  Register the local broadcast receiver
                broadcastManager.registerReceiver(updaterReceiver, sharedMapFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true asks the system to call onRebind() when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so the SAVED result of that save
        // is never received by this instance.
        if (fileDownloaderReceiver != null) {
            //  Unregister the local broadcast receiver
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            //  Unregister the local broadcast receiver
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            //  Unregister the local broadcast receiver
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            //  Unregister the local broadcast receiver
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs after the listeners are gone but while cache is still set; startSave()
        // registers the map so the saver can still find it.
        saveIfChanged();

        if (cache != null) {
            // The map stays in the static registry, so it is detached from this dying instance.
            cache.statusListener = null;
            cache.listener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; an intent without one is not handled.
        String action = intent.getAction();
        if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.START")) {
            //  just starting the service, do nothing
        } else if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.SAVE_CACHE")) {
            //  save the current cache or the passed one into its file
            String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
            //  if the old filename is empty, use the current one
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            //  then we save
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED limits the save to a map that changed since the last save; without
            // it the map is always saved.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.LOAD_CACHE")) {
            //  load the current cache with the content found in its file
            String filename = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FILENAME");
            //  if the preloaded filename is empty, load the current one
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            //  start the loading process
            loadFile(filename);
        } else if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.SET_ITEM")) {
            //  nothing to do
        } else if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.DOWNLOAD")) {
            //  download the file asked for by uri parameters if not already in file cache
            final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
            final boolean force = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.takbir_mp3_takbiran_offline.extra.AUTOPLAY_INTENT");

            // The boolean result is not reported back to the caller.
            download(uri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.example.takbir_mp3_takbiran_offline.AudioCache.action.DELETE")) {
            //  delete the local file of the uri
            final String uri = intent.getStringExtra("com.example.takbir_mp3_takbiran_offline.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // The service is not restarted by the system after it is killed; a new start intent is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
