/*
 * Shows an edition one page PDF at a time. onCreate reads the edition from the launch bundle,
 * creates the edition folder and starts PagesTask. When the list of page addresses arrives,
 * showPage either loads the page from the folder or starts PageTask to fetch it, and loadPage
 * hands the file to the PDF view. mCurrentPage is the shared state: the buttons step it, it
 * survives recreation through the saved state, and a finished PageTask shows its page only if that
 * page is still current. onDestroy cancels both tasks before the PDF view is closed and destroyed.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.reader.tools.PS_ToolsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import pdftron.PDF.PDFDoc;

/**
 * The SDK's own edition reader: shows the pages of an edition one at a time, with previous and
 * next buttons. Launch extra "readerBundle" holds EDITIONGUID, PUBLICATIONGUID and EDITIONNAME.
 *
 * The page list comes from the edition's pages feed (dns_root + urls_editionPages,
 * pageGroups[].pages[].pdf), kept in the edition folder for offline reading. Each page PDF is kept
 * in files/pdfs/&lt;publication&gt;/&lt;edition&gt;/ under the MD5 of its address and fetched when
 * it is not there yet.
 */
public class V3_Reader_Activity extends Activity
{
	/**
	 * Key of the Bundle extra whose edition keys onCreate reads.
	 */
	public static final String EXTRA_READER_BUNDLE = "readerBundle";
	/**
	 * File name of the kept copy of the pages feed inside the edition folder.
	 */
	protected static final String PAGES_FILE = "pages.json";
	/**
	 * Connect and read timeout in milliseconds for every fetch, 30 seconds each.
	 */
	protected static final int TIMEOUT = 30000;

	protected String mEditionGuid;
	protected String mPublicationGuid;
	protected String mEditionName;
	/**
	 * Ends with a slash so file names can be appended directly. It stays null when no edition guid
	 * was given, and in that case no task is ever started.
	 */
	protected String mFolderPath;

	/**
	 * Replaced whole by PagesTask's result. Until then it is empty, so showPage ignores every
	 * index.
	 */
	protected ArrayList<String> mPageUrls = new ArrayList<String>();
	/**
	 * Index from 0 into mPageUrls. After recreation it can exceed the new list, and it is clamped
	 * when the list arrives.
	 */
	protected int mCurrentPage = 0;

	protected V3_PDFViewCtrl mPDFView;
	protected TextView mTitleView;
	protected TextView mPageView;
	protected TextView mMessageView;
	protected ProgressBar mProgressBar;
	protected Button mPreviousButton;
	protected Button mNextButton;

	protected PagesTask mPagesTask;
	protected PageTask mPageTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.v3_activity_reader);

			mPDFView = (V3_PDFViewCtrl) findViewById(R.id.v3_reader_pdfView);
			mTitleView = (TextView) findViewById(R.id.v3_reader_title);
			mPageView = (TextView) findViewById(R.id.v3_reader_page);
			mMessageView = (TextView) findViewById(R.id.v3_reader_message);
			mProgressBar = (ProgressBar) findViewById(R.id.v3_reader_progress);
			mPreviousButton = (Button) findViewById(R.id.v3_reader_previous);
			mNextButton = (Button) findViewById(R.id.v3_reader_next);

			mPDFView.setToolManager(new PS_ToolsManager(mPDFView));

			mPreviousButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// showPage ignores out-of-range indexes, so previous on the first page and
					// next on the last page do nothing.
					showPage(mCurrentPage - 1);
				}
			});
			mNextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showPage(mCurrentPage + 1);
				}
			});

			Bundle readerBundle = getIntent().getBundleExtra(EXTRA_READER_BUNDLE);
			if (readerBundle != null)
			{
				mEditionGuid = readerBundle.getString("EDITIONGUID");
				mPublicationGuid = readerBundle.getString("PUBLICATIONGUID");
				mEditionName = readerBundle.getString("EDITIONNAME");
			}
			if (savedInstanceState != null)
			{
				// Restores the page after recreation. The list itself is fetched again, so this
				// index waits until PagesTask finishes.
				mCurrentPage = savedInstanceState.getInt("currentPage", 0);
			}

			mTitleView.setText(mEditionName);

			// Without an edition guid there is no folder and no feed address, so the no-pages
			// message stays on screen.
			if (TextUtils.isEmpty(mEditionGuid))
			{
				showMessage(getString(R.string.v3_reader_noPages));
				return;
			}

			// Example: publication P and edition E give the files directory followed by
			// /pdfs/P/E/. mkdirs also creates the missing parent folders and does nothing if the
			// folder already exists.
			mFolderPath = getFilesDir() + "/pdfs/" + mPublicationGuid + "/" + mEditionGuid + "/";
			new File(mFolderPath).mkdirs();

			mProgressBar.setVisibility(View.VISIBLE);
			mPagesTask = new PagesTask();
			// The edition guid replaces {EGUID} in urls_editionPages, and the result is appended
			// to dns_root.
			mPagesTask.execute(getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", mEditionGuid));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the index is saved; the page list and the document are rebuilt on recreation.
		outState.putInt("currentPage", mCurrentPage);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// mPDFView is null when onCreate failed before finding it.
		if (mPDFView != null)
			mPDFView.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mPDFView != null)
			mPDFView.resume();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no page is
			// loaded into the view being destroyed below.
			if (mPagesTask != null)
				mPagesTask.cancel(true);
			if (mPageTask != null)
				mPageTask.cancel(true);
			if (mPDFView != null)
			{
				mPDFView.setToolManager(null);
				mPDFView.closeDoc();
				mPDFView.destroy();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Shows page index (from 0), fetching its PDF first when it is not on the device.
	 */
	protected void showPage(int index)
	{
		try
		{
			// This also covers the empty list before PagesTask has finished, when every index is
			// out of range.
			if (index < 0 || index >= mPageUrls.size())
				return;

			mCurrentPage = index;
			// Example: index 0 of a 12-page list shows page 1 of 12 through the v3_reader_pageOf
			// format.
			mPageView.setText(getString(R.string.v3_reader_pageOf, index + 1, mPageUrls.size()));
			mPreviousButton.setEnabled(index > 0);
			// With a single page, both buttons end up disabled.
			mNextButton.setEnabled(index < mPageUrls.size() - 1);
			mMessageView.setVisibility(View.GONE);

			if (mPageTask != null)
				mPageTask.cancel(true);

			File pageFile = getPageFile(mPageUrls.get(index));
			// A zero-length file counts as missing and is fetched again.
			if (pageFile.exists() && pageFile.length() > 0)
			{
				loadPage(pageFile);
			}
			else
			{
				mProgressBar.setVisibility(View.VISIBLE);
				mPageTask = new PageTask(index);
				mPageTask.execute(mPageUrls.get(index));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void loadPage(File pageFile)
	{
		try
		{
			// The spinner is hidden before opening, so it is also gone if the open fails.
			mProgressBar.setVisibility(View.GONE);
			mPDFView.setDoc(new PDFDoc(pageFile.getAbsolutePath()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A file that does not open is dropped, so it is fetched again next time.
			pageFile.delete();
			showMessage(getString(R.string.v3_reader_pageFailed));
		}
	}

	protected void showMessage(String message)
	{
		mProgressBar.setVisibility(View.GONE);
		mMessageView.setText(message);
		mMessageView.setVisibility(View.VISIBLE);
	}

	protected File getPageFile(String pageUrl)
	{
		// Files are named by the 32-hex-digit MD5 of the address. Any address therefore maps to a
		// fixed-length file name, and the same address always finds the same file.
		return new File(mFolderPath + md5(pageUrl));
	}

	/**
	 * The page PDF addresses of a pages feed, in reading order.
	 */
	protected static ArrayList<String> parsePages(String json) throws Exception
	{
		ArrayList<String> pages = new ArrayList<String>();
		// Missing pageGroups or pages arrays are skipped, and entries whose pdf is empty or
		// missing are left out. A feed with nothing usable gives an empty list, while JSON that
		// does not parse still throws.
		JSONArray pageGroups = new JSONObject(json).optJSONArray("pageGroups");
		if (pageGroups != null)
		{
			for (int i = 0; i < pageGroups.length(); i++)
			{
				JSONArray groupPages = pageGroups.getJSONObject(i).optJSONArray("pages");
				if (groupPages != null)
				{
					for (int j = 0; j < groupPages.length(); j++)
					{
						String pdf = groupPages.getJSONObject(j).optString("pdf");
						if (!TextUtils.isEmpty(pdf))
							pages.add(pdf);
					}
				}
			}
		}
		return pages;
	}

	protected static String md5(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Signum 1 reads the 16 digest bytes as a positive number. toString(16) drops leading
			// zeros, and the loop puts them back: a digest whose first byte is 0x0a gives 31
			// digits before padding.
			String hash = new BigInteger(1, digest.digest(text.getBytes("UTF-8"))).toString(16);
			while (hash.length() < 32)
				hash = "0" + hash;
			return hash;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Fallback if MD5 or UTF-8 is not available: the hex of String.hashCode, which is
			// shorter and not unique.
			return Integer.toHexString(text.hashCode());
		}
	}

	protected static byte[] fetch(String address) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Any status other than 200 gives null, while network errors throw instead.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1)
					output.write(buffer, 0, read);
			}
			finally
			{
				input.close();
			}
			return output.toByteArray();
		}
		finally
		{
			// Runs on every path, after the stream has been closed.
			connection.disconnect();
		}
	}

	protected static void writeFile(File file, byte[] data) throws Exception
	{
		// Writing to a .part file and then renaming it means the target name only ever holds a
		// complete file. A write cut short leaves just the .part file, which showPage never looks
		// at.
		File tempFile = new File(file.getAbsolutePath() + ".part");
		OutputStream output = new FileOutputStream(tempFile);
		try
		{
			output.write(data);
		}
		finally
		{
			output.close();
		}
		// If the rename fails the data is dropped and the target is left as it was. PageTask
		// checks exists() afterwards.
		if (!tempFile.renameTo(file))
			tempFile.delete();
	}

	protected static String readFile(File file) throws Exception
	{
		InputStream input = new FileInputStream(file);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);
		}
		finally
		{
			input.close();
		}
		// The kept feed holds the raw bytes as fetched and is read back as UTF-8, the same way as
		// a fresh copy.
		return new String(output.toByteArray(), "UTF-8");
	}

	/**
	 * Fetches the pages feed, or reads the copy kept from an earlier fetch when it cannot be
	 * fetched.
	 */
	protected class PagesTask extends AsyncTask<String, Void, ArrayList<String>>
	{
		@Override
		protected ArrayList<String> doInBackground(String... params)
		{
			// The network is tried first and the kept file only afterwards, so a fresh feed always
			// wins.
			File pagesFile = new File(mFolderPath + PAGES_FILE);
			try
			{
				byte[] data = fetch(params[0]);
				if (data != null)
				{
					ArrayList<String> pages = parsePages(new String(data, "UTF-8"));
					// A feed with no pages is not written, so it cannot replace an earlier good
					// copy.
					if (pages.size() > 0)
					{
						// The raw bytes are kept rather than the parsed list, so the fallback
						// parses them the same way.
						writeFile(pagesFile, data);
						return pages;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			try
			{
				if (pagesFile.exists())
					return parsePages(readFile(pagesFile));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// null means neither the network nor the kept copy gave a list.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> pages)
		{
			mPagesTask = null;
			// If the activity is finishing when the task ends, nothing is shown.
			if (isFinishing())
				return;

			if (pages == null || pages.size() == 0)
			{
				showMessage(getString(R.string.v3_reader_noPages));
			}
			else
			{
				mPageUrls = pages;
				// Example: a saved mCurrentPage of 20 meeting a 12-page list shows index 11, the
				// last page.
				showPage(Math.min(mCurrentPage, pages.size() - 1));
			}
		}
	}

	/**
	 * Fetches one page PDF into the edition folder.
	 */
	protected class PageTask extends AsyncTask<String, Void, File>
	{
		/**
		 * The page this task fetches, compared with mCurrentPage when the task ends.
		 */
		protected int mIndex;

		public PageTask(int index)
		{
			mIndex = index;
		}

		@Override
		protected File doInBackground(String... params)
		{
			try
			{
				byte[] data = fetch(params[0]);
				// isCancelled is checked after the download, so a cancelled fetch writes nothing
				// even though its bytes were read.
				if (data != null && data.length > 0 && !isCancelled())
				{
					// The name comes from the address, so the file lands where showPage will look
					// for it next time.
					File pageFile = getPageFile(params[0]);
					writeFile(pageFile, data);
					if (pageFile.exists())
						return pageFile;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(File pageFile)
		{
			// The field is cleared only if no newer task has replaced it, so showPage can still
			// cancel the newer one.
			if (mPageTask == this)
				mPageTask = null;
			// A page the user has moved away from stays in the folder for later but is not shown.
			if (isFinishing() || mIndex != mCurrentPage)
				return;

			if (pageFile != null)
				loadPage(pageFile);
			else
				showMessage(getString(R.string.v3_reader_pageFailed));
		}
	}
}
