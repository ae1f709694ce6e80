/*
 * Declares a cache keyed by URL: lookups of a track's status, item and paths, generation of a file
 * path under the cache directory, and setters that record each field of an item.
 */
package lex.trancemusic.biz;

/** a cache of media files kept by URL */
public interface MediaCache {

    CacheStatus getStatus(String url);

    boolean isCached(String url);

    boolean contains(String url);

    CacheItem getItem(String url);

    String getCacheDirectory();

    String getPath(String audioUrl);

    String getFileName(String audioUrl);

    String generatePath(String audioUrl);

    void setListener(CacheListener listener);

    void setDownloaded(String url, boolean downloaded);

    void setStatus(String url, CacheStatus status);

    void setFilePath(String url, String fileName);

    void setItemState(String url, int index, CacheStatus status);

    void setProgress(String url, int progress);
}
