/*
 * Shows the same vertical pager as the double-page fragment but takes one flat list of pages and
 * passes it to the adapter unchanged. Callers set the public fields before onActivityCreated,
 * where setupViews copies them into a new VerticalAdapter and attaches it. moveUp, moveDown and
 * moveTo step the pager within the bounds of that list. Nothing is written to the saved-state
 * bundle, so after recreation the fields hold only what the caller sets again.
 */
package com.sollario.infinity.reader.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.VerticalAdapter;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdk.widgets.VerticalViewPager;

import java.util.ArrayList;

public class HorizontalFragment extends BasicFragment {

	protected ViewGroup rootView;
	protected VerticalViewPager verticalViewPager;
	protected VerticalAdapter verticalAdapter;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	public View.OnClickListener pageClickListener;
	/**
	 * Passed to the adapter as the same list reference, and used as the bound for moveDown and
	 * moveTo.
	 */
	public ArrayList<ReaderPage> pages;
	public String editionGuid;
	public String publicationGuid;
	public boolean canGoLeft;
	public boolean canGoRight;
	public int horizontalPosition;
	public boolean isDoublePaged = false;	

	@Override
	public View onCreateView(  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try{
			rootView = (ViewGroup)inflater.inflate(R.layout.view_verticalpager, container, false);
			verticalViewPager = (VerticalViewPager)rootView.findViewById(R.id.view_verticalViewPager);
		}
		catch(Exception ex){
			ex.printStackTrace();
			// A null view leaves verticalViewPager unset, so the later setupViews call fails
			// inside its own catch.
			return null;
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			super.onActivityCreated(savedInstanceState);
			// Must run after onCreateView has found the pager and after the caller has filled the
			// public fields, because setupViews reads both.
			setupViews();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void setupViews(){
		try{
			// getPagerAdapter returns null on failure, so the next line throws and the catch
			// leaves the pager without an adapter.
			verticalAdapter = getPagerAdapter();
			verticalAdapter.pageClickListener = pageClickListener;
			verticalAdapter.editionGuid = editionGuid;
			verticalAdapter.publicationGuid = publicationGuid;
			verticalAdapter.pages = pages;
			verticalAdapter.canGoLeft = canGoLeft;
			verticalAdapter.canGoRight = canGoRight;
			verticalAdapter.goLeftListener = goLeftListener;
			verticalAdapter.horizontalPosition = horizontalPosition;
			verticalAdapter.goRightListener = goRightListener;
			verticalAdapter.goUpListener = goUpListener;
			verticalAdapter.goDownListener = goDownListener;
			verticalAdapter.isDoublePaged = isDoublePaged;
			verticalViewPager.setOnPageChangeListener(verticalPageChangeListener);
			verticalViewPager.setAdapter(verticalAdapter);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected VerticalAdapter getPagerAdapter(){
		VerticalAdapter adapter = null;
		try{
			adapter = new VerticalAdapter(getChildFragmentManager());
			adapter.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		return adapter;
	}

	public void moveUp(){

		try{
			// Stops at the first item.
			if(verticalViewPager.getCurrentItem() > 0){
				verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem()-1);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public void moveDown(){
		try{
			if(verticalViewPager.getCurrentItem() < pages.size() ){
				verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem()+1);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void moveTo(int value){
		try{
			// Does nothing for the item already shown or for an index outside 0 to size-1.
			if(verticalViewPager.getCurrentItem() != value && value >= 0 && value < pages.size() ){
				verticalViewPager.setCurrentItem(value);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
