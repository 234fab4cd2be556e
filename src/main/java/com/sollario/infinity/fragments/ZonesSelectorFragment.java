/*
 * Zone picker screen. onCreateView inflates the zones layout through the base class and wires a
 * vertical RecyclerView to a ZonesAdapter fed with the guid and name string arrays. It also gives
 * the adapter one shared click listener. A tapped card's String tag is taken as the zone guid and
 * handed to zoneSelected.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.ZonesAdapter;

/**
 * Lets the user pick the zone (regional publication) the app shows: one card per entry of
 * R.array.reader_zone_guids / reader_zone_names. A pick is saved as the zone and closes the
 * screen with RESULT_OK.
 */
public class ZonesSelectorFragment extends BasicFragment {

	protected RecyclerView mZonesList;
	protected ZonesAdapter mZonesAdapter;

	@Override
	protected int getLayout() {
		return R.layout.infinity_fragment_zones;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Must run first: the base call inflates the layout and sets rootView, which the
			// lookup below depends on.
			super.onCreateView(inflater, container, savedInstanceState);
			mZonesList = (RecyclerView) rootView.findViewById(R.id.infinity_zones_list);
			mZonesList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

			mZonesAdapter = new ZonesAdapter();
			// The application field was set in onAttach, which runs before onCreateView.
			mZonesAdapter.application = application;
			// The two arrays are read from resources separately and given to the adapter as a
			// guid/name pair for the same zones.
			mZonesAdapter.mPublicationGuids = getResources().getStringArray(R.array.reader_zone_guids);
			mZonesAdapter.mPublicationNames = getResources().getStringArray(R.array.reader_zone_names);
			// Set before the list lays out: the adapter attaches it when it creates each card
			mZonesAdapter.mOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Object guid = view.getTag();
						// Views without a String tag are ignored, so a click on anything but a
						// tagged card does nothing.
						if (guid instanceof String) {
							zoneSelected((String) guid);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			mZonesList.setAdapter(mZonesAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}

	protected void zoneSelected(String publicationGuid) {
		try {
			// The zone is stored before the activity is touched, so it is kept even when the
			// fragment is no longer attached.
			application.saveZoneGuid(publicationGuid);
			Activity activity = getActivity();
			// getActivity() is null once the fragment is detached; then no result is set and
			// nothing is closed.
			if (activity != null) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
