/*
 * Keeps one CacheItem per URL in insertion order. Lookups of unknown URLs get a throwaway empty
 * item, so reads never add entries, while each setter creates the entry it needs. Only status
 * changes, made through setStatus or setItemState, reach the listener. Items are written to a
 * Parcel and read back field by field in the same order.
 */
package lex.trancemusic.biz;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;

/** the audio cache: its items keyed by URL */
public class AudioCacheMap implements MediaCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheSaver can list the items; insertion order is kept, so
     * parcels and saved files list items in the order their URLs were first set.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    /** the item of the given url, created when it is not there yet */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Does nothing until setListener has been given a listener.
     */
    private void statusChanged(String url, CacheStatus status) {
        if (listener != null) {
            listener.onStatusChange(url, status);
        }
    }

    @Override
    public CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // The empty item is not stored, so changes made to it are lost and contains still answers
        // false; its status is NONE, downloaded is false and path is empty.
        return item != null ? item : CacheItem.empty();
    }

    /** a folder of the app's in the public Music directory */
    @Override
    public String getCacheDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "lex.trancemusic.biz").getAbsolutePath();
    }

    @Override
    public String getPath(String audioUrl) {
        return getItem(audioUrl).path;
    }

    @Override
    public String getFileName(String audioUrl) {
        // For an unknown URL the path is empty, and new File("").getName() gives an empty name.
        return new File(getPath(audioUrl)).getName();
    }

    /** the cache directory and the URL's last path segment, or its hash when it has none */
    @Override
    public String generatePath(String audioUrl) {
        String name = Uri.parse(audioUrl).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(audioUrl.hashCode());
        }
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    @Override
    public void setStatus(String url, CacheStatus status) {
        item(url).status = status;
        statusChanged(url, status);
    }

    @Override
    public void setFilePath(String url, String fileName) {
        item(url).path = fileName;
    }

    @Override
    public void setItemState(String url, int index, CacheStatus status) {
        item(url).index = index;
        // Goes through setStatus so the listener hears of the change; the index is already set
        // when it does.
        setStatus(url, status);
    }

    @Override
    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    //===========================================================================
    //  Parcelable
    //===========================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so createFromParcel knows how many six-field records follow.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.url);
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeInt(item.index);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero, or less, gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // item adds each URL in parcel order, so the copy keeps the original's order; the
                // fields are set directly, so no listener is called.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.index = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
