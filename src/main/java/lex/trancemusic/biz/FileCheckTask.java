package lex.trancemusic.biz;

import android.os.AsyncTask;

import java.io.File;

/** deletes a file off the main thread and tells the callback whether it is gone */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    private final FileCheckCallback callback;

    public FileCheckTask(final FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        callback.onFileChecked(gone);
    }
}
