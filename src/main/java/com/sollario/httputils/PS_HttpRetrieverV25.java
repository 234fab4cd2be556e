/*
 * Fetches a text feed with a two-step disk cache. doInBackground writes each fresh download to a
 * pending file, and the caller, after parsing, commits it with fileParsedCorrectly or discards it
 * with fileDidNotParse. Both file names come from getCacheFile, which hashes the normalised URL,
 * so the same address spelled another way finds the same file. Failures go through cachedOrFailed,
 * which swaps an error for the stored copy when the flags allow it, and the outcome travels as a
 * DownloadResult to deliver. The context, url and folder passed to the public methods must match
 * the ones the task used, or they address other files.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads a text feed in the background and keeps the last copy that parsed in
 * filesDir/&lt;saveFolder&gt;/&lt;md5 of the normalised url&gt;.
 * <p>
 * A fresh download is first written beside the cache file (".download") and is only moved into the
 * cache when the caller reports fileParsedCorrectly(); fileDidNotParse() drops it and hands the
 * listener the cached copy instead (or BADDOWNLOAD_NOCACHE when there is none). The listener is
 * called on the main thread.
 * <ul>
 * <li>forceUseCache: a cached copy is returned without going to the network.</li>
 * <li>canUseCacheOffline: with no network the cached copy is returned.</li>
 * <li>canUseCacheOnFailure: a failed request returns the cached copy instead of the error.</li>
 * </ul>
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Object, Integer, PS_HttpRetrieverV25.DownloadResult> {

	/**
	 * Milliseconds, for connecting and for each read.
	 */
	protected static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Added to the cache name, so both files share one folder: "<md5>" and "<md5>.download".
	 */
	protected static final String PENDING_SUFFIX = ".download";

	protected Context context;
	protected String urlStr;
	protected String saveFolderLocation;
	protected boolean canUseCacheOffline;
	protected boolean forceUseCache;
	protected boolean canUseCacheOnFailure;
	protected HttpRetrieverListenerV25 listener;

	public interface HttpRetrieverListenerV25 {
		/**
		 * fromCache is true when the text is the stored copy rather than a fresh download.
		 */
		public void finished(String result, boolean fromCache);

		public void failed(DownloaderException exception);

		public void cancelled();
	}

	/**
	 * What the background work hands to onPostExecute: either the text (and where it came from) or
	 * the failure.
	 */
	public static class DownloadResult {
		public String data;
		public boolean fromCache;
		/**
		 * Non-null means failure, and deliver then ignores data and fromCache.
		 */
		public DownloaderException exception;
	}

	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation,
			Boolean canUseCacheOffline, HttpRetrieverListenerV25 listener) {
		// This constructor neither forces the cache nor falls back to it on failure; only the
		// offline fallback can be chosen.
		this(context, urlStr, saveFolderLocation, canUseCacheOffline, false, false, listener);
	}

	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation,
			Boolean canUseCacheOffline, Boolean forceUseCache, Boolean canUseCacheOnFailure,
			HttpRetrieverListenerV25 listener) {
		this.context = context;
		this.urlStr = urlStr;
		this.saveFolderLocation = saveFolderLocation;
		// The Boolean parameters may be null, which is taken as false instead of failing on
		// unboxing.
		this.canUseCacheOffline = canUseCacheOffline != null && canUseCacheOffline;
		this.forceUseCache = forceUseCache != null && forceUseCache;
		this.canUseCacheOnFailure = canUseCacheOnFailure != null && canUseCacheOnFailure;
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(Object... params) {
		Thread.currentThread().setName(getClass().getSimpleName());

		DownloadResult result = new DownloadResult();
		HttpURLConnection connection = null;
		try {
			// Also creates the save folder when it is missing, before any read or write.
			File cacheFile = getCacheFile(context, urlStr, saveFolderLocation);

			//A usable cached copy means no request at all
			if (forceUseCache) {
				String cached = readFile(cacheFile);
				// An empty or unreadable cache file counts as no cache, so the task goes on to the
				// network.
				if (!TextUtils.isEmpty(cached)) {
					result.data = cached;
					result.fromCache = true;
					return result;
				}
			}

			//No network: the cached copy or nothing
			if (!PS_HttpUtils.isNetworkAvailable(context)) {
				if (canUseCacheOffline) {
					// When the offline fallback is allowed but nothing is cached, the error is
					// BADDOWNLOAD_NOCACHE rather than NO_NETWORK_NOCACHE.
					return cachedOrFailed(result, cacheFile, true, new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				}
				result.exception = new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE);
				return result;
			}

			// Placeholders left unfilled (e.g. {CREDENTIAL_1} before a log-in) go out percent-encoded
			connection = (HttpURLConnection) new URL(urlStr.replace("{", "%7B").replace("}", "%7D")).openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.connect();

			int responseCode = connection.getResponseCode();
			// These codes get their own error kinds. The switch has no default, so every other
			// code goes on to the range check below.
			switch (responseCode) {
				case 400:
					return cachedOrFailed(result, cacheFile, canUseCacheOnFailure, new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST));
				case 404:
					return cachedOrFailed(result, cacheFile, canUseCacheOnFailure, new DownloaderException(DownloaderException.ERROR.REQUEST_404));
				case 408:
				case 504:
					return cachedOrFailed(result, cacheFile, canUseCacheOnFailure, new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT));
			}
			// Any other code outside 2xx (an unfollowed redirect included) is a failure.
			if (responseCode < 200 || responseCode >= 300) {
				return cachedOrFailed(result, cacheFile, canUseCacheOnFailure, new DownloaderException(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, null, responseCode));
			}

			String data = PS_HttpUtils.readStream(connection.getInputStream(), PS_HttpUtils.charsetOf(connection.getContentType()));

			// A task cancelled during the read stops here without writing to disk, and AsyncTask
			// then calls onCancelled instead of onPostExecute.
			if (isCancelled()) {
				return null;
			}

			// The fresh copy waits beside the cache until the caller says it parsed
			writeFile(getPendingFile(context, urlStr, saveFolderLocation), data);

			// Reached only after the pending file was written. A failed write goes to the
			// IOException handler instead, so the fresh text is not delivered.
			result.data = data;
			result.fromCache = false;
		} catch (SocketTimeoutException ste) {
			return cachedOrFailed(result, getCacheFile(context, urlStr, saveFolderLocation), canUseCacheOnFailure,
					new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT, ste, 0));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return cachedOrFailed(result, getCacheFile(context, urlStr, saveFolderLocation), canUseCacheOnFailure,
					new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, ioe, 0));
		} catch (Exception ex) {
			// Any other exception, such as a runtime one from the URL or the stream, becomes
			// EXCEPTION, and the cache fallback still applies.
			ex.printStackTrace();
			return cachedOrFailed(result, getCacheFile(context, urlStr, saveFolderLocation), canUseCacheOnFailure,
					new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached only with a fresh download, because every failure has already returned.
		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		super.onPostExecute(result);
		// deliver also turns a null result into failed(EXCEPTION).
		deliver(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			if (listener != null) {
				listener.cancelled();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The caller parsed the text it was given. A fresh download now becomes the cached copy; a
	 * cached copy stays as it is.
	 */
	public void fileParsedCorrectly(Context context, String url, String folder, boolean fromCache) {
		try {
			// A cached copy has nothing pending to commit, so fromCache must be the flag the
			// listener received.
			if (!fromCache) {
				File pendingFile = getPendingFile(context, url, folder);
				if (pendingFile.exists()) {
					File cacheFile = getCacheFile(context, url, folder);
					if (cacheFile.exists()) {
						// Deleted first because File.renameTo is not guaranteed to replace an
						// existing file.
						cacheFile.delete();
					}
					if (!pendingFile.renameTo(cacheFile)) {
						// rename can fail across mounts; copy the text instead
						writeFile(cacheFile, readFile(pendingFile));
						pendingFile.delete();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The caller could not use the text it was given. The fresh download is dropped; when the text
	 * was the cached copy (wasCached) that copy is dropped too, as is any cached copy when
	 * deleteCachedCopy is set. With useCachedCopy the listener is then called again: finished() with
	 * the cached copy that is left, or failed(BADDOWNLOAD_NOCACHE) when there is none.
	 */
	public void fileDidNotParse(Context context, String url, String folder, boolean wasCached,
			boolean useCachedCopy, boolean deleteCachedCopy) {
		try {
			File pendingFile = getPendingFile(context, url, folder);
			// The pending file is always dropped, whatever the other flags say.
			if (pendingFile.exists()) {
				pendingFile.delete();
			}

			File cacheFile = getCacheFile(context, url, folder);
			// wasCached means the bad text came from the cache file itself, so keeping it would
			// hand the same text back next time.
			if ((wasCached || deleteCachedCopy) && cacheFile.exists()) {
				cacheFile.delete();
			}

			if (useCachedCopy) {
				// useCache is forced true here. After the deletions above, this gives either the
				// cache file that is left or BADDOWNLOAD_NOCACHE.
				DownloadResult result = cachedOrFailed(new DownloadResult(), cacheFile, true,
						new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				// Goes through the main looper instead of calling the listener directly; see
				// deliverLater.
				deliverLater(result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The cached copy for the url, or null when there is none.
	 */
	public String getFromDiskUsingUrl(Context context, String url, String folder) {
		try {
			// readFile already returns null for a missing or unreadable file, so the catch here
			// covers getCacheFile, e.g. a null context.
			return readFile(getCacheFile(context, url, folder));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	//region Helpers

	protected void deliver(DownloadResult result) {
		// Listener exceptions are caught and printed, so they never propagate out of AsyncTask's
		// main-thread callbacks.
		try {
			if (listener != null) {
				if (result == null) {
					listener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION));
				} else if (result.exception != null) {
					listener.failed(result.exception);
				} else {
					listener.finished(result.data, result.fromCache);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts the result to the main thread, so the caller's own code after fileDidNotParse() runs
	 * before the listener is called again.
	 */
	protected void deliverLater(final DownloadResult result) {
		// The Handler is bound to the main looper whatever thread calls this, so the listener
		// always runs on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(result);
			}
		});
	}

	/**
	 * Fills the result with the cached copy when allowed and present, otherwise with the failure.
	 */
	protected DownloadResult cachedOrFailed(DownloadResult result, File cacheFile, boolean useCache, DownloaderException failure) {
		// With useCache false the file is never read, so the failure is reported even when a copy
		// exists.
		String cached = useCache ? readFile(cacheFile) : null;
		if (!TextUtils.isEmpty(cached)) {
			result.data = cached;
			result.fromCache = true;
			// Cleared so that deliver treats the result as a success.
			result.exception = null;
		} else {
			result.exception = failure;
		}
		return result;
	}

	protected static File getCacheFile(Context context, String url, String folder) {
		// mkdirs runs on every call, so the folder exists before any pending or cache file is
		// written.
		File dir = new File(context.getFilesDir() + "/" + folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name depends only on the normalised URL, so e.g. a reordered query or an explicit
		// default port maps to the same file.
		return new File(dir, makeMd5(PS_HttpUtils.normalizeUrl(url)));
	}

	protected static File getPendingFile(Context context, String url, String folder) {
		File cacheFile = getCacheFile(context, url, folder);
		// Same folder, with the suffix added to the cache name.
		return new File(cacheFile.getParentFile(), cacheFile.getName() + PENDING_SUFFIX);
	}

	/**
	 * 32 lower-case hex digits of the MD5 of the text's UTF-8 bytes.
	 */
	protected static String makeMd5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : hash) {
				// b & 0xff turns the signed byte into 0..255, so -1 prints "ff" rather than a
				// sign-extended value, and %02x pads 5 to "05".
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	protected static String readFile(File file) {
		try {
			if (file != null && file.exists()) {
				// writeFile always stores UTF-8, so the file is read back the same way; readStream
				// closes the file stream.
				return PS_HttpUtils.readStream(new FileInputStream(file), "UTF-8");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected static void writeFile(File file, String data) throws IOException {
		// Overwrites any existing file and closes it even when the write fails.
		FileOutputStream output = new FileOutputStream(file);
		try {
			output.write(data.getBytes("UTF-8"));
		} finally {
			output.close();
		}
	}

	//endregion
}
