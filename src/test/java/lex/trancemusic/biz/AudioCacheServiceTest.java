/*
 * Checks AudioCacheService against the cache model. START registers three receivers, and unknown
 * URLs answer with empty values. A bound client's changes reach both its listener and a
 * STATUS_CHANGE broadcast. An AudioCacheMap survives a Parcel round trip, and downloads are
 * refused without a URL or a network.
 */
package lex.trancemusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** the start, the cache model and the bound service (jobs 1 and 9) */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    final AudioCacheHost host = new AudioCacheHost();

    @Test
    public void startRegistersTheReceiversAndAnswersUnknownUrls() {
        final AudioCacheService service = host.create();
        host.send("START", null, null);
        assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
        final String url = "http://127.0.0.1/unknown.mp3";
        // Unknown URLs are answered from CacheItem.empty(): status NONE, not downloaded, and an
        // empty URL, path and file name.
        assertEquals(CacheStatus.NONE, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(service.contains(url));
        assertEquals("", service.getItem(url).url);
        assertEquals("", service.getPath(url));
        assertEquals("", service.getFileName(url));
    }

    @Test
    public void boundClientChangesAnItemAndHearsOfIt() {
        // onBind hands back a ServiceBinder whose getService gives the same service the host
        // created.
        final AudioCacheService service = ((ServiceBinder) host.create().onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<String>();
        service.setListener((url, status) -> heard.add(url + " " + status));
        final String url = "http://127.0.0.1/music/track.mp3?x=1";
        // generatePath takes the last path segment and leaves out the query, giving track.mp3
        // under the cache directory.
        final String path = service.generatePath(url);
        assertEquals(new File(service.getCacheDirectory(), "track.mp3").getAbsolutePath(), path);
        service.setFilePath(url, path);
        service.setItemState(url, 4, CacheStatus.READY);
        // settle lets the STATUS_CHANGE broadcast be delivered before it is checked.
        host.settle();

        assertEquals(CacheStatus.READY, service.getStatus(url));
        assertEquals(4, service.getItem(url).index);
        assertEquals("track.mp3", service.getFileName(url));
        // setFilePath does not notify, so the listener hears once, of the status change from
        // setItemState.
        assertEquals(List.of(url + " READY"), heard);
        final Intent change = host.broadcasts().get(0);
        assertEquals(AudioCacheHost.BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("READY", change.getStringExtra("lex.trancemusic.biz.extra.STATUS"));
        assertEquals(url, change.getStringExtra("lex.trancemusic.biz.extra.FILE"));
    }

    @Test
    public void cacheMapComesBackFromAParcel() {
        final AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("http://127.0.0.1/a.mp3", "/music/a.mp3");
        map.setDownloaded("http://127.0.0.1/a.mp3", true);
        map.setProgress("http://127.0.0.1/a.mp3", 100);
        // b is created by setItemState alone, so its path stays empty and downloaded stays false.
        map.setItemState("http://127.0.0.1/b.mp3", 2, CacheStatus.ERROR);
        final Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the item count.
        parcel.setDataPosition(0);
        final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals("/music/a.mp3", copy.getPath("http://127.0.0.1/a.mp3"));
        assertTrue(copy.isCached("http://127.0.0.1/a.mp3"));
        assertEquals(100, copy.getItem("http://127.0.0.1/a.mp3").progress);
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://127.0.0.1/b.mp3"));
        assertEquals(2, copy.getItem("http://127.0.0.1/b.mp3").index);
        assertFalse(copy.isCached("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void downloadWithoutNetworkOrUrlQueuesNothing() {
        final AudioCacheService service = host.create();
        // An empty URL is refused before the network is looked at.
        assertFalse(service.download("", false, false));
        // With no active network, isNetworkAvailable answers false.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.send("DOWNLOAD", "FROM_URI", "http://127.0.0.1/a.mp3");
        assertFalse(service.contains("http://127.0.0.1/a.mp3"));
        // Nothing was started, so FileDownloader never ran and no AudioCache broadcast was sent.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(host.broadcasts().isEmpty());
    }
}
