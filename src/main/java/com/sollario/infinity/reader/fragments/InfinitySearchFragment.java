/*
 * Adapts the inherited search screen. It inflates its own layout and tints its controls with a
 * colour passed in the arguments. It keeps the inherited query field in step with the text box and
 * searches when submit is pressed while online with at least three characters. Choosing a result
 * sends the page index, and for another edition its guid and name, back to the calling activity,
 * then finishes it. A page view is reported when the activity is created, and a search on each
 * submitted search, to Google Analytics and Omniture when configured. onActivityCreated must run
 * first: it sets mApplication and stores the page name on the activity, and trackSearch reads
 * both.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_Search_Fragment;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

public class InfinitySearchFragment extends V3_Search_Fragment {

	/**
	 * Default grey, used when the arguments carry no "foregroundColor".
	 */
	protected String foregroundColour = "#777777";
	protected InfinityApplication mApplication;
	protected RadioButton editionRadioButton;
	protected EditText queryText;
	protected RadioButton archiveRadioButton;
	/**
	 * Copied into the page-view parameters first, so the page type and page name taken from config
	 * overwrite any matching keys.
	 */
	public HashMap<String, Object> mOmnitureParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View searchView = null;
		try{
			searchView = inflater.inflate(R.layout.fragment_search, container, false);

			editionRadioButton = (RadioButton)searchView.findViewById(R.id.edition_rb);
			archiveRadioButton = (RadioButton)searchView.findViewById(R.id.archive_rb);

			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey("foregroundColor")) {
					// If the stored value is null, the tinting block below is skipped.
					foregroundColour = args.getString("foregroundColor");
				}
			}

			//Hide progress spinner...
			View spinnerView = searchView.findViewById(R.id.progress_spinner);
			spinnerView.setVisibility(View.GONE);

			Button submitButton = (Button)searchView.findViewById(R.id.fragment_search_submitButton);
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try{
						// Offline gives a toast. Online with an empty query, or one shorter than
						// three characters, does nothing and shows no message.
						if(StaticUtils.isConnected(getActivity())){
							if(!TextUtils.isEmpty(query)){
								if(query.length() > 2){
									InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
									// Hides the keyboard before the search starts.
									imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);

									doSearch(0);

									// Tracking runs only for searches that pass every check above.
									trackSearch();
								}
							}
						}
						else{
							Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}

				}
			});

			queryText = (EditText)searchView.findViewById(R.id.fragment_search_queryText);
			queryText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Updated on every keystroke so the submit handler always reads the current
					// text.
					query = queryText.getText().toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}				

				@Override
				public void afterTextChanged(Editable s) {
				}
			});


			if (foregroundColour != null) {
				// An unparsable colour string throws; the outer catch then returns a null view.
				int colourFilter = Color.parseColor(foregroundColour);
				submitButton.getBackground().setColorFilter(colourFilter, PorterDuff.Mode.SRC_ATOP);
				// ColorStateList uses the first state that matches. A pressed or checked control
				// gets white text, and any other enabled one gets the foreground colour.
				int[][] states = new int[][] {
						new int[] { android.R.attr.state_pressed }, // pressed
						new int[] { android.R.attr.state_checked }, // checked
						new int[] { android.R.attr.state_enabled }  // enabled
				};

				int[] colors = new int[] {
						Color.WHITE,
						Color.WHITE,
						colourFilter
				};

				ColorStateList csl = new ColorStateList(states, colors);
				editionRadioButton.setTextColor(csl);
				editionRadioButton.getBackground().setColorFilter(colourFilter, PorterDuff.Mode.SRC_ATOP);

				archiveRadioButton.setTextColor(csl);
				archiveRadioButton.getBackground().setColorFilter(colourFilter, PorterDuff.Mode.SRC_ATOP);

				submitButton.setTextColor(csl);

				queryText.getBackground().setColorFilter(colourFilter, PorterDuff.Mode.SRC_ATOP);

			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			// Any failure while inflating or styling returns no view at all.
			searchView = null;
		}

		return searchView;
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		try{
			super.onActivityCreated(savedInstanceState);
			// trackSearch depends on this field and skips all tracking while it is null.
			mApplication = (InfinityApplication) getActivity().getApplication();

			if(mApplication.enableOmnitureTracking && mApplication.mOmnitureHandler != null && mApplication.mOmnitureHandler.mOmnitureConfig != null){
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				
				if(this.mOmnitureParams != null && this.mOmnitureParams.size() > 0){
					params.putAll(this.mOmnitureParams);
				}
				
				HashMap<String, String> customTypes = mApplication.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
				if(customTypes != null && customTypes.size() > 0){
					
					Object obj = customTypes.get("editionPageType");
					// The instanceof test also skips a missing key, because get returns null.
					if(obj instanceof String) {
						params.put("pageContentType", obj);
					}
					
					obj = customTypes.get("readerSearchPageName");
					if(obj instanceof String) {
						// The cast needs an InfinityReaderSearchActivity host. Any other host
						// throws here, and the page view is not sent.
						InfinityReaderSearchActivity activity = (InfinityReaderSearchActivity) this.getActivity();
						activity.omniture_pageName = (String)obj;
						params.put("pageName", obj);
					}
				}
				
				mApplication.mOmnitureHandler.triggerEvent(this.getActivity(), "pageView", params);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try{
			V3_SearchAdapter thisAdapter = (V3_SearchAdapter)l.getAdapter();
			PS_SearchResult result = thisAdapter.getItem(position);
			Intent returnIntent = new Intent();

			// Search results number pages from one; the reader expects from zero, so page 5
			// becomes position 4.
			returnIntent.putExtra("position", result.pnum-1);

			// Result code 780 means the result is in the edition already open; 781 also carries
			// the other edition's guid and name.
			if(this.editionGuid.equals(result.eid)){
				this.getActivity().setResult(780, returnIntent);
			}
			else{
				returnIntent.putExtra("EDITIONGUID", result.eid);
				returnIntent.putExtra("EDITIONNAME", result.name);
				this.getActivity().setResult(781, returnIntent);
			}

			this.finishActivity();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void trackSearch() {
		try {
			if (mApplication != null) {
				ArrayList<TrackingConfig> tracking = mApplication.trackingConfigs;
				if ((tracking != null) && (tracking.size() > 0)) {
					Bundle bundle = new Bundle();
					bundle.putString("SEARCH", query);

					// The loop stops at the first config that has a "search" event, even when its
					// provider is not Google Analytics. Later configs are not checked.
					for (TrackingConfig config : tracking) {
						if (config.events != null) {
							TrackingEvent e = config.events.get("search");
							if (e != null) {
								if(config.provider.equals("Google Analytics")) {
									TrackingMinion.trackSpecialOnGA(e, bundle);
								}
								break;
							}
						}
					}
				}
				
				if(mApplication.enableOmnitureTracking && mApplication.mOmnitureHandler != null && mApplication.mOmnitureHandler.mOmnitureConfig != null){
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("searchTerm", query);
					
					InfinityReaderSearchActivity activity = (InfinityReaderSearchActivity) this.getActivity();
					// Reads the name onActivityCreated stored on the activity; it is null if
					// readerSearchPageName was absent from config.
					params.put("pageName", activity.omniture_pageName);
					
					mApplication.mOmnitureHandler.triggerEvent(this.getActivity(), "search", params);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected String buildSearchUrl(String query, String editionGuid, boolean publicationSearch) {
		String searchUrl = null;
		try{

			// Collapses each run of two or more whitespace characters into one space, then
			// percent-encodes the query. For example, "red   car" becomes "red%20car".
			query = Uri.encode(query.replaceAll("\\s{2,}", " "));
			searchUrl = "http://search.reader.example/android.aspx?q=" + query + "&eid=" + editionGuid;
			// The search scope flag selects one of two fixed parameter pairs.
			if(publicationSearch){
				searchUrl += "&t=p&s=epa";
			}
			else
			{
				searchUrl += "&t=e&s=pa";
			}

			// These trailing parameters are the same for both scopes.
			searchUrl += "&p=0&rp=0&f=360";
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		// Null if the query was null or building the URL failed.
		return searchUrl;
	}
}
