/*
 * Runs the unzip on a background thread and reports to a ProgressListener on the main thread.
 * Callers set application, fileName and progressListener before execute. doInBackground opens the
 * zip, clears and recreates the config folder, then writes each entry under it while publishing
 * progress. onPostExecute or onCancelled turns the outcome into the listener call.
 */
package com.sollario.mustachetest.component.util;

import android.os.AsyncTask;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded config zip (fileName) into cacheDir/config/, replacing the previous config,
 * and reports progress in percent of entries. Entries may sit at the zip's root (app.json,
 * localized.json, assets/..., DesignID/...) or inside a top "config/" folder. finished() is called
 * after a complete unzip, interrupted() when it failed part way.
 */
public class Unzipper_Config extends AsyncTask<Void, Integer, Boolean>
{
	public MustacheApplication application;
	public String fileName;
	public Listeners.ProgressListener progressListener;

	@Override
	protected Boolean doInBackground(Void... params)
	{
		ZipFile zipFile = null;
		try
		{
			// application must be set before execute; its mCacheDir gives the folder that holds
			// config/.
			File cacheDir = new File(application.mCacheDir);
			File configDir = new File(cacheDir, "config");
			String configPath = configDir.getCanonicalPath();

			// The zip is opened before the old config is deleted, so a missing or unreadable file
			// fails without touching the old config.
			zipFile = new ZipFile(fileName);
			int total = zipFile.size();

			// The new config replaces the old one completely, so stale templates do not linger.
			deleteRecursive(configDir);
			configDir.mkdirs();

			int done = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				// A cancel returns false and leaves the folder partly written. AsyncTask then
				// calls onCancelled instead of onPostExecute.
				if (isCancelled())
					return false;

				ZipEntry entry = entries.nextElement();
				// Backslash separators are normalised and a top "config/" prefix is stripped, so
				// for example "config\assets\a.png" becomes "assets/a.png". The "config/" folder
				// entry itself becomes empty and is skipped, but it is still counted.
				String name = entry.getName().replace('\\', '/');
				if (name.startsWith("config/"))
					name = name.substring("config/".length());

				if (name.length() > 0)
				{
					File target = new File(configDir, name);
					// Entries that would land outside the config folder are skipped.
					if (target.getCanonicalPath().startsWith(configPath + File.separator))
					{
						if (entry.isDirectory())
						{
							target.mkdirs();
						}
						else
						{
							// Parent folders are created for files whose folder entries come later
							// or are absent.
							File parent = target.getParentFile();
							if (parent != null)
								parent.mkdirs();

							InputStream in = zipFile.getInputStream(entry);
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));
							try
							{
								byte[] buffer = new byte[8192];
								int read;
								while ((read = in.read(buffer)) != -1)
								{
									out.write(buffer, 0, read);
								}
							}
							finally
							{
								out.close();
								in.close();
							}
						}
					}
				}

				// Every entry counts, skipped ones included, so progress reaches 100. For example,
				// 7 of 20 entries publishes 35.
				done++;
				if (total > 0)
					publishProgress((done * 100) / total);
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (zipFile != null)
					zipFile.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Reached after an exception; the config folder may be partly written, and onPostExecute
		// reports interrupted().
		return false;
	}

	protected void deleteRecursive(File file)
	{
		try
		{
			// Children are deleted first because a folder must be empty to be deleted. A missing
			// path just makes delete return false.
			if (file.isDirectory())
			{
				File[] children = file.listFiles();
				if (children != null)
				{
					for (File child : children)
					{
						deleteRecursive(child);
					}
				}
			}
			file.delete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		try
		{
			if (progressListener != null && values != null && values.length > 0)
				progressListener.updateProgress(values[0]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			if (progressListener != null)
			{
				if (result != null && result)
					progressListener.finished();
				else
					progressListener.interrupted();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCancelled()
	{
		try
		{
			if (progressListener != null)
				progressListener.interrupted();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
