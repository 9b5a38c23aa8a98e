/*
 * Checks under Robolectric that AudioService plays the file it is started with. When that file
 * ends, the service moves on to the next playlist track whose file the registered cache map marks
 * as available, and it stops itself once no such track is left. The playlist reaches the service
 * through AudioService.onPlaylistLoaded. The cache map is registered with AudioCacheService under
 * the name that the play intent carries in EXTRA_CACHE_FILENAME.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final SystemHelper system = new SystemHelper();

    /**
     * Creates an empty file and tells ShadowMediaPlayer that it lasts 1000 ms, so that
     * playToTheEnd can finish it.
     */
    private String file(String name) throws Exception {
        File file = new File(system.app().getFilesDir(), name);
        // createNewFile returns false for a file that already exists, so each name can be used
        // only once per test.
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    private void playToTheEnd() {
        // Advancing the main looper's clock by the full 1000 ms duration lets the shadow player
        // reach completion, and that completion is what starts the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsTheFileThenTheNextStoredTrackThenStops() throws Exception {
        Playlist playlist = new Playlist();
        String[] uris = {"https://audio.example.org/1.mp3", "https://audio.example.org/2.mp3",
                "https://audio.example.org/3.mp3", "https://audio.example.org/4.mp3"};
        for (String uri : uris) playlist.items.add(new AudioItem(uri, uri, "", "audio/mpeg"));
        AudioService.onPlaylistLoaded(playlist);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String first = file("1.mp3");
        String third = file("3.mp3");
        // of the tracks after the first, only the third is stored
        cache.setFilePath(uris[2], third);
        cache.setAvailable(uris[2], true);
        AudioCacheService.registerCacheMap("cache.json", cache);

        system.app().startService(new Intent(AudioService.ACTION_PLAY, null, system.app(), AudioService.class)
                .putExtra(AudioService.EXTRA_MEDIA_ID, uris[0]).putExtra(AudioService.EXTRA_PATH, first)
                .putExtra(AudioService.EXTRA_CACHE_FILENAME, "cache.json"));
        system.run();
        AudioService service = system.service(AudioService.class);
        assertEquals(first, service.getPlayingPath());
        playToTheEnd();
        // Tracks two and four have no cache entry, so the third is the next one played.
        assertEquals(third, service.getPlayingPath());
        playToTheEnd();
        // Nothing stored follows the third track, so after it ends no path is playing and the
        // service has called stopSelf.
        assertNull(service.getPlayingPath());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
