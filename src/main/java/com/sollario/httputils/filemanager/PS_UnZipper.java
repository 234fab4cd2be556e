/*
 * Extracts a zip on its own thread. unzip() only starts the thread; doUnzip opens the file found
 * by getZipFile, sends the entry count, writes each entry under the extract folder and sends a
 * running count after each one. Any failure stops the run and reaches unZipError, so
 * finishedSuccessfully comes only after every entry was written, and files already written stay on
 * disk. Callbacks come from the worker thread, so a listener that touches views must post to the
 * UI thread itself.
 */
package com.sollario.httputils.filemanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a folder on a background thread, reporting progress per entry. The zip
 * is found at baseFolder + zipFileName, with ".zip" added when the name has no such suffix
 * ("/zips/pub/guid" and "guid.zip" both work). The listener is called from the unzip thread, not the
 * UI thread.
 */
public class PS_UnZipper {

	protected String mZipFileName;
	/**
	 * Joined to the file name by plain concatenation, so it needs its trailing separator, e.g.
	 * "/zips/pub/" + "guid".
	 */
	protected String mBaseFolder;
	protected String mExtractLocation;
	protected PS_UnZipListener mListener;

	public interface PS_UnZipListener {
		public void unZipError(Exception e);

		/**
		 * Number of entries extracted so far.
		 */
		public void progressBarUpdate(int progress);

		/**
		 * Number of entries in the zip, sent once before extraction starts.
		 */
		public void progressBarMax(int max);

		public void finishedSuccessfully();

		public void setTotal(int total);

		public void setCurrent(int current);
	}

	public PS_UnZipper(String zipFileName, String baseFolder, String extractLocation, PS_UnZipListener listener) {
		mZipFileName = zipFileName;
		mBaseFolder = baseFolder;
		mExtractLocation = extractLocation;
		mListener = listener;
	}

	/**
	 * Starts the extraction and returns at once.
	 */
	public void unzip() {
		try {
			Thread unzipThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doUnzip();
				}
			}, getClass().getSimpleName());
			unzipThread.start();
		} catch (Exception ex) {
			// Only a failure to create or start the thread lands here; errors during extraction go
			// to the listener.
			ex.printStackTrace();
		}
	}

	protected void doUnzip() {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(getZipFile());

			File extractDir = new File(mExtractLocation);
			if (!extractDir.exists()) {
				extractDir.mkdirs();
			}

			// size() counts every entry, directories included, matching the running count sent
			// after each entry below.
			int total = zipFile.size();
			if (mListener != null) {
				mListener.setTotal(total);
				mListener.progressBarMax(total);
			}

			// Canonical paths resolve ".." and links, so the check below compares real locations.
			String extractPath = extractDir.getCanonicalPath();
			// One 8 KB buffer is reused for every entry.
			byte[] buffer = new byte[8192];
			int current = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(extractDir, entry.getName());
				String targetPath = target.getCanonicalPath();
				// Rejects names such as "../x" that resolve outside. The separator is added so
				// that a sibling such as "/out2" does not pass as inside "/out".
				if (!targetPath.equals(extractPath) && !targetPath.startsWith(extractPath + File.separator)) {
					throw new IOException("Zip entry is outside the extract folder: " + entry.getName());
				}

				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Entries may come before the entry of their own folder, or without one
					File parent = target.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}

					InputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
					OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
					try {
						int count;
						while ((count = input.read(buffer)) != -1) {
							output.write(buffer, 0, count);
						}
					} finally {
						// Output is closed first so its buffered bytes are flushed. Both streams
						// close even when copying fails.
						output.close();
						input.close();
					}
				}

				current++;
				if (mListener != null) {
					mListener.setCurrent(current);
					mListener.progressBarUpdate(current);
				}
			}

			// Closed before the success callback and set to null, so if finishedSuccessfully
			// throws, the catch reports it through unZipError without closing the zip twice.
			zipFile.close();
			zipFile = null;

			if (mListener != null) {
				mListener.finishedSuccessfully();
			}
		} catch (Exception ex) {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception closeEx) {
					closeEx.printStackTrace();
				}
			}
			if (mListener != null) {
				mListener.unZipError(ex);
			} else {
				// Without a listener the failure is only printed.
				ex.printStackTrace();
			}
		}
	}

	protected File getZipFile() {
		File file = new File(mBaseFolder + mZipFileName);
		// The name is tried as given first. ".zip" is added only when that file is missing and the
		// name lacks the suffix, so "guid" can resolve to "guid.zip". The file returned may still
		// not exist, and ZipFile then throws into doUnzip's catch.
		if (!file.exists() && !mZipFileName.endsWith(".zip")) {
			file = new File(mBaseFolder + mZipFileName + ".zip");
		}
		return file;
	}
}
