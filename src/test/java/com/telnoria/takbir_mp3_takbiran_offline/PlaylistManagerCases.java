/*
 * Holds the tests that both playlist managers must pass. Each subclass supplies the manager class
 * and its prefix, and routes the abstract hooks to that manager's static members. Intents are
 * named prefix + "action." + name and carry extras named under EXTRA, and they are started through
 * SystemHelper. The receiver registered in listen collects every local broadcast the manager
 * sends. sent() then turns that list into a comma-joined string of each action's last part plus
 * any STATUS extra, for example "PLAYLIST_NOT_LOADED NOT_FOUND". The manager's status also
 * persists in shared preferences named by the prefix without its final character.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cases both playlist managers answer alike; each manager's test hands over its class, its
 * action prefix and its static members.
 */
public abstract class PlaylistManagerCases {

    /**
     * This string is fixed rather than built from prefix, so both managers must accept the same
     * extra names.
     */
    private static final String EXTRA = "com.telnoria.takbir_mp3_takbiran_offline.PlaylistManager.extra.";
    private final SystemHelper system = new SystemHelper();
    private final Class<? extends IntentService> type;
    private final String prefix;
    /**
     * The receiver appends to this list, and sent() empties it each time it reads it.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Holds the broadcast that sent() read most recently, so a test can check its extras after the
     * string comparison.
     */
    private Intent last;

    PlaylistManagerCases(Class<? extends IntentService> type, String prefix) {
        this.type = type;
        this.prefix = prefix;
    }

    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    abstract void handle(IntentService manager, Intent intent);

    /** The status readers: loading (or expanding), saving (or expanding), expanding. */
    abstract boolean[] readers();

    @Before
    public void listen() {
        // The current playlist is static, so each test is reset to having none before it starts.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        // A broadcast that carries a category only matches a filter that lists it. Adding the
        // default category lets such broadcasts through, and broadcasts with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(system.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // The explicit component makes startService reach the manager under test, even though both
        // managers share these action names.
        return new Intent(prefix + "action." + action, null, system.app(), type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** What the manager broadcast since the last call: each action's last part and its status; keeps the last. */
    private String sent() {
        // Idling delivers the queued local broadcasts to the receiver before the list is read.
        system.idle();
        StringBuilder names = new StringBuilder();
        for (Intent intent : sent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The offset skips the prefix and the 10 characters of "broadcast.", so only the last
            // part of the action remains, such as "ERROR", followed by " " and the status when
            // there is one.
            names.append(names.length() > 0 ? ", " : "").append(intent.getAction().substring(prefix.length() + 10))
                    .append(status == null ? "" : " " + status);
            last = intent;
        }
        sent.clear();
        return names.toString();
    }

    private String run(Intent intent) {
        system.app().startService(intent);
        system.run();
        return sent();
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.items.add(new AudioItem("One", "https://audio.example.org/one.mp3", "First", "audio/mpeg"));
        return playlist;
    }

    private String[] paths() {
        String[] paths = new String[current().items.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = current().items.get(i).path;
        return paths;
    }

    @Test
    public void loadReportsFreshMissingStaleAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved")).save(system.app(), "list.json");
        // A maximum age of 0 loads the file however old it is. The later load with 10 after a 20
        // ms sleep comes back STALE.
        assertEquals("PLAYLIST_LOADED", run(load("list.json", 0)));
        assertEquals("saved", current().id);
        assertArrayEquals(new String[]{"https://audio.example.org/one.mp3"}, paths());
        assertEquals("saved", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("list.json", last.getStringExtra(EXTRA + "FILENAME"));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("missing.json", 0)));
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("list.json", 10)));
        // An empty name gives an ERROR with ERROR_LOADING rather than a PLAYLIST_NOT_LOADED with
        // NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", run(load("", 0)));
    }

    /** Plays the first track to its end, with only the second stored; AudioService's path after that. */
    private String playTheFirstOf(String[] files) throws Exception {
        File file = new File(system.app().getFilesDir(), "track.mp3");
        // The result is ignored, so repeated calls can reuse the same file.
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(files[1], file.getPath());
        cache.setAvailable(files[1], true);
        AudioCacheService.registerCacheMap("tracks.cache", cache);
        system.app().startService(new Intent(AudioService.ACTION_PLAY, null, system.app(), AudioService.class)
                .putExtra(AudioService.EXTRA_MEDIA_ID, files[0]).putExtra(AudioService.EXTRA_PATH, file.getPath())
                .putExtra(AudioService.EXTRA_CACHE_FILENAME, "tracks.cache"));
        system.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Unregistering the map keeps it from affecting later steps that look up the same cache
        // name.
        AudioCacheService.registerCacheMap("tracks.cache", null);
        return system.service(AudioService.class).getPlayingPath();
    }

    @Test
    public void expandAddsTheBundledTracksAndSavesThem() throws Exception {
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand("expanded.json")));
        Playlist base = new Playlist();
        base.id = "base";
        setCurrent(base);
        // SAVE_AFTER_EXPANDING makes the manager broadcast the save right after the expansion, in
        // that order.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(expand("expanded.json")));
        String[] files = system.app().getResources().getStringArray(R.array.playlist_files);
        assertEquals("base", current().id);
        assertArrayEquals(files, paths());
        // AudioService is handed the expanded tracks, so it goes on to the stored second one
        assertNotNull(playTheFirstOf(files));

        setCurrent(null);
        // Loading the file back after clearing the current playlist shows that the expanded tracks
        // were written, not just kept in memory.
        assertEquals("PLAYLIST_LOADED", run(load("expanded.json", 0)));
        assertArrayEquals(files, paths());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // A save fails both with no current playlist and, on the next call, with an empty file
        // name.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "saved.json")));
        setCurrent(playlist("current"));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "saved.json")));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(system.app(), "saved.json");
        assertEquals("current", loader.toPlaylist(system.app()).id);
    }

    @Test
    public void intentsAfterACancelEndCancelled() {
        IntentService manager = Robolectric.buildIntentService(type).create().get();
        // CANCEL goes through onStartCommand, while the later intents are passed straight to
        // onHandleIntent, so the cancel is already in effect when they are handled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        setCurrent(playlist("current"));
        // This load would otherwise give NOT_FOUND, but after the cancel it ends with
        // CANCELLED_LOADING.
        handle(manager, load("missing.json", 0));
        assertEquals("ERROR CANCELLED_LOADING", sent());
        handle(manager, expand("expanded.json"));
        assertEquals("ERROR CANCELLED_EXPANDING", sent());
        // The last cancelled step is also persisted as the STATUS string in the manager's
        // preferences.
        assertEquals("CANCELLED_EXPANDING", system.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
    }

    @Test
    public void statusReadersAnswerFromThePersistedStatus() {
        // A save with an empty name persists ERROR_SAVING, which is not a busy status, so all
        // three readers answer false.
        run(intent("SAVE", ""));
        SharedPreferences prefs = system.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        assertEquals("ERROR_SAVING", prefs.getString("STATUS", null));
        assertEquals("[false, false, false]", Arrays.toString(readers()));
        // EXPANDING counts as loading and saving as well. LOADING and SAVING each set only their
        // own slot.
        String[][] cases = {{"EXPANDING", "[true, true, true]"}, {"LOADING", "[true, false, false]"}, {"SAVING", "[false, true, false]"}};
        for (String[] c : cases) {
            prefs.edit().putString("STATUS", c[0]).commit();
            // The status is used as the assertion message, so a failure names the case it came
            // from.
            assertEquals(c[0], c[1], Arrays.toString(readers()));
        }
    }
}
