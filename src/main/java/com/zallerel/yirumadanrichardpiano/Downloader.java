/*
 * Streams an HTTP GET into a ".part" file beside the target. The part file is renamed into place
 * only after the whole body has been read and the listener has not cancelled. Status and
 * Content-Type are checked before any file is created. The listener gets the total length first,
 * then a progress call every getBufferSize() bytes and one at the end. The connection is
 * disconnected on every path.
 */
package com.zallerel.yirumadanrichardpiano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file with HttpURLConnection, reporting progress to a listener. */
public final class Downloader {

	public interface DownloadListener {
		/** Bytes between onProgress calls */
		int getBufferSize();

		/** Returns true to cancel the download */
		boolean onProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	private Downloader() {
	}

	/**
	 * GETs fromUri into file + ".part" and renames it to file when complete. A cancel from the
	 * listener returns without renaming and deletes the part file, as does a failed read; a non-2xx
	 * reply or an unacceptable Content-Type is an IOException.
	 */
	public static void download(String fromUri, File file, String acceptHeader,
		Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Only 2xx replies are written; any other status throws before a file is opened.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null &&
				unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength() gives -1 when the length is unknown, and that value is passed on
			// unchanged.
			listener.setTotalBytes(connection.getContentLength());
			File part = new File(file.getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				// next is the byte count at which progress is reported next. With a buffer size of
				// 65536, the first call comes on the first read that reaches 65536 bytes, and each
				// later call comes at least 65536 bytes after the previous report.
				long done = 0, next = listener.getBufferSize();
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					if (done >= next) {
						if (listener.onProgress(done)) return;
						next = done + listener.getBufferSize();
					}
				}
				// A final call reports the total, so the listener can still cancel after the last
				// read. That deletes the part file and skips the rename.
				if (listener.onProgress(done)) return;
				complete = true;
			} finally {
				out.close();
				in.close();
				// complete is still false after a cancel return or an exception, so the partial
				// file is removed in both cases.
				if (!complete) part.delete();
			}
			if (!part.renameTo(file)) throw new IOException("Unable to rename " + part);
		} finally {
			connection.disconnect();
		}
	}

}
