/*
 * Robolectric tests of AudioCacheService against a real HTTP server on a free local port. For most
 * paths the server sends 20000 patterned bytes typed audio/mpeg. Paths containing "missing" get a
 * 404, and those containing "page" get the same bytes typed text/html. Paths containing "slow" get
 * only 100 bytes, then the server waits for the test. A local broadcast receiver records every
 * cache broadcast into got, and helpers pick out the last broadcast of a name or the status
 * sequence of one uri. Each test selects cache file names of its own.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.app.Notification.EXTRA_PROGRESS_MAX;
import static com.telnoria.takbir_mp3_takbiran_offline.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.example.takbir_mp3_takbiran_offline.";
    private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
    /**
     * Filled in setUp with i cast to byte, so the bytes follow a repeating 256-byte pattern. Its
     * length is what the notification's progress maximum is checked against.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final SystemHelper system = new SystemHelper();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Counts every request the server answers, to show that a cached uri is not fetched again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * stalled opens once the slow reply has sent its first 100 bytes. resume lets it send the
     * rest, and the server waits at most 5 seconds for it.
     */
    private final CountDownLatch stalled = new CountDownLatch(1), resume = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // Read at the moment a PROGRESS arrives, since the notification is expected to be gone
            // once the download ends.
            if (intent.getAction().endsWith("PROGRESS")) progressMax = shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification).extras.getInt(EXTRA_PROGRESS_MAX);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private NotificationManager notifications;
    private int progressMax;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, which base then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = system.service(AudioCacheService.class);
        notifications = (NotificationManager) system.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of an
        // intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        system.destroy();
        LocalBroadcastManager.getInstance(system.app()).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        fetches.incrementAndGet();
        final String path = exchange.getRequestURI().getPath();
        if (path.contains("missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // The declared length is the full 20000 bytes even for slow, so the client waits for
            // the rest.
            exchange.sendResponseHeaders(200, AUDIO.length);
            final OutputStream out = exchange.getResponseBody();
            final int head = path.contains("slow") ? 100 : AUDIO.length;
            out.write(AUDIO, 0, head);
            out.flush();
            if (head < AUDIO.length) {
                stalled.countDown();
                try {
                    resume.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(AUDIO, head, AUDIO.length - head);
            }
        }
        exchange.close();
    }

    private Intent intent(String action) {
        // An explicit intent to AudioCacheService with the given cache action.
        return new Intent(P + "AudioCache.action." + action, null, system.app(), AudioCacheService.class);
    }

    private void send(Intent intent) {
        // Each start is followed by system.run before the test checks anything.
        system.app().startService(intent);
        system.run();
    }

    private String download(String name) {
        final String uri = base + name;
        send(intent("DOWNLOAD").putExtra(FROM_URI, uri));
        return uri;
    }

    private Intent last(String name) {
        Intent found = null;
        // Keeps overwriting found, so the latest broadcast of that name wins. assertNotNull fails
        // the test when there is none.
        for (Intent intent : got) if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) found = intent;
        assertNotNull(name, found);
        return found;
    }

    private List<String> statuses(String uri) {
        final List<String> list = new ArrayList<>();
        for (Intent intent : got) {
            // Status changes carry their uri in extra.FILE, so the list holds, in order, only the
            // statuses of one uri.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                list.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    private String fileText(String filename) throws IOException {
        return new String(Files.readAllBytes(system.app().getFileStreamPath(filename).toPath()), "UTF-8");
    }

    private boolean noNotification() {
        return shadowOf(notifications).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadStoresTheServedFileThenSavesTheMap() throws IOException {
        service.selectFile("t1.cache");
        final String uri = download("one.mp3");
        assertNotNull(last("DOWNLOADING"));
        // Set by the receiver from the notification during PROGRESS: the maximum equals the
        // reply's 20000 bytes.
        assertEquals(AUDIO.length, progressMax);
        final File file = new File(last("DOWNLOADED").getStringExtra(TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isStored(uri));
        // The full status path of a fresh download, with nothing else in between.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals("t1.cache", last("SAVED").getStringExtra(FILENAME));
        // The saved map names the stored file, checked through its file name.
        assertTrue(fileText("t1.cache").contains(file.getName()));
        assertTrue(noNotification());
    }

    @Test
    public void storedUriIsAlreadyInCacheAndLeavesNoNotification() {
        service.selectFile("t2.cache");
        final String uri = download("two.mp3");
        final int fetched = fetches.get();
        download("two.mp3");
        assertEquals(service.getFilePath(uri), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // The second request is answered from the cache without another fetch.
        assertEquals(fetched, fetches.get());
        assertTrue(noNotification());
    }

    @Test
    public void failedDownloadsKeepNothingAndNoNetworkRefuses() {
        service.selectFile("t3.cache");
        system.run();
        // A 404 and an HTML reply are each expected to end in ERROR and to leave no file at the
        // item's path.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            got.clear();
            final String uri = download(name);
            assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains(name));
            assertEquals(ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // With no active network, download refuses and returns false.
        shadowOf((ConnectivityManager) system.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "three.mp3", false, false, null));
        assertTrue(noNotification());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws InterruptedException {
        service.selectFile("t4.cache");
        system.run();
        final String uri = base + "slow.mp3";
        assertTrue(service.download(uri, false, false, null));
        // The download request started by the cache service. It is run by hand below on its own
        // thread, so the test can cancel while it is stalled.
        final Intent request = shadowOf(system.app()).getNextStartedService();
        final IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, request).create();
        final Thread thread = new Thread(() -> controller.get().onHandleIntent(request));
        thread.start();
        assertTrue(stalled.await(5, TimeUnit.SECONDS));
        // cancelDownload starts a cancel intent. Handing it to onStartCommand records the cancel
        // on the main thread while the worker is blocked in its read.
        service.cancelDownload(uri);
        controller.get().onStartCommand(shadowOf(system.app()).getNextStartedService(), 0, 2);
        // Releasing the server lets the worker read the next chunk, see the cancel, delete its
        // partial file and send CANCELLED.
        resume.countDown();
        thread.join(5000);
        controller.destroy();
        // Run after the worker is done, so the cache service takes in the CANCELLED broadcast.
        system.run();
        assertEquals(CANCELLED, service.getCacheItem(uri).status);
        assertEquals("CANCELLED", statuses(uri).get(statuses(uri).size() - 1));
        assertFalse(new File(request.getStringExtra(TO_PATH)).exists());
        assertTrue(noNotification());
    }

    @Test
    public void savedMapLoadsBackInANewInstance() {
        service.selectFile("t5.cache");
        system.run();
        final String uri = base + "five.mp3";
        service.setItemStatus(uri, DOWNLOADED);
        send(intent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        send(intent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        send(intent("SAVE_CACHE").putExtra(FILENAME, "t5.cache"));
        // Three saves give two SAVED broadcasts. The second save, asked for only if changed,
        // follows one that already saved the change.
        assertEquals(2, got.stream().filter(i -> i.getAction().endsWith("AudioCache.broadcast.SAVED")).count());
        system.destroy();
        // With t5.cache no longer registered, the fresh service is expected to load the map from
        // the file, as the LOADED broadcast shows.
        AudioCacheService.registerCacheMap("t5.cache", null);
        final SystemHelper restarted = new SystemHelper();
        final AudioCacheService fresh = restarted.service(AudioCacheService.class);
        fresh.selectFile("t5.cache");
        restarted.run();
        assertEquals("t5.cache", last("LOADED").getStringExtra(FILENAME));
        assertEquals(DOWNLOADED, fresh.getCacheItem(uri).status);
        got.clear();
        // Loading a file that was never written is expected to end in ERROR.
        restarted.app().startService(intent("LOAD_CACHE").putExtra(FILENAME, "none5.cache"));
        restarted.run();
        assertNotNull(last("ERROR"));
        restarted.destroy();
    }

    @Test
    public void selectFileKeepsTheOldMapAndPreloadMergesAnotherFile() {
        final String one = base + "six1.mp3", two = base + "six2.mp3";
        service.selectFile("a6.cache");
        system.run();
        service.setItemStatus(one, DOWNLOADED);
        service.selectFile("b6.cache");
        system.run();
        // Switching files saves the map being left.
        assertEquals("a6.cache", last("SAVED").getStringExtra(FILENAME));
        assertTrue(AudioCacheService.getCacheMap("a6.cache").isLoaded(one));
        // The old map stays registered under a6.cache, but the service now works on the new one.
        assertFalse(service.isLoaded(one));
        service.setItemStatus(two, DOWNLOADED);
        AudioCacheService.registerCacheMap("a6.cache", null);
        service.selectFile("a6.cache");
        system.run();
        assertEquals("a6.cache", last("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isLoaded(one));
        // Reloaded from its file, a6.cache has the first uri but not the second, which was only
        // set while b6.cache was selected.
        assertFalse(service.isLoaded(two));
        AudioCacheService.registerCacheMap("b6.cache", null);
        service.preload("b6.cache");
        system.run();
        // preload is expected to add b6.cache's entries to the current map without writing a
        // b6.cache file.
        assertTrue(service.isLoaded(one) && service.isLoaded(two));
        assertFalse(system.app().getFileStreamPath("b6.cache").exists());
        service.preload("b6.cache");
        // A second preload of the same file starts no service.
        assertNull(shadowOf(system.app()).peekNextStartedService());
    }

    @Test
    public void deleteAndEvictionRemoveStoredFiles() {
        // A map made with 1 as its first argument. The second download is expected to evict the
        // first, deleting its file and broadcasting DELETED.
        AudioCacheService.registerCacheMap("t7.cache", new AudioCacheMap(1, null));
        service.selectFile("t7.cache");
        final String first = download("seven1.mp3");
        final String firstPath = service.getFilePath(first);
        final String second = download("seven2.mp3");
        assertEquals(first, last("DELETED").getStringExtra(FROM_URI));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.isLoaded(first));
        // An explicit DELETE returns the item to READY. Deleting it again then reports false.
        send(intent("DELETE").putExtra(FROM_URI, second));
        assertEquals(second, last("DELETED").getStringExtra(FROM_URI));
        assertEquals(READY, service.getCacheItem(second).status);
        assertFalse(service.isStored(second));
        assertFalse(service.deleteCachedFile(second));
    }

    @Test
    public void downloadOfAnotherCacheFileGoesThroughTheUpdater() throws IOException {
        service.selectFile("a8.cache");
        system.run();
        final String uri = base + "eight.mp3";
        // Enqueued while a8.cache is selected and run only after b8.cache is selected. The result
        // still lands in a8.cache's registered map and in its saved file.
        assertTrue(service.enqueueDownload(uri));
        service.selectFile("b8.cache");
        system.run();
        final AudioCacheMap other = AudioCacheService.getCacheMap("a8.cache");
        assertEquals(DOWNLOADED, other.getStatus(uri));
        assertTrue(other.isStored(uri));
        assertTrue(fileText("a8.cache").contains("DOWNLOADED"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(FROM_URI));
        assertTrue(noNotification());
    }
}
