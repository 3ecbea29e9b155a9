package net.mivorio.dev628627.app944299;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and then tells its callback, on the main thread, whether all of them went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void doCallback(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths, the result is true.
		boolean success = true;
		for (String path : paths) {
			// &= is used rather than a short-circuit, so every path is tried even after one fails.
			// A file that does not exist also counts as a failure.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.doCallback(success);
	}
}
