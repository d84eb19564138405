/*
 * Runs File.delete on each given path in the background and passes one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev711371.app852507;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure: with three paths and one
            // missing, all three are tried and the result is false; no paths at all gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteComplete(result);
    }
}
