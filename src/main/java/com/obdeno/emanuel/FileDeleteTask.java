package com.obdeno.emanuel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleteFinished(boolean result);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteFinished(deleted);
    }
}
