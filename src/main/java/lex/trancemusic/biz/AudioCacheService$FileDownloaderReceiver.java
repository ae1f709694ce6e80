package lex.trancemusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** handles file download broadcasts and does actions on the cache accordingly */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // Every branch ignores URIs missing from the current map, for example after a load
                // replaced it.
                if (service.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }
        if ("lex.trancemusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH");
                    // The flag and status are both set before the broadcast, so receivers that
                    // query the cache see the item as finished.
                    service.cache.setDownloaded(fromUri, true );
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("lex.trancemusic.biz.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
        } else if ("lex.trancemusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    // A cancellation only updates the status. This receiver sends no broadcast for
                    // it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        } else if ("lex.trancemusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    
                    final String message = intent.getStringExtra("lex.trancemusic.biz.extra.ERROR_MESSAGE");
                    // A non-empty message selects broadcastErrorFile. Otherwise a generic ERROR
                    // with an empty FILE is sent.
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
