/*
 * Runs a local HttpServer on a free loopback port with four paths: a normal track that counts
 * fetches and checks the Accept header, an HTML page, a 404, and a held stream that trickles bytes
 * until released. Each test sends a DOWNLOAD, or cancels through the bound service. It then checks
 * the order of broadcast action suffixes, the file on disk and the cache status. The server starts
 * before the service is created and is stopped after each test, and the held handler is released
 * first so its loop ends.
 */
package lex.trancemusic.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** download a track, reuse a cached one, cancel a download (jobs 2, 3 and 4) */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * These bytes are served by /a.mp3 and compared byte for byte with the downloaded file.
     */
    static final byte[] TRACK = "ID3 not quite music".getBytes();

    final AudioCacheHost host = new AudioCacheHost();
    /**
     * Counts requests to /a.mp3, so the reuse test can show that the track was fetched only once.
     */
    final AtomicInteger fetched = new AtomicInteger();
    /**
     * Counted down once, in stopServer, which ends the held handler's write loop.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    AudioCacheService service;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            fetched.incrementAndGet();
            assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
            answer(exchange, 200, "audio/mpeg", TRACK);
        });
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html>".getBytes()));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "?".getBytes()));
        server.createContext("/held.mp3", exchange -> {
            // sends a little at a time until the client goes away or the test ends
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 10,000,000 bytes is never reached, since 19 bytes every 20 ms
            // is about 950 bytes a second, so the client keeps reading until it cancels.
            exchange.sendResponseHeaders(200, 10000000);
            try (OutputStream out = exchange.getResponseBody()) {
                // await returns false on each 20 ms timeout and true once released, so one chunk
                // is written per tick.
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(TRACK);
                    out.flush();
                }
            } catch (IOException | InterruptedException gone) {
                // the download was cancelled
            }
            exchange.close();
        });
        server.start();
        service = host.create();
    }

    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length equal to the body is declared, so the 404 and HTML bodies are sent in
        // full too.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    @After
    public void stopServer() {
        // The latch is released before stopping, so a held handler still writing leaves its loop;
        // stop(0) does not wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    List<String> actions() {
        // Strips the shared prefix, so BROADCAST + "DOWNLOADED" becomes "DOWNLOADED".
        return host.broadcasts().stream().map(intent -> intent.getAction().substring(AudioCacheHost.BROADCAST.length())).toList();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws IOException {
        host.send("DOWNLOAD", "FROM_URI", url("a.mp3"));

        // Five broadcasts in this order, so index 4 below is the DOWNLOADED one that carries the
        // paths.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions());
        final Intent downloaded = host.broadcasts().get(4);
        assertEquals(url("a.mp3"), downloaded.getStringExtra("lex.trancemusic.biz.extra.FROM_URI"));
        final String path = downloaded.getStringExtra("lex.trancemusic.biz.extra.TO_PATH");
        assertEquals(service.getPath(url("a.mp3")), path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url("a.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url("a.mp3")));
    }

    @Test
    public void cachedTrackIsNotFetchedAgain() {
        host.send("DOWNLOAD", "FROM_URI", url("a.mp3"));
        // The second request finds the entry cached, so it broadcasts ALREADY_IN_CACHE and leaves
        // the status at READY.
        host.send("DOWNLOAD", "FROM_URI", url("a.mp3"));
        final Intent reused = host.broadcasts().get(host.broadcasts().size() - 1);
        assertEquals(AudioCacheHost.BROADCAST + "ALREADY_IN_CACHE", reused.getAction());
        assertEquals(service.getPath(url("a.mp3")), reused.getStringExtra("lex.trancemusic.biz.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(url("a.mp3")));

        // with OVERWRITE the download is queued, and FileDownloader keeps the file that is there
        assertTrue(service.download(url("a.mp3"), true, false));
        host.settle();
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url("a.mp3")));
        // Still one request after the queued download, which shows the existing file was kept
        // rather than fetched again.
        assertEquals(1, fetched.get());
    }

    @Test
    public void htmlPageHttpErrorOrRefusedConnectionEndsInError() {
        // Three failures: a text/html content type, an HTTP 404, and port 1 on loopback, where
        // nothing normally listens, so the connection is refused.
        for (String url : new String[] {url("page.mp3"), url("missing.mp3"), "http://127.0.0.1:1/a.mp3"}) {
            host.send("DOWNLOAD", "FROM_URI", url);
            // The URL is the assertion message, so a failure names the case that broke.
            assertEquals(url, AudioCacheHost.BROADCAST + "ERROR", host.broadcasts().get(host.broadcasts().size() - 1).getAction());
            assertEquals(url, CacheStatus.ERROR, service.getStatus(url));
            assertFalse(url, service.isCached(url));
            assertFalse(url, new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        host.app.startService(new Intent("lex.trancemusic.biz.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("lex.trancemusic.biz.extra.FROM_URI", url("held.mp3")));
        // Cancel is sent only once the status is DOWNLOADING, so it stops a transfer that is
        // already running.
        host.runUntil(() -> service.getStatus(url("held.mp3")) == CacheStatus.DOWNLOADING);

        ((ServiceBinder) service.onBind(new Intent())).getService().cancelDownload(url("held.mp3"));
        host.settle();
        assertEquals(CacheStatus.CANCELLED, service.getStatus(url("held.mp3")));
        // Cancelling must also remove the partly written file.
        assertFalse(new File(service.getPath(url("held.mp3"))).exists());
    }
}
