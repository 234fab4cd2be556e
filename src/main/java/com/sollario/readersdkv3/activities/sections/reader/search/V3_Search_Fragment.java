/*
 * Runs a text search and lists the hits in a ListFragment. The query and edition come from the
 * arguments, and the query is also kept across recreation. onActivityCreated starts the first
 * search, and the edition/archive radio group reruns the same query in the other scope. doSearch
 * builds the address and starts SearchTask, which fetches and parses the XML off the main thread
 * and hands the result to showResults; showResults picks the flipper child and sets the adapter.
 * Choosing a hit returns it to the activity as a result and finishes the activity. Only the latest
 * SearchTask is kept, and starting a search cancels the one before.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.xml.PS_XmlParser;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResults;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Searches the text of an edition, or of its whole publication when the archive tab is chosen,
 * and lists the hits. Arguments: "eGuid" (the edition) and "query".
 *
 * The view flipper shows child 0 while a search runs, child 1 when there are no hits or the
 * search failed, and child 2 with the list of hits.
 */
public class V3_Search_Fragment extends ListFragment
{
	/**
	 * Argument keys; ARG_QUERY also keys the query in the saved state.
	 */
	public static final String ARG_EDITION_GUID = "eGuid";
	public static final String ARG_QUERY = "query";

	/**
	 * Connect and read timeout in milliseconds for the search request.
	 */
	protected static final int TIMEOUT = 30000;

	/**
	 * Fixed for the fragment's life; every search, tab switches included, uses it.
	 */
	protected String query;
	/**
	 * Sent as eid for both edition and publication searches.
	 */
	protected String editionGuid;
	/**
	 * True when the last search covered the whole publication rather than the edition.
	 */
	protected boolean pubSearch;
	protected V3_SearchAdapter adapter;
	/**
	 * Set once a failure has been shown for the current search, so it is shown only once.
	 */
	protected boolean alreadyErrored;

	protected ViewFlipper mViewFlipper;
	protected TextView mSearchText;
	protected RadioGroup mSearchTypeGroup;
	/**
	 * The running search, or null; kept so that a new search or onDestroy can cancel it.
	 */
	protected SearchTask mSearchTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			Bundle args = getArguments();
			if (args != null)
			{
				editionGuid = args.getString(ARG_EDITION_GUID);
				query = args.getString(ARG_QUERY);
			}
			// A saved query takes priority over the argument, so recreation repeats the search
			// last asked for.
			if (savedInstanceState != null && savedInstanceState.containsKey(ARG_QUERY))
			{
				query = savedInstanceState.getString(ARG_QUERY);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflation happens outside the try, so an inflation error reaches the caller instead of
		// being printed.
		View rootView = inflater.inflate(R.layout.v3_fragment_search, container, false);
		try
		{
			mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.v3_search_flipper);
			mSearchText = (TextView) rootView.findViewById(R.id.v3_search_text);
			// The spinner shows only once a search has been asked for.
			setViewflipperChild(TextUtils.isEmpty(query) ? 2 : 0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rootView;
	}

	/**
	 * Finds the view flipper and the edition/archive tabs in the view made by onCreateView, this
	 * class's or a subclass's own layout.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		try
		{
			mViewFlipper = (ViewFlipper) view.findViewById(R.id.v3_search_flipper);
			// The radio group is optional; without it, every search covers the edition only.
			mSearchTypeGroup = (RadioGroup) view.findViewById(R.id.search_rg);
			if (mSearchTypeGroup != null)
			{
				mSearchTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						try
						{
							// Switching between edition and archive runs the same query again.
							if (!TextUtils.isEmpty(query))
								doSearch(checkedId);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			// This runs after onViewCreated, so the radio group is already known and its checked
			// button sets the first search's scope.
			if (!TextUtils.isEmpty(query))
			{
				setSearchText();
				// getCheckedRadioButtonId gives -1 when no button is checked. Like 0, that is not
				// the archive id, so the edition is searched.
				doSearch(mSearchTypeGroup != null ? mSearchTypeGroup.getCheckedRadioButtonId() : 0);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the query is saved; the results are fetched again after recreation.
		outState.putString(ARG_QUERY, query);
	}

	@Override
	public void onDestroy()
	{
		try
		{
			if (mSearchTask != null)
			{
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Runs the query in the edition, or in the whole publication when checkedRadioId is the
	 * archive tab. 0 means no tab was chosen and searches the edition.
	 * @param checkedRadioId
	 */
	protected void doSearch(int checkedRadioId)
	{
		try
		{
			// Reset before each search so that search's failure can be shown once.
			alreadyErrored = false;
			pubSearch = (checkedRadioId != 0 && checkedRadioId == R.id.archive_rb);

			if (TextUtils.isEmpty(query))
				return;

			String searchUrl = buildSearchUrl(query, editionGuid, pubSearch);
			// buildSearchUrl gives null when building failed. The no-hits child is then shown
			// instead of a spinner that would never stop.
			if (TextUtils.isEmpty(searchUrl))
			{
				setViewflipperChild(1);
				return;
			}

			setViewflipperChild(0);
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the earlier
			// task's results never reach showResults.
			if (mSearchTask != null)
				mSearchTask.cancel(true);
			mSearchTask = new SearchTask();
			mSearchTask.execute(searchUrl);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Address of the search service for a query in an edition (t=e) or in its publication (t=p).
	 */
	protected String buildSearchUrl(String query, String editionGuid, boolean publicationSearch)
	{
		String searchUrl = null;
		try
		{
			// Example: query " red car " in publication scope gives q=red%20car&eid=E&t=p&s=epa.
			// The query is trimmed and Uri.encode escapes both values. A null query throws here,
			// which is caught and returns null.
			searchUrl = "http://search.reader.example/android.aspx?q=" + Uri.encode(query.trim()) + "&eid=" + Uri.encode(editionGuid);
			searchUrl += publicationSearch ? "&t=p&s=epa" : "&t=e&s=pa";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return searchUrl;
	}

	/**
	 * The hits to list, in the order the service gave them.
	 */
	protected ArrayList<PS_SearchResult> parseResults(ArrayList<PS_SearchResult> searchResults)
	{
		// Null entries are dropped and the rest keep their order.
		ArrayList<PS_SearchResult> results = new ArrayList<PS_SearchResult>();
		if (searchResults != null)
		{
			for (PS_SearchResult result : searchResults)
			{
				if (result != null)
					results.add(result);
			}
		}
		return results;
	}

	/**
	 * Builds the adapter for a set of hits.
	 */
	protected V3_SearchAdapter getAdapter(PS_SearchResults searchResults)
	{
		try
		{
			// A new adapter is made per search; if building it throws, the previous adapter is
			// returned.
			adapter = new V3_SearchAdapter(parseResults(searchResults.results), getActivity());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return adapter;
	}

	/**
	 * Shows the hits of a finished search.
	 */
	protected void showResults(PS_SearchResults searchResults)
	{
		try
		{
			// The task can end after the fragment has been detached. getString and the views are
			// then out of reach, so nothing is shown.
			if (!isAdded())
				return;

			if (searchResults == null)
			{
				showSearchFailed();
			}
			else if (searchResults.count == 0 || searchResults.results.size() == 0)
			{
				setViewflipperChild(1);
			}
			else
			{
				setViewflipperChild(2);
				setListAdapter(getAdapter(searchResults));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void showSearchFailed()
	{
		try
		{
			// Keeps repeated failure calls for one search down to a single toast.
			if (isAdded() && !alreadyErrored)
			{
				alreadyErrored = true;
				Toast.makeText(getActivity(), getString(R.string.reader_search_failed), Toast.LENGTH_SHORT).show();
				setViewflipperChild(1);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the chosen hit to the calling activity: "position" (page number), "eGuid" and
	 * "EDITIONNAME".
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		try
		{
			// Read through the ListView's own adapter, which is the one set in showResults.
			PS_SearchResult result = (PS_SearchResult) l.getAdapter().getItem(position);
			Intent returnIntent = new Intent();
			// pnum is returned under "position"; it is a page number from 1, as in the thumbnail
			// address, not a list index.
			returnIntent.putExtra("position", result.pnum);
			returnIntent.putExtra("eGuid", result.eid);
			returnIntent.putExtra("EDITIONNAME", result.name);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			finishActivity();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void finishActivity()
	{
		try
		{
			if (getActivity() != null)
				getActivity().finish();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Shows what was searched for.
	 */
	protected void setSearchText()
	{
		try
		{
			if (mSearchText != null && isAdded())
				mSearchText.setText(getString(R.string.v3_search_resultsFor, query));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void setViewflipperChild(int child)
	{
		try
		{
			// Indexes the flipper lacks are ignored, and nothing is called when the child is
			// already shown.
			if (mViewFlipper != null && child >= 0 && child < mViewFlipper.getChildCount() && mViewFlipper.getDisplayedChild() != child)
				mViewFlipper.setDisplayedChild(child);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches a search address and parses the XML it returns. Gives null when the search failed.
	 */
	protected class SearchTask extends AsyncTask<String, Void, PS_SearchResults>
	{
		@Override
		protected PS_SearchResults doInBackground(String... params)
		{
			PS_SearchResults result = null;
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(params[0]).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream input = connection.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					try
					{
						byte[] buffer = new byte[8192];
						int read;
						// Reading stops once the task is cancelled; the isCancelled check below
						// keeps the partial response from being parsed.
						while ((read = input.read(buffer)) != -1 && !isCancelled())
						{
							output.write(buffer, 0, read);
						}
					}
					finally
					{
						input.close();
					}

					// Decoded with the charset the server names, or UTF-8 when it names none.
					String response = new String(output.toByteArray(), getCharset(connection.getContentType()));
					if (!isCancelled() && !TextUtils.isEmpty(response))
						result = new PS_XmlParser().parseSearchResultsResponse(response);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any failure, including an unknown charset name or a parse error, gives null,
				// which showResults reports as a failed search.
				result = null;
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
			return result;
		}

		protected String getCharset(String contentType)
		{
			// Example: text/xml; charset="iso-8859-1" gives iso-8859-1 with the quotes removed.
			// Only the key is matched regardless of case, and a header with no charset part gives
			// UTF-8.
			if (contentType != null)
			{
				for (String part : contentType.split(";"))
				{
					part = part.trim();
					if (part.toLowerCase().startsWith("charset="))
						return part.substring("charset=".length()).replace("\"", "");
				}
			}
			return "UTF-8";
		}

		@Override
		protected void onPostExecute(PS_SearchResults searchResults)
		{
			// The field is cleared only while it still holds this task, so a newer task stays
			// cancellable.
			if (mSearchTask == this)
				mSearchTask = null;
			showResults(searchResults);
		}
	}
}
