/*
 * Asks the platform media scanner to index the given file paths from an AsyncTask background
 * thread, and logs each completed path with its resulting content URI.
 */
package com.android.wifidirect;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

public class MediaScanAsynTask extends AsyncTask<Void, Void, Void> {

	private String[] mPaths;
	private Context mContext;

	public MediaScanAsynTask(Context context, String[] paths) {
		mContext = context;
		mPaths = paths;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// scanFile returns at once and reports through the listener, so the task finishes before
		// scanning does; the null MIME type array lets the scanner infer types.
		MediaScannerConnection.scanFile(mContext, mPaths, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						LogUtil.i("MediaScan", "onScanCompleted, path = "
								+ path + ", uri = " + uri);
					}
				});

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}
}
