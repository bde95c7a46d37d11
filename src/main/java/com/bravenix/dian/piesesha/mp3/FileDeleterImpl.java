package com.bravenix.dian.piesesha.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback there whether all of them went.
 */
public class FileDeleterImpl extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleterImpl(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
