/*
 * Keeps one in-memory media cache and carries out work on it by starting other components with
 * intents: downloads go to FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader.
 * Their result broadcasts are caught by three nested receivers registered in onCreate, which
 * update the cache or the saving and loading fields and re-broadcast an outcome under this
 * service's own AudioCache actions. Switching cache files takes two steps: the target name waits
 * in pendingFile while the current cache is saved, and the save receiver starts the load once that
 * save reports, whether it succeeded, was cancelled or failed. The MediaCache query and setter
 * methods forward to the held cache and fall back to empty values once it is null.
 */
package lex.trancemusic.biz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService holds the current audio cache. It queues downloads of cache items, saves and loads
 * the cache through AudioCacheSaver and AudioCacheLoader, and reports the results as broadcasts.
 * @see AudioCacheMap
 * @see CacheStatus
 * @see CacheListener
 */
public class AudioCacheService extends Service implements MediaCache {

    //===========================================================================
    //  Local Fields
    //===========================================================================

    /** last successfully loaded file */
    String cacheFileName = "";

    /**
     * Created and registered once in onCreate for the four FileDownloader actions, and
     * unregistered and nulled in onDestroy; the null check in onCreate keeps a second call from
     * registering another instance.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /** holds the current collection items */
    MediaCache cache = new AudioCacheMap();

    /** file queued to be loaded upon current file save completion */
    String pendingFile = "";

    private final Handler handler = new Handler();

    /** to track serialization completion */
    boolean saving;

    /** file currently being saved */
    String savingFile;

    /**
     * Receiver for AudioCacheSaver results; it clears the save tracking and starts any pending
     * load, so a requested cache switch only moves past its save step through this receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /** to track loading completion */
    boolean loading;

    /** file currently being loaded */
    String loadingFile;

    /**
     * Receiver for AudioCacheLoader results; it is the only code here that swaps in a newly loaded
     * cache and records cacheFileName.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** for cache operation results report */
    CacheListener listener;

    //===========================================================================
    //  Service Lifecycle
    //===========================================================================

    @Override
    public IBinder onBind(Intent argument) {
        return new ServiceBinder(this);
    }

    /**
     * Returning true tells Android to call onRebind, rather than onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate(){
        // NetworkUtil is given the application context, which outlives this service; download and
        // deleteItem both depend on NetworkUtil.isNetworkAvailable.
        NetworkUtil.context = getApplicationContext();
        // The field initializer normally sets cache already; this restores a fresh map if it was
        // cleared to null or holds the EMPTY constant.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // catch events happening in the cache referred in this service
        cache.setListener(new ServiceCacheListener(this));
        // handle file downloader broadcasts
        if (downloaderReceiver == null) {
            // One filter covers all four FileDownloader outcomes; an action not added here never
            // reaches FileDownloaderReceiver.
            IntentFilter receiverFilter = new IntentFilter("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("lex.trancemusic.biz.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("lex.trancemusic.biz.FileDownloader.broadcast.ERROR");
            // An intent carrying a category matches a filter only if the filter lists that
            // category too, so CATEGORY_DEFAULT is needed here for broadcasts sent with it, as
            // this service's own broadcasts are.
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                // Registered through registerAppReceiver so that on Android 13 and later the
                // receiver is not exported.
                registerAppReceiver(downloaderReceiver, receiverFilter);
            }
        }
        // handle cache saving completion
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("lex.trancemusic.biz.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("lex.trancemusic.biz.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("lex.trancemusic.biz.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiverFilter);
                // savingFile starts out null; setting it to the empty string gives the same "no
                // save running" state that the receiver and onDestroy leave behind.
                saving = false;
                savingFile = "";
            }
        }
        // handle cache loading completion
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("lex.trancemusic.biz.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("lex.trancemusic.biz.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("lex.trancemusic.biz.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiverFilter);
                // Same reset for the load tracking: loadingFile becomes the empty string instead
                // of null.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /** register a receiver for broadcasts sent by this application's own components */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument registerReceiver overload exists only from API 33 (TIRAMISU);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the receiver. Older
        // versions use the two-argument call, which takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // The action selects one operation; an action not listed here is ignored and the call only
        // returns START_NOT_STICKY.
        if (action.equals("lex.trancemusic.biz.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("lex.trancemusic.biz.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default name, so SAVE_CACHE with
            // no extras saves to "lex.trancemusic.biz_cache.dat".
            String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "lex.trancemusic.biz_cache.dat";
            }
            // saveCache itself ignores the request while a save under the same name is still
            // running.
            saveCache(fileName);
        } else if (action.equals("lex.trancemusic.biz.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "lex.trancemusic.biz_cache.dat";
            }
            // Unlike requestCache, this loads directly without saving the current cache first; the
            // loaded cache replaces the current one only when LOADED arrives.
            loadCache(fileName);
        } else if (action.equals("lex.trancemusic.biz.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("lex.trancemusic.biz.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            // OVERWRITE defaults to false, so a plain DOWNLOAD reuses a file already present in
            // the cache.
            final boolean reload = intent.getBooleanExtra("lex.trancemusic.biz.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("lex.trancemusic.biz.extra.AUTOPLAY", false);
            // The boolean result of download is not passed back to the sender of this intent.
            download(fromUri, reload, autoplay);
        } else if (action.equals("lex.trancemusic.biz.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // With START_NOT_STICKY, Android does not recreate the service after killing its process
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no saver, loader or downloader result reaches this
        // instance after it is destroyed; each null check limits unregisterReceiver to a receiver
        // that was registered, since unregistering an unknown receiver throws.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before the final save means saveCache below cannot skip
            // cacheFileName as a save already in progress.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Final save under the last successfully loaded name; when no file was ever loaded,
        // cacheFileName is empty and saveCache does nothing. The SAVED reply cannot reach this
        // instance because the saver receiver was unregistered above.
        saveCache(cacheFileName);
        // The listener is detached before the reference is dropped, so cache events no longer
        // reach a listener built around this service; once cache is null every MediaCache method
        // of this class returns its fallback.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    //===========================================================================
    //  APIs (methods)
    //===========================================================================

    /** download and cache an audio file from a given URL; optionally set a flag to overwrite possibly existing file */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false for a null or empty URL, when the cache has been cleared, or when no
        // reusable file exists and the network is unavailable.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // reuse an existing file if any (don't try to download again), but do overwrite if requested
            if (!overwrite && cache.isCached(fromUri)) {
                // The stored path is checked on disk: an item that isCached reports as cached but
                // whose file is gone falls through to a fresh download.
                final String fileNameToPlay = cache.getPath(fromUri);
                if (new File(fileNameToPlay).exists()) {
                    // The status is set to READY and ALREADY_IN_CACHE is broadcast instead of
                    // DOWNLOADED, with the same FROM_URI, TO_PATH and AUTOPLAY extras.
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent contentIntent = new Intent();
                    contentIntent.setAction("lex.trancemusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
                    contentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    contentIntent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
                    contentIntent.putExtra("lex.trancemusic.biz.extra.TO_PATH", fileNameToPlay);
                    contentIntent.putExtra("lex.trancemusic.biz.extra.AUTOPLAY", autoplay);
                    sendBroadcast(contentIntent);
                    return true;
                }
            }
            // With no network, nothing is queued and the item's status stays as it was.
            if (NetworkUtil.isNetworkAvailable()) {
                // queue the item and hand the download to FileDownloader
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                // mkdirs creates any missing parent directories and returns false when the
                // directory already exists, so its result is not a failure signal here.
                File cacheDirectory = new File(cache.getCacheDirectory());
                cacheDirectory.mkdirs();
                // A new path is generated for every download, including an overwrite of an
                // existing item, and stored before the intent is built, so TO_PATH below reads
                // that new path back from the cache.
                String fileName= cache.generatePath(fromUri);
                cache.setFilePath(fromUri, fileName);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("lex.trancemusic.biz.extra.TO_PATH", cache.getPath(fromUri));
                serviceIntent.putExtra("lex.trancemusic.biz.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("lex.trancemusic.biz.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides,
                // above, whether an existing file is reused.
                serviceIntent.putExtra("lex.trancemusic.biz.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("lex.trancemusic.biz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);
                // True means the download was requested, not finished; the outcome arrives later
                // as a FileDownloader broadcast handled by FileDownloaderReceiver.
                return true;
            }
        }
        return false;
    }

    /** switch to the cache stored in the given file, saving the current cache first */
    public final void requestCache(String fileName) {
        // Example with cacheFileName "a.dat": requesting "b.dat" sets pendingFile to "b.dat" and
        // saves "a.dat", and the save receiver then loads "b.dat"; requesting "a.dat" only clears
        // pendingFile. With no file loaded yet there is nothing to save, so the load starts at
        // once.
        if (fileName != null && fileName.length() > 0) {
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFileName)) {
                // if current collection instance filename is not the one given - save current and load the other
                pendingFile = fileName;
                // If a save of cacheFileName is already running, saveCache starts nothing new and
                // pendingFile waits for that running save to report.
                saveCache(cacheFileName);
            } else {
                pendingFile = "";
            }
        }
    }

    /** save the current cache to a file through AudioCacheSaver */
    private void saveCache(String fileName) {
        // The savingFile check stops two saves of the same name from overlapping; a different name
        // can still start while one runs, and savingFile then tracks only the newest, so the
        // receiver ignores the older save's reply.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The cache travels as a Parcelable extra, so the cast requires the held cache to be
            // an AudioCacheMap.
            serviceIntent.putExtra("lex.trancemusic.biz.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            serviceIntent.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
            // saving and savingFile are set before startService so the saver's reply can be
            // matched to this request.
            saving = true;
            savingFile = fileName;
            startService(serviceIntent);
        }
    }

    /** load a cache from a file through AudioCacheLoader */
    final void loadCache(String fileName) {
        // Same guard as saveCache, keyed on loadingFile; it does not look at saving, so a direct
        // LOAD_CACHE can start while a save is running.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            startService(serviceIntent);
            // Starting the load of the pending file fulfils that request, so pendingFile is
            // cleared; the saver receiver clears it again after calling this method.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /** cancel current download */
    public final void cancelDownload(String url) {
        // Only an item whose status is DOWNLOADING gets a CANCEL intent; QUEUED and every other
        // status are left alone. The resulting CANCELLED broadcast is what sets the status to
        // CANCELLED, in FileDownloaderReceiver.
        if (cache != null && url != null && url.length() > 0) {
            CacheStatus status = cache.getStatus(url);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    // This constructor sets the action, no data URI, and FileDownloader as the
                    // explicit target component.
                    Intent serviceIntent = new Intent("lex.trancemusic.biz.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    serviceIntent.putExtra("lex.trancemusic.biz.extra.FROM_URI", url);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * delete a cached item:
     * - an existing local file is handed to FileCheckTask;
     * - if no such file, the item is marked as not downloaded
     */
    public final boolean deleteItem(String audioUrl) {
        // Returns true for every cached URL, whether or not a file was found; false when the URL
        // is empty or not cached, the cache is cleared, or the network is unavailable, and in
        // those cases nothing changes.
        if (cache != null && audioUrl != null && audioUrl.length() > 0 && NetworkUtil.isNetworkAvailable()) {
            if (cache.isCached(audioUrl)) {
                String fileName = cache.getPath(audioUrl);
                if (fileName != null && fileName.length() > 0) {
                    File file = new File(fileName);
                    if (file.exists()) {
                        FileCheckTask checkTask = new FileCheckTask(new FileCheckCallback(this, audioUrl, fileName));
                        checkTask.execute(fileName);
                    } else {
                        // A path pointing to a missing file is reset: the item is marked not
                        // downloaded and READY, and no broadcast is sent.
                        cache.setDownloaded(audioUrl, false);
                        cache.setStatus(audioUrl, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    //===========================================================================
    //  Broadcasts
    //===========================================================================

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        // Called by FileDownloaderReceiver after DOWNLOADED; autoplay is the value carried by the
        // downloader's broadcast.
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.trancemusic.biz.extra.TO_PATH", toPath);
        intent.putExtra("lex.trancemusic.biz.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE and no ERROR_MESSAGE; the saver and loader receivers use it
     * for their errors, and the downloader receiver uses it when no message came with the error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports DOWNLOADING for a URL the cache contains, after the item's
     * status is updated.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.trancemusic.biz.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, which CacheStatus.valueOf can turn back into the
     * constant; status must not be null, since name() is called on it.
     */
    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.STATUS", status.name());
        intent.putExtra("lex.trancemusic.biz.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Same extras as DOWNLOADING, under the DELETED action.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.trancemusic.biz.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with the message in ERROR_MESSAGE and the file in FILE;
     * the error variants differ only in which extras are set.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.ERROR_MESSAGE", message);
        intent.putExtra("lex.trancemusic.biz.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * SAVED carries only the file name the saver reported, which the receiver has already matched
     * to savingFile.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * CANCELLED is sent for both save and load cancellations, so the intent alone does not tell
     * which operation was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * ERROR with only the FILE extra, no ERROR_MESSAGE.
     */
    final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("lex.trancemusic.biz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FILE", file);
        sendBroadcast(intent);
    }

    //===========================================================================
    //  Cache APIs
    //===========================================================================

    /** get status of a given url item */
    @Override
    public final CacheStatus getStatus(String url) {
        // Every query method forwards to the held cache; after onDestroy nulls it they return
        // NONE, false, CacheItem.empty() or "" instead of throwing.
        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }

    /** get whether given item has been cached */
    @Override
    public final boolean isCached(String url) {
        return cache != null ? cache.isCached(url) : false;
    }

    /** get whether this cache contains the given url */
    @Override
    public final boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    /** get the cache item of a given url */
    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /** get the music directory complete path */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /** get local path of the given url */
    @Override
    public final String getPath(String audioUrl) {
        return cache != null ? cache.getPath(audioUrl) : "";
    }

    /** get local file name of the given url */
    @Override
    public final String getFileName(String audioUrl) {
        return cache != null ? cache.getFileName(audioUrl) : "";
    }

    /** generate a local path */
    @Override
    public final String generatePath (String audioUrl) {
        return cache != null ? cache.generatePath(audioUrl) : "";
    }

    //===========================================================================
    //  Cache modification APIs
    //===========================================================================

    /** set some external listener on events triggered in this class */
    @Override
    public final void setListener(CacheListener listener) {
        // Stored on the service only; the held cache keeps the listener set in onCreate or by the
        // loader receiver.
        this.listener = listener;
    }

    /** register whether the file (URL) has been downloaded to the cache */
    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        // Like every setter below, this drops the update silently once cache is null.
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    /** set status of a given url item in this cache */
    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    /** set path for download of this audio cache item */
    @Override
    public final void setFilePath(String url, String fileName) {
        if (cache != null) {
            cache.setFilePath(url, fileName);
        }
    }

    /** set item state at a given item url */
    @Override
    public final void setItemState(String url, int index, CacheStatus status) {
        if (cache != null) {
            cache.setItemState(url, index, status);
        }
    }

    /** set progress of a given url item */
    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    //===========================================================================
    //  Broadcast Receivers
    //===========================================================================

    /** handles file download broadcasts and does actions on the cache accordingly */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * The receivers are static nested classes holding the service explicitly, which lets them
         * read and write its package-private fields.
         */
        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch reads FROM_URI and ignores URLs the held cache does not contain, for
            // example items missing from a cache loaded after the download started.
            final String action = intent.getAction();
            if ("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // No null check on service.cache is needed while registered: onDestroy
                    // unregisters this receiver before it nulls the cache.
                    if (service.cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH");
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        service.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This if starts a separate chain from the DOWNLOADING check above; as the actions are
            // distinct, only one branch runs per intent.
            if ("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        // toPath comes from the downloader's broadcast, not from the cache entry.
                        final String toPath = intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH");
                        service.cache.setDownloaded(fromUri, true );
                        service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("lex.trancemusic.biz.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("lex.trancemusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only updates the status; no AudioCache broadcast is sent
                // for it.
                final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    }
                }
            } else if ("lex.trancemusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.contains(fromUri)) {
                        // The status is set before the error broadcast: broadcastErrorFile when
                        // the downloader supplied a message, otherwise the generic broadcastError.
                        service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    
                        final String message = intent.getStringExtra("lex.trancemusic.biz.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            service.broadcastErrorFile(message);
                        } else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }

    /** handles cached data saving broadcasts */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        /**
         * Each branch acts only when FILENAME equals savingFile, so replies for a superseded save
         * or from another sender are ignored. Every outcome then clears the save tracking and
         * starts the pending load, so a failed or cancelled save still switches to the requested
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("lex.trancemusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastSaved(fileName);
                
                    service.saving = false;
                    service.savingFile = "";

                    // loadCache clears pendingFile itself when it starts the load; the clear after
                    // it still matters when loadCache skips the request, for example while that
                    // same file is already loading.
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("lex.trancemusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastCancelled(fileName);
                
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("lex.trancemusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    // The saver's error goes out as the generic ERROR with an empty FILE; the file
                    // name is not forwarded.
                    service.broadcastError();
                
                    service.saving = false;
                    service.savingFile = "";

                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /** handles cached data loading broadcasts */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(final AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("lex.trancemusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                // Only the reply to the load this service started is accepted; others are ignored.
                if (fileName != null && fileName.equals(service.loadingFile)) {
                    service.cacheFileName = fileName;
                
                    // The AudioCacheMap from the broadcast replaces the whole cache object held by
                    // the service.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("lex.trancemusic.biz.extra.AUDIO_CACHE");

                    if (fileName.equals(service.pendingFile)) {
                        service.pendingFile= "";
                    }
                
                    // The new cache gets a LoadedCacheListener built around this receiver, not the
                    // ServiceCacheListener set in onCreate.
                    service.cache.setListener(new LoadedCacheListener(this));
                
                    service.broadcastLoaded(fileName);
                
                    // The load tracking is cleared only after the new cache, its listener and the
                    // LOADED broadcast are done.
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("lex.trancemusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFile)) {
                    // Cancel and error leave the current cache and cacheFileName untouched; only
                    // the load tracking is reset after the broadcast.
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("lex.trancemusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
                if(fileName != null && fileName.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }

}
