/*
 * Fetches one URL on an AsyncTask background thread into
 * filesDir/pdfs/<publicationGuid>/<editionGuid>/<pid>, publishing percentages and finally calling
 * finished on true or interupted on false. A file already there and larger than 1000 bytes counts
 * as done without any request.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageDownloader extends AsyncTask<String, Integer, Boolean>
{
	private V3_Listeners.ProgressListener progressListener;
	private Context context;
	private String pid;
	protected String publicationGuid;
	protected String editionGuid;
	private File file;
	private RandomAccessFile outFile;
	/**
	 * While false, partial files are deleted on error or cancel instead of kept for resuming.
	 */
	boolean resumeSupported = false;

	public PageDownloader(String publicationGuid, String editionGuid, String pid, Context c, V3_Listeners.ProgressListener progressUpdates)
	{
		progressListener = progressUpdates;
		context = c;
		this.pid = pid;
		this.publicationGuid = publicationGuid;
		this.editionGuid = editionGuid;
	}

	@Override
	protected void onCancelled() 
	{
		try 
		{
			super.onCancelled();
			// Partial output is removed when the task is cancelled.
			if (!resumeSupported && file != null) file.delete();
			context = null;
			file = null;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected Boolean doInBackground(String... sUrl)
	{
		try
		{
			Thread.currentThread().setName(this.getClass().getSimpleName());

			if (URLUtil.isValidUrl(sUrl[0]))
			{
				publishProgress(0);
				
				//prepare the file storage location
				String folderPath = context.getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";

				//create the directory if it doesnt exist
				File folder = new File(folderPath);
				folder.mkdirs();

				String fileName = folderPath + pid;
				file = new File(fileName);
				
				if (isCancelled()) return false;
				
				HttpURLConnection urlConn = (HttpURLConnection) new URL(sUrl[0]).openConnection();
				int downloaded = 0;

				// Example: a leftover 800-byte file is deleted and fetched again, while a
				// 1500-byte one returns true at once.
				if (!resumeSupported)
				{
					if (file.exists())
					{
						if (file.length() > 1000)
						{
							return true;
						}
						else
						{
							file.delete();
						}
					}
				}

				if (isCancelled()) return false;
				
				if (file.exists())
				{
					// Backs up one kilobyte: a 5000-byte file gives downloaded 3976 and the header
					// bytes=3976-.
					if(file.length() >= 1024) downloaded = (int) file.length() - 1024; //re-download the last 1kb
					else downloaded = (int) file.length();

					urlConn.setRequestProperty("Range", "bytes=" + downloaded + "-");
				}

				if (isCancelled()) return false;
				
				urlConn.connect();
				
				if (isCancelled()) return false;
				
				int response = urlConn.getResponseCode();

				if (isCancelled()) return false;
				
				switch (response) 
				{
					// A 200 means the server sent the whole body and ignored Range, so writing
					// restarts at offset 0; a 206 keeps the offset.
					case HttpURLConnection.HTTP_OK: 
					{
						if (file.exists()) 
						{
							file.delete();
							downloaded = 0;
						}
						break;
					}
				}
				
				if (isCancelled()) return false;
				
				BufferedInputStream urlStream = new BufferedInputStream(urlConn.getInputStream(), (8 * 1024));
				// Total size is the remaining body length plus the bytes already on disk.
				final int CONTENT_LENGTH = urlConn.getContentLength() + downloaded;
				long updateCount = 0;

				byte[] buffer = new byte[1024];
				int currByte = -1;

				if (isCancelled()) return false;

				outFile = new RandomAccessFile(fileName, "rw");

				outFile.seek(downloaded);

				while ((currByte = urlStream.read(buffer, 0, buffer.length)) != -1)
				{
					outFile.write(buffer, 0, currByte);
					
					downloaded += currByte;
					updateCount++;

					// Publishes every 11 chunks; with CONTENT_LENGTH 200000 and 50000 bytes
					// downloaded, the result is 25.
					if (updateCount > 10)
					{
						float percent = (float) (100.0f / (float) CONTENT_LENGTH);
						int progress = (int) (percent * downloaded);
						publishProgress(progress);
						updateCount = 0;
					}

					if (isCancelled())
					{
						break;
					}
				}
				
				//clean up
				outFile.close();
				urlStream.close();
			}
			else return false;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if (!resumeSupported && file != null) file.delete();
			return false;
		}

		// A cancel during the read loop breaks out, and the partial file is deleted here.
		if (isCancelled()) 
		{
			//delete the download if cancelled
			if (file != null) file.delete();
			return false;
		}

		return true;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		try 
		{
			super.onProgressUpdate(progress);

			if (!isCancelled()) 
			{
				if (progressListener != null)
				{
					progressListener.updateProgress(progress[0]);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try 
		{
			super.onPostExecute(result);

			if (progressListener != null) 
			{
				if (result)
				{
					progressListener.finished();
				} 
				else 
				{
					progressListener.interupted();
				}
			}

			// Cleared so that the listener is called at most once.
			progressListener = null;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
