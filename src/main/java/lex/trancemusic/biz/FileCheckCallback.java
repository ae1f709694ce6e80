/*
 * Applies the result of a FileCheckTask deletion to the service. On success the item is marked not
 * downloaded and READY, and a deletion is broadcast; on failure an error message naming the path
 * is sent.
 */
package lex.trancemusic.biz;

/** updates the cache and reports once FileCheckTask has deleted an item's file */
public class FileCheckCallback {

    private final AudioCacheService service;
    private final String url;
    private final String path;

    public FileCheckCallback(final AudioCacheService service, final String url, final String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onFileChecked(boolean gone) {
        if (gone) {
            service.setDownloaded(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastErrorMessage(path, "could not delete " + path);
        }
    }
}
