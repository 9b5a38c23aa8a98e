/*
 * Drives the activity Audioplayer_1612594968_53f39609c7 under Robolectric against a local
 * HttpServer that serves AUDIO at /a.mp3 and answers 404 for every other path. A saved playlist
 * therefore holds one track that downloads and one that fails. setUp clears the playlist manager's
 * static current playlist and the registered cache map, so each test starts from what is on disk.
 * start makes AudioCacheService bindable, builds the activity, and lets SystemHelper run the
 * services that were started. The tests cover the grid titles, tap-to-play, long-press track info,
 * and the settings option for columns.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * These bytes are only compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final SystemHelper system = new SystemHelper();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Audioplayer_1612594968_53f39609c7_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audioplayer_1612594968_53f39609c7.CACHE_FILENAME, null);
        // Binding to port 0 lets the system choose a free port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/a.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no body. The 200 announces exactly AUDIO.length
            // bytes, and the next line writes them.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        system.destroy();
        server.stop(0);
    }

    private Audioplayer_1612594968_53f39609c7 start() {
        // This is set up before the activity is built, so the cache service is ready for the
        // activity once it starts.
        system.bindable(AudioCacheService.class);
        Audioplayer_1612594968_53f39609c7 activity =
                Robolectric.buildActivity(Audioplayer_1612594968_53f39609c7.class).setup().get();
        // Runs the services the activity started, so its playlist has been loaded or saved before
        // any assertion is made.
        system.run();
        return activity;
    }

    // a saved playlist of a served track and a missing one
    private Audioplayer_1612594968_53f39609c7 startWithSavedPlaylist() throws Exception {
        // Builds a playlist with id "p" and title "Saved". The four arrays give each track's path,
        // title, description and type, in the same order.
        Playlist playlist = new Playlist.Expander("p", "Saved").expand(
                new String[]{base + "a.mp3", base + "missing.mp3"}, new String[]{"A", "Missing"},
                new String[]{"", ""}, new String[]{"audio", "audio"}).build();
        // Because a playlist file already exists, the activity shows these two tracks instead of
        // the bundled ones.
        new Playlist.PlaylistLoader(playlist).save(system.app(), Audioplayer_1612594968_53f39609c7.PLAYLIST_FILENAME);
        return start();
    }

    private View cell(Audioplayer_1612594968_53f39609c7 activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only the first cells are used.
        return activity.grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String[] titles(Audioplayer_1612594968_53f39609c7 activity) {
        String[] titles = new String[activity.tracks.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = activity.tracks.get(i).title;
        // Checking the first cell ties the returned titles to what the grid actually shows, not
        // only to the activity's list.
        assertEquals(titles[0], ((TextView) cell(activity, 0)).getText().toString());
        return titles;
    }

    @Test
    public void firstStartShowsAndSavesTheBundledTracksWhichTheNextStartLoads() {
        String[] bundled = system.app().getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(bundled, titles(start()));
        assertTrue(system.app().getFileStreamPath(Audioplayer_1612594968_53f39609c7.PLAYLIST_FILENAME).exists());

        // Clearing the static playlist makes the second start read the file the first start saved;
        // readStatus then reports it as FRESH.
        Audioplayer_1612594968_53f39609c7_PlaylistManager.setCurrentPlaylist(null);
        assertArrayEquals(bundled, titles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612594968_53f39609c7_PlaylistManager.readStatus(system.app()));
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysItsFileOrRecordsTheFailure() throws Exception {
        // The downloaded file's path is not known ahead of time, so every data source is given a
        // 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer_1612594968_53f39609c7 activity = startWithSavedPlaylist();
        cell(activity, 0).performClick();
        system.run();
        String playing = system.service(AudioService.class).getPlayingPath();
        // The playing path must hold exactly the bytes the server sent, which shows the tap
        // downloaded the file before playing it.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(playing).toPath()));
        assertNull(activity.failedMediaId);

        cell(activity, 1).performClick();
        system.run();
        // The server's 404 for the second track leaves its media id, its URL, in failedMediaId.
        assertEquals(base + "missing.mp3", activity.failedMediaId);
    }

    @Test
    public void longPressShowsTheTrackInfoOrTellsItCouldNotBeRead() throws Exception {
        Audioplayer_1612594968_53f39609c7 activity = startWithSavedPlaylist();
        File file = new File(system.app().getFilesDir(), "a.mp3");
        // The file only needs to exist, because ShadowMediaMetadataRetriever supplies the tags by
        // path.
        new FileOutputStream(file).close();
        AudioCacheMap map = AudioCacheService.getCacheMap(Audioplayer_1612594968_53f39609c7.CACHE_FILENAME);
        // Marking the file as stored in the activity's own cache map is what lets a long press
        // read its tags.
        map.setFilePath(base + "a.mp3", file.getPath());
        map.setAvailable(base + "a.mp3", true);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        cell(activity, 0).performLongClick();
        // The tags are read off the main thread, so the looper is idled before the dialog is
        // checked.
        system.idle();
        assertEquals("Title: A\nArtist: Singer\nAlbum: Songs\nYear: 2020\nFile: " + base + "a.mp3", message());

        cell(activity, 1).performLongClick();
        // The second track has no stored file, so the dialog shows only the title and file lines,
        // with no idling needed.
        assertEquals("Title: Missing\nFile: " + base + "missing.mp3", message());

        // An executor that never runs tasks means no info ever arrives, so after
        // TRACK_INFO_TIMEOUT_MILLISECS the activity shows the failure toast instead.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        cell(activity, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1612594968_53f39609c7.TRACK_INFO_TIMEOUT_MILLISECS));
        assertEquals(system.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingWrapsItsTitleAndGivesMoreColumnsInLandscape() {
        Audioplayer_1612594968_53f39609c7 activity = start();
        shadowOf(activity).clickMenuItem(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        system.idle();
        ListView list = screen.findViewById(android.R.id.list);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(system.app().getString(R.string.adjust_columns_title), title.getText().toString());
        // The native graphics mode measures real text, so a line count above one shows that the
        // long title wraps.
        assertTrue(title.getLineCount() > 1);
        // Clicking the first preference turns on column adjusting, as shouldAdjustColumns then
        // confirms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(ScreenUtils.shouldAdjustColumns(system.app()));

        // "+land" adds landscape to the current qualifiers, so the new activity's grid gets more
        // than 2 columns.
        RuntimeEnvironment.setQualifiers("+land");
        activity = start();
        assertTrue(((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount() > 2);
    }
}
