/*
 * Groups listener interfaces. ProgressListener is implemented by PS_DownloadManager's
 * EditionProgressListener, which relays downloader reports to the main thread.
 */
package com.sollario.readersdkv3.components;

/**
 * Listener interfaces shared by the reader SDK.
 */
public class V3_Listeners
{
	/**
	 * Progress of a running download: a percentage while it runs, then either finished or
	 * interupted.
	 */
	public interface ProgressListener
	{
		public void updateProgress(Integer progress);

		public void interupted();

		public void finished();
	}
}
