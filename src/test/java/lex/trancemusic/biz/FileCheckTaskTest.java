/*
 * Tests deleting a cached track: `cached` registers a file on the service with a path, the
 * downloaded flag and DOWNLOADED status, then a DELETE request carrying FROM_URI goes through the
 * host. The last broadcast and the service state are then checked. In one case the file goes away
 * and the entry is back to READY. In the other, a non-empty folder at that path cannot be removed,
 * and an ERROR broadcast names it.
 */
package lex.trancemusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** delete a cached track through FileCheckTask (job 5) */
@RunWith(RobolectricTestRunner.class)
public class FileCheckTaskTest {

    /**
     * No server runs in these tests; the URL is only the key that the cache entry is stored under.
     */
    static final String URL = "http://127.0.0.1/a.mp3";

    final AudioCacheHost host = new AudioCacheHost();
    final AudioCacheService service = host.create();

    /** a cached item whose path is the given file */
    File cached(String name) {
        final File file = new File(service.getCacheDirectory(), name);
        // The cache directory may not exist yet, so it is created before the tests call
        // createNewFile or mkdirs on the child.
        file.getParentFile().mkdirs();
        service.setFilePath(URL, file.getPath());
        service.setDownloaded(URL, true);
        service.setStatus(URL, CacheStatus.DOWNLOADED);
        return file;
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been broadcast yet.
     */
    Intent last() {
        return host.broadcasts().get(host.broadcasts().size() - 1);
    }

    @Test
    public void deleteRemovesTheFileOfACachedTrack() throws IOException {
        final File file = cached("a.mp3");
        // A true result shows the file was new, so the later exists check really shows the delete.
        assertTrue(file.createNewFile());
        host.send("DELETE", "FROM_URI", URL);

        assertFalse(file.exists());
        assertEquals(AudioCacheHost.BROADCAST + "DELETED", last().getAction());
        assertEquals(URL, last().getStringExtra("lex.trancemusic.biz.extra.FROM_URI"));
        assertEquals(file.getPath(), last().getStringExtra("lex.trancemusic.biz.extra.TO_PATH"));
        assertFalse(service.isCached(URL));
        assertEquals(CacheStatus.READY, service.getStatus(URL));
    }

    @Test
    public void fileThatStaysEndsInError() throws IOException {
        final File folder = cached("folder.mp3");
        // File.delete cannot remove a folder that still holds a child, so the entry must stay
        // cached and the delete must end in ERROR.
        assertTrue(new File(folder, "inside").mkdirs());
        host.send("DELETE", "FROM_URI", URL);

        assertTrue(folder.exists());
        assertEquals(AudioCacheHost.BROADCAST + "ERROR", last().getAction());
        assertEquals(folder.getPath(), last().getStringExtra("lex.trancemusic.biz.extra.FILE"));
        assertTrue(service.isCached(URL));
    }
}
