package lex.trancemusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** handles cached data loading broadcasts */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("lex.trancemusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
            // Only the result for the file now loading is accepted. Results of earlier or replaced
            // loads are ignored.
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.cacheFileName = fileName;
                
                // The loaded map replaces the current one entirely.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("lex.trancemusic.biz.extra.AUDIO_CACHE");

                if (fileName.equals(service.pendingFile)) {
                    service.pendingFile= "";
                }
                
                // The replaced map took the onCreate listener with it, so the new map needs its
                // own listener.
                service.cache.setListener(new LoadedCacheListener(this));
                
                service.broadcastLoaded(fileName);
                
                // The loading state is cleared only after the new map is in place and announced.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("lex.trancemusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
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
