package lex.trancemusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * AudioCacheSaver writes the items of an AudioCacheMap to a file among the app's private files, a
 * line an item with its fields separated by tabs, and reports SAVED or ERROR.
 * @see AudioCacheLoader
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final AudioCacheMap cache = intent.getParcelableExtra("lex.trancemusic.biz.extra.AUDIO_CACHE");
        final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
        // the items are listed here, on the main thread, where the service changes the map
        final ArrayList<CacheItem> items = new ArrayList<CacheItem>(cache.items.values());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                try (Writer out = new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE), "UTF-8")) {
                    for (CacheItem item : items) {
                        out.write(item.url + "\t" + item.path + "\t" + item.status.name() + "\t" + item.downloaded
                                + "\t" + item.progress + "\t" + item.index + "\n");
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Intent result = new Intent("lex.trancemusic.biz.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
                sendBroadcast(result);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
