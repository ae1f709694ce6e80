/*
 * Drives AudioCacheService through AudioCacheHost and checks the broadcasts and files that saving
 * and loading produce. A saved cache loads back as a new map with the same fields, and switching
 * caches saves the old file before the new one loads. Destroying the service saves its cache, and
 * an unreadable file reports ERROR while the cache stays in place.
 */
package lex.trancemusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/** save, load and switch caches through AudioCacheSaver and AudioCacheLoader, and save on stop (jobs 6, 7, 8 and 10) */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {

    static final String A = "http://127.0.0.1/a.mp3";
    static final String B = "http://127.0.0.1/b.mp3";

    final AudioCacheHost host = new AudioCacheHost();
    final AudioCacheService service = host.create();

    /**
     * Describes the broadcast that lies back places before the newest as its action suffix and
     * FILENAME extra, for example SAVED first.dat; last(0) is the newest.
     */
    String last(int back) {
        final List<Intent> sent = host.broadcasts();
        final Intent intent = sent.get(sent.size() - 1 - back);
        return intent.getAction().substring(AudioCacheHost.BROADCAST.length()) + " "
                + intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
    }

    @Test
    public void savedCacheLoadsBack() {
        service.setFilePath(A, "/music/a.mp3");
        service.setDownloaded(A, true);
        service.setStatus(A, CacheStatus.DOWNLOADED);
        service.setStatus(B, CacheStatus.ERROR);
        // No FILENAME is given, and the broadcast is expected to name the default file.
        host.send("SAVE_CACHE", null, null);
        assertEquals("SAVED lex.trancemusic.biz_cache.dat", last(0));

        final MediaCache saved = service.cache;
        // Changing A after the save shows that the DOWNLOADED read back comes from the file.
        service.setStatus(A, CacheStatus.NONE);
        host.send("LOAD_CACHE", "FILENAME", "lex.trancemusic.biz_cache.dat");
        assertEquals("LOADED lex.trancemusic.biz_cache.dat", last(0));
        assertNotSame(saved, service.cache);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(A));
        assertEquals("/music/a.mp3", service.getPath(A));
        assertTrue(service.isCached(A));
        assertEquals(CacheStatus.ERROR, service.getStatus(B));
        assertFalse(service.isCached(B));
    }

    @Test
    public void requestCacheSavesTheCurrentOneThenLoadsTheOther() throws IOException {
        // first.dat does not exist yet, so it loads as an empty map.
        host.send("LOAD_CACHE", "FILENAME", "first.dat");
        service.setStatus(A, CacheStatus.READY);
        service.requestCache("second.dat");
        host.settle();
        // SAVED is expected just before LOADED: the old cache is written before the new one is
        // reported.
        assertEquals("SAVED first.dat", last(1));
        assertEquals("LOADED second.dat", last(0));
        assertFalse(service.contains(A));
        // The URL is the first tab-separated field of each saved line.
        assertTrue(Files.readString(host.app.getFileStreamPath("first.dat").toPath()).startsWith(A + "\t"));

        // A status change on the newly loaded map is expected to still produce a STATUS_CHANGE
        // broadcast.
        service.setStatus(B, CacheStatus.QUEUED);
        host.settle();
        final Intent change = host.broadcasts().get(host.broadcasts().size() - 1);
        assertEquals(AudioCacheHost.BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals(B, change.getStringExtra("lex.trancemusic.biz.extra.FILE"));
    }

    @Test
    public void stopUnregistersTheReceiversAndSavesTheLoadedCache() throws IOException {
        host.send("LOAD_CACHE", "FILENAME", "stop.dat");
        service.setStatus(A, CacheStatus.READY);
        service.onDestroy();
        host.settle();
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        assertTrue(Files.readString(host.app.getFileStreamPath("stop.dat").toPath()).startsWith(A + "\t"));
    }

    @Test
    public void unreadableFileEndsInError() throws IOException {
        // The line has no tab, so fields[1] throws in the loader, which then answers ERROR.
        try (OutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache\n".getBytes());
        }
        service.setStatus(A, CacheStatus.READY);
        host.send("LOAD_CACHE", "FILENAME", "bad.dat");
        assertTrue(last(0).startsWith("ERROR "));
        // The failed load leaves the service's cache as it was.
        assertEquals(CacheStatus.READY, service.getStatus(A));
    }
}
