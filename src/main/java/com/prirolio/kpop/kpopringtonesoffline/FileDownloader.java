/*
 * Runs each download request on the IntentService worker thread, one after another, and reports
 * its progress as local broadcasts. A request first gets DOWNLOADING, then PROGRESS at most once a
 * second, then one of DOWNLOADED, CANCELLED or ERROR. Cancelling goes through the cancelled set,
 * which two threads share. onStartCommand adds the URI on the main thread as the CANCEL arrives,
 * and onHandleIntent checks it while copying and removes it when the queued CANCEL is handled.
 */
package com.prirolio.kpop.kpopringtonesoffline;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, for AudioCacheService. Each reply is a
 * local broadcast that carries the request's extras. A CANCEL marks its URI at once; the mark
 * stops that download, running or queued, and is cleared when the CANCEL itself comes off the
 * queue, after the download it meant.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.prirolio.kpop.kpopringtonesoffline.extra.";
    private static final String BROADCAST = "com.prirolio.kpop.kpopringtonesoffline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.prirolio.kpop.kpopringtonesoffline.FileDownloader.action.CANCEL";

    /**
     * Keyed by FROM_URI. A second CANCEL for the same URI adds nothing, so the first CANCEL
     * handled clears the mark.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here, before the intent is queued, lets a CANCEL reach a download that is
        // already copying.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The CANCEL is queued behind the download it targets, so that download has finished
            // by now. Removing the mark lets a later request for the same URI run.
            cancelled.remove(fromUri);
            return;
        }
        // Download requests need TO_PATH, because the File is built before any check.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.contains(fromUri)) {
            reply(intent, "CANCELLED");
            return;
        }
        reply(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any code but 200 becomes an error; for example, a 404 gives the message "HTTP 404
            // Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, exactly: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing type or a missing list lets the body through.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and PROGRESS then carries TOTAL_BYTES
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // The mark is checked before each chunk is written. Leaving the loop keeps a
                    // partial file, which the check after the loop deletes.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Since lastReport starts at 0, the first chunk reports at once; later reports
                    // wait at least 1000 ms.
                    if (System.currentTimeMillis() - lastReport >= 1000) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total);
                        reply(intent, progress, "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            // This is tested again because a cancel can arrive after the last chunk; even a
            // complete file is then deleted and reported CANCELLED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                reply(intent, "CANCELLED");
            } else {
                reply(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any failure above, from connecting to writing, removes what was written. The message
            // may be null.
            file.delete();
            reply(intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        }
    }

    private void reply(Intent request, String broadcast) {
        reply(request, new Intent(), broadcast);
    }

    /**
     * The reply carries every extra of the request, so a receiver can tell by FROM_URI or TO_PATH
     * which download it concerns. Its action is BROADCAST plus the state. A receiver's filter must
     * list CATEGORY_DEFAULT, since every category of the intent has to be in the filter.
     */
    private void reply(Intent request, Intent reply, String broadcast) {
        reply.setAction(BROADCAST + broadcast);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
