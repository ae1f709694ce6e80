package lex.trancemusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.HashMap;

/**
 * FileDownloader fetches files over HTTP off the main thread and reports each download as
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR broadcasts. The CANCEL action stops a download.
 */
public class FileDownloader extends Service {

    /** running downloads by URL */
    final HashMap<String, FileDownloader$DownloadTask> downloads = new HashMap<String, FileDownloader$DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
        if ("lex.trancemusic.biz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            FileDownloader$DownloadTask task = downloads.get(fromUri);
            if (task != null) {
                task.cancel(true);
            }
        } else {
            FileDownloader$DownloadTask task = new FileDownloader$DownloadTask(this, fromUri,
                    intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH"),
                    intent.getStringExtra("lex.trancemusic.biz.extra.ACCEPT_HEADER"),
                    intent.getBooleanExtra("lex.trancemusic.biz.extra.AUTOPLAY", false),
                    intent.getBooleanExtra("lex.trancemusic.biz.extra.OVERWRITE", false),
                    intent.getStringArrayListExtra("lex.trancemusic.biz.extra.UNACCEPTABLE_MIME_TYPES"));
            downloads.put(fromUri, task);
            // downloads run side by side, so one held open does not hold up the others
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    /** a FileDownloader broadcast about the download of fromUri to toPath */
    Intent result(String what, String fromUri, String toPath) {
        Intent intent = new Intent("lex.trancemusic.biz.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.trancemusic.biz.extra.TO_PATH", toPath);
        return intent;
    }
}
