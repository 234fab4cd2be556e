/*
 * Hosts the search fragment in one container and passes it the edition guid and query from the
 * launch intent. On a first start getBundle copies the extras, getFragment makes or reuses the
 * fragment, and a replace transaction adds it under SEARCH_FRAGMENT_TAG. After a recreation the
 * tag finds the restored fragment instead. Subclasses can change the fragment or its arguments by
 * overriding those two methods.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.sollario.readersdkv3.R;

/**
 * Screen that holds the search fragment. Launch extras: "eGuid" (the edition to search) and
 * "query". The chosen hit comes back as the activity result.
 */
public class V3_SearchableActivity extends FragmentActivity
{
	protected static final String SEARCH_FRAGMENT_TAG = "v3_search_fragment";

	protected Fragment searchFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.v3_activity_searchable);

			// A saved state means the fragment manager has already restored the fragment, so
			// adding it again would put a second copy in the container.
			if (savedInstanceState == null)
			{
				// The bundle is built before the fragment, so a subclass can read the launch
				// extras in getBundle and use them in getFragment.
				Bundle arguments = getBundle();
				Fragment fragment = getFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().replace(R.id.v3_search_container, fragment, SEARCH_FRAGMENT_TAG).commit();
			}
			else
			{
				// Keeps the restored instance in searchFrag, so a later getFragment returns it
				// instead of making a new one.
				searchFrag = getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The search fragment, made once.
	 */
	protected Fragment getFragment()
	{
		if (searchFrag == null)
			searchFrag = new V3_Search_Fragment();
		return searchFrag;
	}

	/**
	 * Arguments of the search fragment: the edition and query the activity was launched with.
	 */
	protected Bundle getBundle()
	{
		Bundle bundle = new Bundle();
		try
		{
			Bundle extras = getIntent().getExtras();
			// Without extras the fragment gets an empty bundle. With extras both keys are written,
			// as null when an extra is absent.
			if (extras != null)
			{
				bundle.putString(V3_Search_Fragment.ARG_EDITION_GUID, extras.getString(V3_Search_Fragment.ARG_EDITION_GUID));
				bundle.putString(V3_Search_Fragment.ARG_QUERY, extras.getString(V3_Search_Fragment.ARG_QUERY));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bundle;
	}
}
