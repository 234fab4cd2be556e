/*
 * AsyncTask that turns an Atex resource path into a URL and returns a cached copy from the app
 * cache folder when a non-empty one exists. Otherwise it fetches the file over HTTP into that
 * cache. The background step returns the local path or null. onPostExecute or onCancelled then
 * makes exactly one listener call: finished for a path, cancelled for null or a cancelled task.
 */
package com.sollario.readersdkv3.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollario.readersdkv3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the image of an Atex object into a local file, in the background, and hands the file
 * path to its listener. Files already fetched are reused.
 *
 * The resource path is source/f/i/file.ext; it is fetched from the content server, at
 * dns_root/atex/source/f/i/file.ext, or as it is when the object's source is a full web address.
 */
public class PS_AtexBitmapRetriever extends AsyncTask<Void, Void, String>
{
	public interface AtexBitmapRetrieverListener
	{
		/**
		 * @param localFile path of the fetched image
		 */
		public void finished(String localFile);

		public void cancelled();
	}

	protected static final String ATEX_RESOURCE_FOLDER = "/atex/";
	protected static final String CACHE_FOLDER = "atex";
	protected static final int TIMEOUT = 30000;

	protected Context mContext;
	protected String mResourcePath;
	protected String mFileExt;
	protected AtexBitmapRetrieverListener mListener;

	public PS_AtexBitmapRetriever(Context context, String resourcePath, String fileExt, AtexBitmapRetrieverListener listener)
	{
		mContext = context;
		mResourcePath = resourcePath;
		mFileExt = fileExt;
		mListener = listener;
	}

	/**
	 * Starts the fetch on the pool, so that the images of a page come in side by side.
	 */
	public void execute()
	{
		try
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String result = null;
		HttpURLConnection connection = null;
		try
		{
			if (mContext == null || TextUtils.isEmpty(mResourcePath))
				return null;

			// A full http or https address is used as it is. Anything else is joined to the
			// dns_root string and /atex/.
			String url = mResourcePath.startsWith("http://") || mResourcePath.startsWith("https://") ? mResourcePath : mContext.getString(R.string.dns_root) + ATEX_RESOURCE_FOLDER + mResourcePath;
			File localFile = getLocalFile(url);
			// Any non-empty file at the cache path counts as a hit, so the server is not asked
			// again for that resource.
			if (localFile.exists() && localFile.length() > 0)
				return localFile.getAbsolutePath();

			File folder = localFile.getParentFile();
			if (folder != null && !folder.exists())
				folder.mkdirs();

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Redirects are followed within the same protocol. HttpURLConnection does not follow
			// one from http to https.
			connection.setInstanceFollowRedirects(true);

			// Any status other than 200, or a cancel before the body is read, leaves result null.
			// The listener sees that as cancelled.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && !isCancelled())
			{
				// Written to a temporary file first, so an interrupted fetch never leaves a broken
				// image that would be reused.
				File tempFile = new File(localFile.getAbsolutePath() + ".part");
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(tempFile);
				try
				{
					byte[] buffer = new byte[8192];
					int read;
					while ((read = input.read(buffer)) != -1)
					{
						// A cancel stops the copy, and the partial temp file is deleted below.
						if (isCancelled())
							break;
						output.write(buffer, 0, read);
					}
				}
				finally
				{
					output.close();
					input.close();
				}

				// The file is kept only when the copy ran to the end, wrote something and could be
				// renamed. In every other case the temp file is removed and null is returned.
				if (!isCancelled() && tempFile.length() > 0 && tempFile.renameTo(localFile))
					result = localFile.getAbsolutePath();
				else
					tempFile.delete();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = null;
		}
		finally
		{
			// Runs on every path once the connection was opened, whether an error happened or not.
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	/**
	 * cache/atex/&lt;host&gt;/&lt;path of the resource&gt;, with the object's file extension.
	 */
	protected File getLocalFile(String url)
	{
		// For host H, path atex/src/f/i/img and extension jpg, the file is
		// cache/atex/H/atex/src/f/i/img.jpg. Empty, '.' and '..' segments are dropped, so the path
		// stays under cache/atex. The query string plays no part in the name.
		Uri uri = Uri.parse(url);
		StringBuilder path = new StringBuilder(CACHE_FOLDER);
		if (!TextUtils.isEmpty(uri.getHost()))
			path.append("/").append(uri.getHost());
		for (String segment : uri.getPathSegments())
		{
			if (!TextUtils.isEmpty(segment) && !segment.equals("..") && !segment.equals("."))
				path.append("/").append(segment);
		}

		String name = path.toString();
		// The extension is added only when the name does not already end with it.
		if (!TextUtils.isEmpty(mFileExt) && !name.endsWith("." + mFileExt))
			name = name + "." + mFileExt;
		return new File(mContext.getCacheDir(), name);
	}

	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			if (mListener != null)
			{
				if (result != null)
					mListener.finished(result);
				else
					mListener.cancelled();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCancelled(String result)
	{
		// AsyncTask calls this instead of onPostExecute once the task has been cancelled.
		try
		{
			if (mListener != null)
				mListener.cancelled();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
