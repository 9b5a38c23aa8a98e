/*
 * Runs one download at a time on the IntentService worker thread. Each request intent names a
 * source uri and a target path. The outcome is broadcast locally under BROADCAST_PREFIX plus
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, with all of the request's extras copied
 * in. Cancel intents are caught in onStartCommand on the main thread and recorded in cancelTimes
 * by uri. The worker compares each request's TIMESTAMP with that record before the fetch and after
 * every chunk read. On a cancel or an error, the partly written file is deleted.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras back.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel requests go to this same service and are told apart from download requests only by
     * this action.
     */
    private static final String ACTION_CANCEL = "com.example.takbir_mp3_takbiran_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.takbir_mp3_takbiran_offline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.takbir_mp3_takbiran_offline.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    /**
     * Set by the requester. A request whose time is not later than its uri's recorded cancel time
     * counts as cancelled.
     */
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    /**
     * These extras appear only on PROGRESS broadcasts: the bytes written so far and the reply's
     * content length.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most this often, so the notification it updates is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest cancel request of each uri; a download of it requested no later
     * stops. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is taken here because onHandleIntent runs queued intents one after another; waiting
     * for it would only cancel after the running download had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without FROM_URI is ignored. One without TIMESTAMP takes the current time,
        // which cancels every request for that uri stamped up to now, queued ones included.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Every intent, cancel ones included, is still queued for onHandleIntent, which drops the
        // cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it waited in the queue ends here, before any connection is
        // made.
        if (isCancelled(intent)) {
            send(intent, "CANCELLED");
            return;
        }
        //  a file already there is kept unless it may be overwritten
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            // No fetch happens; the file already at the path is reported as if it had just been
            // downloaded.
            send(intent, "DOWNLOADED");
            return;
        }
        // Sent before connecting, so a listener sees DOWNLOADING even when the request then ends
        // in ERROR.
        send(intent, "DOWNLOADING");
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any code other than 200, such as a 404, becomes an IOException and so an ERROR
            // broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)) {
                for (String mimeType : unacceptable) {
                    // This is a prefix match, so an entry "text/html" also rejects a reply typed
                    // "text/html; charset=utf-8".
                    if (type.startsWith(mimeType)) throw new IOException("Unacceptable " + type + " for " + uri);
                }
            }
            // getContentLength gives -1 when the reply states no length, and that is passed on as
            // TOTAL_BYTES. copy has closed the file by the time it returns, so the delete on
            // cancel acts on a closed file.
            if (copy(intent, connection.getInputStream(), file, connection.getContentLength())) {
                send(intent, "DOWNLOADED");
            } else {
                file.delete();
                send(intent, "CANCELLED");
            }
        } catch (IOException e) {
            //  nothing of a failed download is kept
            file.delete();
            // The ERROR broadcast carries the request's extras plus the exception message.
            final Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Runs on every outcome, cancel and error included.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Copies the reply to the file chunk by chunk; false when a cancel came in between.
     */
    private boolean copy(Intent intent, InputStream in, File file, long totalBytes) throws IOException {
        final byte[] buffer = new byte[8192];
        long bytes = 0;
        long reported = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            for (int count; (count = input.read(buffer)) >= 0; ) {
                // Checked after each read and before the write, so a cancel stops the copy within
                // one chunk of at most 8192 bytes. Returning closes both streams through the try.
                if (isCancelled(intent)) return false;
                out.write(buffer, 0, count);
                bytes += count;
                final long now = System.currentTimeMillis();
                // reported starts at 0, so the first chunk always reports. After that, at most one
                // PROGRESS goes out per 500 ms: after a report at 100 ms, chunks at 400 and 700 ms
                // give a report only at 700.
                if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                    reported = now;
                    final Intent progress = result(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        return true;
    }

    /**
     * A request without TIMESTAMP reads as 0, so it counts as cancelled as soon as any cancel time
     * is recorded for its uri. A request stamped 1000 survives a cancel recorded at 999.
     */
    private boolean isCancelled(Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        return (cancelTime != null) && (intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime);
    }

    /**
     * Receivers must list CATEGORY_DEFAULT in their filter, since an intent only matches filters
     * that hold every category it carries.
     */
    private Intent result(Intent request, String name) {
        final Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }
}
