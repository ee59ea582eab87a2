/*
 * One-shot AsyncTask: execute it with a path, the deletion runs on a worker thread, and the
 * callback gets the result on the main thread.
 */
package com.synelin.masterkicau;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is already gone
 * counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override protected Boolean doInBackground(final String... paths) {
    final File file = new File(paths[0]);
    // Only paths[0] is read, so any further paths are ignored.
    return file.delete() || !file.exists();
  }

  @Override protected void onPostExecute(final Boolean success) {
    callback.onDeleted(success);
  }
}
