/*
 * Runs HTTP downloads for started intents. A CANCEL action cancels the task registered under its
 * URL. Any other action builds a DownloadTask from the intent extras, records it in downloads and
 * runs it on the thread pool. Each task streams the response into its target file on a worker
 * thread and reports on the main thread through result broadcasts. It removes itself from
 * downloads when it finishes or is cancelled.
 */
package lex.trancemusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * FileDownloader fetches files over HTTP off the main thread and reports each download as
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR broadcasts. The CANCEL action stops a download.
 */
public class FileDownloader extends Service {

    /** running downloads by URL */
    final HashMap<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("lex.trancemusic.biz.extra.FROM_URI");
        if ("lex.trancemusic.biz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URL with no running task does nothing.
            DownloadTask task = downloads.get(fromUri);
            if (task != null) {
                // cancel(true) also interrupts the worker; once a task is cancelled, AsyncTask
                // calls onCancelled instead of onPostExecute, whatever doInBackground returns.
                task.cancel(true);
            }
        } else {
            DownloadTask task = new DownloadTask(this, fromUri,
                    intent.getStringExtra("lex.trancemusic.biz.extra.TO_PATH"),
                    intent.getStringExtra("lex.trancemusic.biz.extra.ACCEPT_HEADER"),
                    intent.getBooleanExtra("lex.trancemusic.biz.extra.AUTOPLAY", false),
                    intent.getBooleanExtra("lex.trancemusic.biz.extra.OVERWRITE", false),
                    intent.getStringArrayListExtra("lex.trancemusic.biz.extra.UNACCEPTABLE_MIME_TYPES"));
            // A later start for the same URL replaces this entry, so a CANCEL reaches the newest
            // task.
            downloads.put(fromUri, task);
            // downloads run side by side, so one held open does not hold up the others
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    /** a FileDownloader broadcast about the download of fromUri to toPath */
    Intent result(String what, String fromUri, String toPath) {
        // Every broadcast carries both the URL and the path so that receivers can match it to a
        // request.
        Intent intent = new Intent("lex.trancemusic.biz.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lex.trancemusic.biz.extra.FROM_URI", fromUri);
        intent.putExtra("lex.trancemusic.biz.extra.TO_PATH", toPath);
        return intent;
    }

    /** one download of FileDownloader; the result is an error message, or null once the file is there */
    public static class DownloadTask extends AsyncTask<Void, Void, String> {

        final FileDownloader service;
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final boolean autoplay;
        final boolean overwrite;
        final List<String> unacceptableMimeTypes;

        public DownloadTask(final FileDownloader service, String fromUri, String toPath, String acceptHeader,
                            boolean autoplay, boolean overwrite, List<String> unacceptableMimeTypes) {
            super();
            this.service = service;
            this.fromUri = fromUri;
            this.toPath = toPath;
            this.acceptHeader = acceptHeader;
            this.autoplay = autoplay;
            this.overwrite = overwrite;
            this.unacceptableMimeTypes = unacceptableMimeTypes;
        }

        @Override
        protected String doInBackground(Void... none) {
            final File file = new File(toPath);
            // An existing file without overwrite counts as done: the task returns null, which
            // reports DOWNLOADED without any request and without a DOWNLOADING broadcast.
            if (!overwrite && file.exists()) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", acceptHeader);
                // getResponseCode sends the request; any code but 200 ends the task, for example a
                // 404 gives the message HTTP 404 Not Found.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                final String type = connection.getContentType();
                // Only the lowercased media type before any parameter is compared, so Audio/MPEG;
                // charset=x is checked as audio/mpeg. A missing content type or a missing list
                // skips the check.
                if (type != null && unacceptableMimeTypes != null
                        && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                    return "unacceptable content type " + type;
                }
                // Triggers onProgressUpdate on the main thread, so DOWNLOADING is sent once the
                // response is accepted and before any byte is written.
                publishProgress();
                boolean complete = false;
                // FileOutputStream truncates an existing file, so an overwrite starts from empty.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // a cancelled download stops at its next read
                    final byte[] buffer = new byte[8192];
                    for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                    // True only when the loop stopped at the end of the stream; a cancel or an
                    // exception leaves it false.
                    complete = !isCancelled();
                } finally {
                    // no partial file is left behind
                    if (!complete) {
                        file.delete();
                    }
                }
                return null;
            } catch (IOException e) {
                // The message is the exception's class name followed by its message.
                return e.toString();
            } finally {
                if (connection != null) {
                    // Runs on every path after the connection opens, including the early error
                    // returns.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... none) {
            service.sendBroadcast(service.result("DOWNLOADING", fromUri, toPath));
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Removed first so that downloads holds only running tasks.
            service.downloads.remove(fromUri);
            Intent intent;
            if (errorMessage == null) {
                intent = service.result("DOWNLOADED", fromUri, toPath);
                // AUTOPLAY is sent only with DOWNLOADED, echoing the start intent.
                intent.putExtra("lex.trancemusic.biz.extra.AUTOPLAY", autoplay);
            } else {
                intent = service.result("ERROR", fromUri, toPath);
                intent.putExtra("lex.trancemusic.biz.extra.ERROR_MESSAGE", errorMessage);
            }
            service.sendBroadcast(intent);
        }

        @Override
        protected void onCancelled(String errorMessage) {
            // Runs in place of onPostExecute for a cancelled task, so a cancelled download reports
            // CANCELLED rather than ERROR, even when the interrupt made a read fail.
            service.downloads.remove(fromUri);
            service.sendBroadcast(service.result("CANCELLED", fromUri, toPath));
        }
    }
}
