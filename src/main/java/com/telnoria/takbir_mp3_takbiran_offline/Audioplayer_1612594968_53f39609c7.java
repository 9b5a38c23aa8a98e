/*
 * Shows the current playlist's tracks in a two-column grid and plays or describes them. On create
 * it shows whatever playlist is already current, listens for the playlist manager's local
 * broadcasts and asks it to load the saved playlist file; a not-loaded answer starts an expand
 * request for the bundled tracks, and any other answer redraws the grid. It binds
 * AudioCacheService and selects its cache file. A tap loads the track through MediaItemLoader and
 * starts AudioService with the result; a long press shows a progress dialog, then a text dialog
 * from the stored file's tags or from the playlist fields alone, with a handler timeout as a
 * fallback.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the current playlist's tracks. A tap plays a track (downloaded through
 * the audio cache first when needed), a long press shows its info.
 */
public class Audioplayer_1612594968_53f39609c7 extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Ten seconds after a long press the progress dialog is removed and a toast shown, unless a
     * result has cancelled this first.
     */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

    /**
     * Key prefix for the extras of the expand request sent in expandBundledPlaylist.
     */
    private static final String EXTRA_PREFIX = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.";

    /**
     * Media id of the last load that failed with error id -3 or -1, as PlayOnLoadListener records
     * it.
     */
    String failedMediaId;
    /**
     * The info fields feed updateTrackInfoText; a null or empty one is left out of the dialog
     * text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * True from when dialog 2 is shown until it is dismissed.
     */
    boolean showingTrackInfo;
    String trackInfoText = "";

    final Handler handler = new Handler();
    /**
     * The timeout posted by the latest long press; cancelTrackInfoTimeout removes this one from
     * the handler.
     */
    Runnable trackInfoTimeout;
    /**
     * Null until the binding connects and after a disconnect; while null, play does nothing and
     * showTrackInfo takes the plain path.
     */
    AudioCacheService cacheService;
    /**
     * The adapter's own copy of the playlist items, cleared and refilled by showTracks.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    RecyclerView grid;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched on the action's suffix, so LOADED and EXPANDED both end in a redraw.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledPlaylist();
            } else {
                showTracks();
            }
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selects the same cache file name that playMediaItem hands to AudioService, so both
            // look up one map.
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);
        // Before any answer arrives this shows the playlist already current in the process, or an
        // empty grid when there is none.
        showTracks();

        String prefix = Audioplayer_1612594968_53f39609c7_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so that the manager's answer cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1612594968_53f39609c7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Binding is asynchronous; taps until onServiceConnected runs are ignored.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Drops the pending timeout so that TrackInfoTimeout cannot run on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // no saved playlist: the bundled tracks are added to an empty one, which is then saved
    void expandBundledPlaylist() {
        Audioplayer_1612594968_53f39609c7_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("playlist", getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1612594968_53f39609c7_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1612594968_53f39609c7_PlaylistManager.class);
        // The expand request names the bundled resource arrays, the playlist file to save to, and
        // asks for that save.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showTracks() {
        Playlist playlist = Audioplayer_1612594968_53f39609c7_PlaylistManager.getCurrentPlaylist();
        // Clearing first means a null playlist leaves an empty grid rather than stale tracks.
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.items);
        // The whole grid is redrawn, since the new list may differ in length and order.
        grid.getAdapter().notifyDataSetChanged();
    }

    void play(AudioItem item) {
        if (cacheService == null) return;
        new MediaItemLoader(this, cacheService, item.path,
                new PlayOnLoadListener(this, item)).load();
    }

    void showTrackInfo(AudioItem item) {
        // The progress dialog is shown and the timeout posted before either path runs, and both
        // paths remove the dialog and cancel the timeout again.
        showDialog(3);
        trackInfoTimeout = new TrackInfoTimeout(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        // Only a file the cache holds can be read for tags; any other track gets the title and
        // path alone, at once.
        if (cacheService != null && cacheService.isStored(item.path)) {
            new TrackInfo.Reader(new TrackInfoDialogListener(this, item))
                    .execute(cacheService.getFilePath(item.path));
        } else {
            new PlainTrackInfoDialog(this, item).run();
        }
    }

    // plays the loaded item through AudioService
    static void playMediaItem(Audioplayer_1612594968_53f39609c7 owner, AudioItem item, MediaItem mediaItem) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, owner, AudioService.class);
        intent.putExtra(AudioService.EXTRA_MEDIA_ID, mediaItem.mediaId);
        intent.putExtra(AudioService.EXTRA_PATH, mediaItem.path);
        // With the cache file name AudioService can find the same map and, when this track ends,
        // play the next one whose file is stored.
        intent.putExtra(AudioService.EXTRA_CACHE_FILENAME, CACHE_FILENAME);
        owner.startService(intent);
    }

    // builds dialog 2's text from the info fields that are set
    static void updateTrackInfoText(Audioplayer_1612594968_53f39609c7 owner) {
        StringBuilder text = new StringBuilder();
        owner.appendInfo(text, R.string.info_title, owner.infoTitle);
        owner.appendInfo(text, R.string.info_artist, owner.infoArtist);
        owner.appendInfo(text, R.string.info_album, owner.infoAlbum);
        owner.appendInfo(text, R.string.info_year, owner.infoYear);
        owner.appendInfo(text, R.string.info_comment, owner.infoComment);
        // Example: with only the title and path set, the text is the formatted title line, a
        // newline, then the formatted path line.
        owner.appendInfo(text, R.string.info_path, owner.infoPath);
        owner.trackInfoText = text.toString();
    }

    // drops the pending track info timeout
    static void cancelTrackInfoTimeout(Audioplayer_1612594968_53f39609c7 owner) {
        owner.handler.removeCallbacks(owner.trackInfoTimeout);
    }

    // removes the old dialog 2 so that it is built anew with the new text
    static void removeTrackInfoDialog(Audioplayer_1612594968_53f39609c7 owner) {
        // Managed dialogs are created once per id and then reused, so dialog 2 is removed to make
        // onCreateDialog build it again with the new text.
        owner.removeDialog(2);
    }

    void appendInfo(StringBuilder text, int label, String value) {
        // Skipping empty values keeps blank labels out; the newline goes only between entries,
        // never before the first.
        if (value == null || value.length() == 0) return;
        if (text.length() > 0) text.append('\n');
        // Each label is a format string that takes the value as its argument.
        text.append(getString(label, value));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info text, id 3 the indeterminate progress shown while reading.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissal resets the flag that showDialog(2) was preceded by setting to true.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds one item, so any selection opens the settings.
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView as its root, which makes the cast hold.
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Each lambda captures the item of its own position, so a recycled holder gets new
            // listeners on each bind.
            holder.title.setOnClickListener(v -> play(item));
            holder.title.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class PlayOnLoadListener implements MediaItemLoader.ResultListener {

        final Audioplayer_1612594968_53f39609c7 owner;
        final AudioItem item;

        PlayOnLoadListener(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onResult(final MediaItem mediaItem) {
            Audioplayer_1612594968_53f39609c7.playMediaItem(owner, item, mediaItem);
        }

        @Override
        public void onError(final String mediaid, final int errorid) {
            // Only error ids -3 and -1 are recorded; any other error leaves failedMediaId as it
            // was.
            if (-3 == errorid || -1 == errorid) {
                owner.failedMediaId = mediaid;
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {

        final Audioplayer_1612594968_53f39609c7 owner;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            // Progress dialog and timeout go first so that the timeout's toast cannot follow a
            // result.
            owner.removeDialog(3);
            Audioplayer_1612594968_53f39609c7.cancelTrackInfoTimeout(owner);
            owner.infoTitle = item.title;
            // Without tags the artist, album and year are blanked so that values from an earlier
            // track are not shown; the comment is always blank and title and path come from the
            // playlist item.
            if (null != trackInfo) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoYear = trackInfo.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoPath = item.path;
            Audioplayer_1612594968_53f39609c7.updateTrackInfoText(owner);
            owner.showingTrackInfo = true;
            // Removed after the text is built and before showDialog, so the new dialog picks up
            // this text.
            Audioplayer_1612594968_53f39609c7.removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }

    }

    static final class PlainTrackInfoDialog implements Runnable {

        final Audioplayer_1612594968_53f39609c7 owner;
        final AudioItem item;

        PlainTrackInfoDialog(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public void run() {
            // Same steps as a tag result, but with every tag field blanked.
            owner.removeDialog(3);
            Audioplayer_1612594968_53f39609c7.cancelTrackInfoTimeout(owner);
            Audioplayer_1612594968_53f39609c7.removeTrackInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoPath = item.path;
            Audioplayer_1612594968_53f39609c7.updateTrackInfoText(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    }

    static final class TrackInfoTimeout implements Runnable {

        final Audioplayer_1612594968_53f39609c7 owner;

        TrackInfoTimeout(Audioplayer_1612594968_53f39609c7 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Reached only when no result cancelled it in time; the toast tells the user the
            // reading gave up.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
