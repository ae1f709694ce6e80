/*
 * Reads a tab-separated cache file from the app's private files into a fresh AudioCacheMap on an
 * AsyncTask worker. It then broadcasts LOADED with the map, or ERROR with a null map, and both
 * broadcasts carry the file name back. onStartCommand hands the file name to the task, load parses
 * the file, and onPostExecute reports on the main thread.
 */
package lex.trancemusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * AudioCacheLoader reads a file that AudioCacheSaver wrote into a new AudioCacheMap and reports it
 * as LOADED, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fileName = intent.getStringExtra("lex.trancemusic.biz.extra.FILENAME");
        new AsyncTask<Void, Void, AudioCacheMap>() {
            @Override
            protected AudioCacheMap doInBackground(Void... none) {
                try {
                    return load(fileName);
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AudioCacheMap cache) {
                Intent result = new Intent("lex.trancemusic.biz.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("lex.trancemusic.biz.extra.FILENAME", fileName);
                result.putExtra("lex.trancemusic.biz.extra.AUDIO_CACHE", cache);
                sendBroadcast(result);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    /** the map stored in the file; a malformed line throws */
    private AudioCacheMap load(String fileName) throws IOException {
        // A new map has no listener, so the status setters below notify no one.
        final AudioCacheMap cache = new AudioCacheMap();
        if (getFileStreamPath(fileName).exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The limit -1 keeps trailing empty fields, so a line that ends in a tab still
                    // yields the empty field after it.
                    final String[] fields = line.split("\t", -1);
                    // Fields are read in the order AudioCacheSaver writes them: url, path, status
                    // name, downloaded, progress, index.
                    final String url = fields[0];
                    cache.setFilePath(url, fields[1]);
                    cache.setItemState(url, Integer.parseInt(fields[5]), CacheStatus.valueOf(fields[2]));
                    // parseBoolean never throws: any text but true, in any letter case, reads as
                    // false.
                    cache.setDownloaded(url, Boolean.parseBoolean(fields[3]));
                    cache.setProgress(url, Integer.parseInt(fields[4]));
                }
            }
        }
        return cache;
    }
}
