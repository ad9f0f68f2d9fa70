/*
 * Background service that downloads a URI to a file path taken from intent extras, one request at
 * a time on the IntentService worker thread. Each stage (start, progress, done, error, cancel) is
 * reported as a local broadcast that also carries the request intent's extras. The CANCEL action
 * is handled on the main thread in onStartCommand, which sets flags that the running download
 * reads through ProgressReporter.onProgress. uri and timestamp record the running request so that
 * a cancel can be matched to it.
 */
package com.zallerel.yirumadanrichardpiano;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Handed to Downloader.download; its cancelled flag is set from the main thread by onDestroy
	 * or a matching CANCEL request.
	 */
	private final class ProgressReporter implements Downloader.DownloadListener {
		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		boolean cancelled;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			sourceIntent = intent;
		}

		@Override
		public final int getBufferSize() {
			//clamp the buffer size to a minimum of 2MB
			return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// The request's extras are copied so that receivers can tell which request the
				// progress belongs to.
				if (sourceIntent != null) {broadcast.putExtras(sourceIntent.getExtras());}
				broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.PROGRESS_BYTES", downloadedBytes);
				broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Returns the flag even when no broadcast was sent, so the caller can see the
			// cancellation.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String uri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	ProgressReporter progressListener;

	public FileDownloader() {
        super("FileDownloader");
    }

	/**
	 * Returns null for a null URI or path and after an IOException; returns the existing file
	 * untouched when overwrite is false.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// When the target is a directory, the file name is guessed from the URI.
		if (file.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}

		// This skip path sends no DOWNLOADING broadcast, but onHandleIntent still reports
		// DOWNLOADED.
		if (!(overwrite || !file.exists())) {
			return file;
		}

		// A non-reference-counted lock is freed by a single release, whatever the number of
		// acquires.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String filePath = file.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory("android.intent.category.DEFAULT");
			if (intent != null) {broadcast.putExtras(intent.getExtras());}
			broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", fromUri);
			broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.TO_PATH", filePath);
			broadcastManager.sendBroadcast(broadcast);
			try {
				progressListener = new ProgressReporter(fromUri, new Intent(intent));
				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
				return null;
			}

			return file;
		} finally {
			// The finally block releases the lock on every exit path, including the early return
			// and thrown exceptions.
			if ((wifiLock != null) && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory("android.intent.category.DEFAULT");
		if (intent != null) {broadcast.putExtras(intent.getExtras());}
		broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String error, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		if (intent != null) {broadcast.putExtras(intent.getExtras());}
		broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		// Also flags the active listener, so the download in progress sees the cancellation on its
		// next progress callback.
		if (progressListener!=null) {progressListener.cancelled = true;}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		// Stored so that a later CANCEL request can be compared against the running download.
		uri = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.zallerel.yirumadanrichardpiano.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.ACCEPT_HEADER");
		ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.zallerel.yirumadanrichardpiano.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is missing, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.zallerel.yirumadanrichardpiano.extra.OVERWRITE", true);
		if (uri == null || toPath == null) {
			broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(uri, toPath, acceptHeader, mimeTypes, overwrite, intent);

		// A cancellation reports CANCELLED instead of DOWNLOADED, even if downloadFile returned a
		// file.
		if (cancelled) {broadcastCancelled(uri, intent);return;}

		if (file != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.zallerel.yirumadanrichardpiano.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory("android.intent.category.DEFAULT");
			if (intent != null) {broadcast.putExtras(intent.getExtras());}
			broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI", uri);
			broadcast.putExtra("com.zallerel.yirumadanrichardpiano.extra.TO_PATH", file.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcast);
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than queued, so it takes effect while a download is still
			// running.
			if ((action != null) && (action.equals("com.zallerel.yirumadanrichardpiano.FileDownloader.action.CANCEL"))) {
				String cancelUri = intent.getStringExtra("com.zallerel.yirumadanrichardpiano.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.zallerel.yirumadanrichardpiano.extra.TIMESTAMP", 0L);

				//a cancel request older than the running download is ignored
				boolean timestampOk = (cancelTimestamp==0L) || (timestamp==0L) || (cancelTimestamp>=timestamp);

                // A null URI cancels whatever is running, while an empty one matches nothing.
                if ((cancelUri == null) || ((cancelUri.length() > 0) && (cancelUri.equals(uri)) && timestampOk)) {
					cancelled = true;
					if (progressListener!=null) {progressListener.cancelled = true;}
					stopSelf();
                }
				// Not queued: onHandleIntent would take it for a download without TO_PATH.
				return START_NOT_STICKY;
			}
		}
		// All other intents are queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
