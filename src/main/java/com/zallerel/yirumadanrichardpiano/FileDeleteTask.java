/*
 * Deletes one file off the main thread with AsyncTask and passes the boolean from File.delete to a
 * callback on the main thread.
 */
package com.zallerel.yirumadanrichardpiano;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path in the background and reports the result. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. False covers both a missing file and a delete that failed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}

}
