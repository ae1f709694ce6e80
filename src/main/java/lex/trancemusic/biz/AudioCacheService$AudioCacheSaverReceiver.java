package lex.trancemusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** handles cached data saving broadcasts */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("lex.trancemusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
            // Only the result for the file now being saved counts. A stale result from an earlier
            // save is ignored.
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastSaved(fileName);
                
                service.saving = false;
                service.savingFile = "";

                // A pending load goes ahead whatever the save's outcome. The CANCELLED and ERROR
                // branches below do the same, so a failed save still switches the cache.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // This is cleared even when loadCache skipped the request because that file
                    // was already loading.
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
