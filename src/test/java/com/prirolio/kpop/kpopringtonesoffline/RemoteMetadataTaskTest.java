/*
 * Serves a page from a local HttpServer and runs RemoteMetadataTask against a stream url on that
 * host, checking that a body of six numbers and a title parses into a DownloadResult, that each
 * failure reports a code and then completes with the shared empty result, and the parse rules
 * directly. The callback records every call in order and asserts that completion arrives on the
 * main looper.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteMetadataTaskTest {

    private HttpServer server;
    /**
     * Set by fetch before each request and read by the server's handler when the request arrives.
     */
    private String page;
    private int status;
    private final List<String> calls = new ArrayList<>();
    private DownloadResult result;

    private final RemoteMetadataTask.DownloadCallback callback = new RemoteMetadataTask.DownloadCallback() {
        @Override
        public void onDownloadComplete(DownloadResult r) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add("complete");
            result = r;
        }

        @Override
        public void onDownloadError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    };

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 takes a free port, and backlog 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only "/7.html" is answered, while fetch hands the task a url ending "/;stream.mp3", so
        // the task must turn the stream url into this page on the same host.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String fetch(String html, int code) throws Exception {
        page = html;
        status = code;
        calls.clear();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // get() blocks until the background work ends; the callbacks reach the main looper, so it
        // is idled afterwards.
        new RemoteMetadataTask(callback).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void parsesTheStreamServersStatusPage() throws Exception {
        // Fields in order: current listeners, server status, peak, max, unique, bitrate, then the
        // title; the title keeps its own comma because everything after the sixth comma belongs to
        // it.
        fetch("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", 200);
        assertEquals(1, calls.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live", result.getStreamTitle());
    }

    @Test
    public void reportsTheStreamAndCompletesEmptyOnFailure() throws Exception {
        // "x" in the max-listeners field gives code -1, then completion with the empty result.
        String url = fetch("<html><body>12,1,40,x,9,128,Song</body></html>", 200);
        assertEquals("[error -1 " + url + ", complete]", calls.toString());
        assertSame(DownloadResult.empty(), result);

        // A 404 status gives code -3.
        fetch("<html><body>Not found</body></html>", 404);
        assertEquals("[error -3 " + url + ", complete]", calls.toString());
        assertSame(DownloadResult.empty(), result);

        // An unreachable server is not marked bad: -2, which the callers ignore.
        server.stop(0);
        // The server was stopped, so the connection itself fails.
        fetch("", 200);
        assertEquals("[error -2 " + url + ", complete]", calls.toString());
        assertSame(DownloadResult.empty(), result);
    }

    @Test
    public void statusPageRules() {
        // No body tags gives null, and so do six fields with no title; uppercase tags, a leading
        // space and a trailing comma still parse, with an empty title.
        assertNull(RemoteMetadataTask.parse("12,1,40,100,9,128,Song"));
        assertNull(RemoteMetadataTask.parse("<body>12,1,40,100,9,128</body>"));
        assertEquals("", RemoteMetadataTask.parse("<BODY> 0,0,0,32,0,64,</BODY>").getStreamTitle());
    }
}
