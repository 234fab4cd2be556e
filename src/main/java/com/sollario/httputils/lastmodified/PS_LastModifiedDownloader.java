package com.sollario.httputils.lastmodified;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Downloads one URL to _saveToLocation in the background, resuming a partial file with a Range
 * request and skipping the body when the stored Last-Modified matches the server's. A non-empty
 * result means success and triggers finished().
 */
public class PS_LastModifiedDownloader extends AsyncTask<String, Integer, String> {

	private PS_BinaryFileProgressListener progressListener;
	public String _saveToLocation;
	private Context context;
	private boolean allowToReturnCacheIfOffline = false;
	public ArrayList<String> mCookies;
	
	public int timeoutDelay = -1;
	private DownloaderException failure;
	
	public interface PS_BinaryFileProgressListener {
		public void updateProgress(Integer intgr);
		public void finished();
		public void failed(DownloaderException downloadException);
	}

	public PS_LastModifiedDownloader(Context context, String saveToLocation, boolean allowToReturnCacheIfOffline,
			PS_BinaryFileProgressListener progressListener) {
		this.context = context;
		_saveToLocation = saveToLocation;
		this.allowToReturnCacheIfOffline = allowToReturnCacheIfOffline;

		this.progressListener = progressListener;
	}

	public void downloadNow(String downloadURL) {
		try {
			execute(downloadURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... downloadUrl) {
		Thread.currentThread().setName(getClass().getSimpleName());
		
		//First up, check for network access, as if we have none, don't bother trying
		if (PS_HttpUtils.isNetworkAvailable(context)) {
			try {

				//Read the last modified value stored for this url
				String lastModifiedStore = LastModifiedManager
						.lastModified(this.context, downloadUrl[0]);
	
				//Setup the connection
				int count;
				URL url = new URL(downloadUrl[0]);
				int responseCode = 0;
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				int downloadSizePreReduction = 0;
				
				File file = new File(_saveToLocation);
				
				if (file.exists()) {
					//Resume from slightly before the end of the existing file
					if (file.length() >= 1024) {
						// Steps back 1024 bytes from the end, so the last 1 KB is fetched again
						// and overwritten. A 5000-byte file resumes from byte 3976. The int cast
						// limits this to files under 2 GB.
						downloadSizePreReduction = ((int) file.length() - 1024);
					} else {
						downloadSizePreReduction = (int) file.length();
					}
					connection.setRequestProperty("Range", "bytes=" + downloadSizePreReduction + "-");
					// If-Range makes the server send the whole file with a 200 when the stored
					// Last-Modified no longer matches, instead of a partial 206.
					connection.setRequestProperty("If-Range", lastModifiedStore);
				}
				
				// Cookies are sent on every request.
				// Entries are joined with ";" and no space.
				if (mCookies != null && mCookies.size() > 0) {
					String customCookie = "";
					int listL = mCookies.size();
					for (int i = 0; i < listL; i++) {
						if (i == 0) {
							customCookie = mCookies.get(i);
						} else {
							customCookie += ";" + mCookies.get(i);
						}
					}
					connection.setRequestProperty("Cookie", customCookie);
				}

				if (timeoutDelay != -1) {
					connection.setReadTimeout(timeoutDelay);
					connection.setConnectTimeout(timeoutDelay);
				}

				connection.connect();
				responseCode = connection.getResponseCode();

				if (responseCode == 301) {
					String newUrl = connection.getHeaderField("Location");
					// Only 301 is followed, by recursion. The new URL, not the original, is then
					// used as the Last-Modified key.
					return doInBackground(newUrl);
				}

				String lastModified = connection.getHeaderField("Last-Modified");

				switch (responseCode) {
					case 200:
						//Full content is coming, so start the file again
						if (file.exists()) {
							// A 200 carries the full body, so the resume offset must drop to 0 or
							// the write would start mid-file.
							file.delete();
							downloadSizePreReduction = 0;
						}
						break;
					case 400:
						//Bad Request
						failure = new DownloaderException(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
						return null;
					case 404:
						//Not Found
						failure = new DownloaderException(DownloaderException.ERROR.REQUEST_404);
						return null;
					case 408:
					case 504:
						//Request time out
						failure = new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT);
						return null;
				}
				
				// Catches every other 4xx and 5xx code that the switch above did not handle.
				if (responseCode >= 400) {
					failure = new DownloaderException(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, null, responseCode);
					return null;
				}

				if (file != null && lastModified != null) {
					// A changed Last-Modified makes the partial file stale. A partial file with no
					// stored date is kept, so the write below resumes it at downloadSizePreReduction.
					if (lastModifiedStore != null && file.exists() && !lastModified.equalsIgnoreCase(lastModifiedStore)) {
						file.delete();
					}
	
					if (file.exists() && lastModified.equalsIgnoreCase(lastModifiedStore)) {
						// Same version as downloaded; we don't need to download
						connection.disconnect();
						// The same Last-Modified as last time, with the file present, is treated
						// as already downloaded. No progress is published, but finished() still
						// fires.
						return "LastModifiedStored";
					}
				}
				
				 // download the file
	            BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 1024 * 8);
	            
	            //Add in the existing file size (0 for a new file)
	            int total = connection.getContentLength() + downloadSizePreReduction;

				byte data[] = new byte[1024];
	            long downloadedSoFar = downloadSizePreReduction;
	            int i = 0;
	            
	            RandomAccessFile outFile = new RandomAccessFile(_saveToLocation, "rw");
	            outFile.seek(downloadSizePreReduction);
	            
	            while ((count = input.read(data, 0, 1024)) != -1) {
	                outFile.write(data, 0, count);
	                downloadedSoFar += count;
	                
	            	double DLSoFarPercent = 100.0 * (double)downloadedSoFar / (double)total;
	            	
	            	publishProgress((int) DLSoFarPercent);

					// Cancelling still closes the streams but leaves Last-Modified unsaved, so a
					// partial file is resumed later.
					if (this.isCancelled()) {
						break;
					}
					i = i + 1;
				}
	
	            outFile.close();
	            
	
				input.close();
	
				connection.disconnect();
				
				// Save last modified
				if (!this.isCancelled()) {
					LastModifiedManager.saveLastModified(this.context,downloadUrl[0],lastModified);
				}
	
				return "Complete";
				
			} catch (UnknownHostException uhe) {
				failure = new DownloaderException(
								DownloaderException.ERROR.EXCEPTION, uhe, 418);
			} catch (Exception e) {
				e.printStackTrace();
				failure = new DownloaderException(
								DownloaderException.ERROR.EXCEPTION, e, 0);
			}
		} else if (allowToReturnCacheIfOffline && new File(_saveToLocation).exists()
				&& !TextUtils.isEmpty(LastModifiedManager.lastModified(this.context, downloadUrl[0]))) {
			// Offline, but the file kept from a finished download may be used
			return "Cached";
		} else {
			failure = new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE);
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (!isCancelled() && progressListener != null) {
			progressListener.updateProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		// A null result (a failure, or offline with no kept file) skips finished(). Failures are
		// reported here, on the main thread.
		if (!TextUtils.isEmpty(result) && progressListener != null) {
			progressListener.finished();
		} else if (failure != null && progressListener != null) {
			progressListener.failed(failure);
		}
	};
}
