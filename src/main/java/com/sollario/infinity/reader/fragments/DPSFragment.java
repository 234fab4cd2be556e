/*
 * Shows a vertically paging reader view whose items come from the `pages` columns. Callers fill
 * the public fields (pages, listeners, guids, flags) before onActivityCreated runs. There,
 * createDps merges the first two columns index by index into combined pages, or takes the first
 * column as it is when there is only one. It then calls setupViews, which copies every field into
 * a new VerticalAdapter and attaches it to the pager. moveUp, moveDown and moveTo step the pager
 * within that list. The guids, the double-page flag and horizontalPosition go through the
 * saved-state bundle, while pages and listeners do not.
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

public class DPSFragment extends BasicFragment {

	protected ViewGroup rootView;
	protected VerticalViewPager verticalViewPager;
	protected VerticalAdapter verticalAdapter;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	public View.OnClickListener pageClickListener;
	public ArrayList<ArrayList<ReaderPage>> pages;
	/**
	 * The list handed to the adapter, and the bound moveDown and moveTo check against. In the
	 * single-column case it becomes the pages.get(0) list itself, so the two share one list.
	 */
	protected ArrayList<ReaderPage> doublePages;
	public String editionGuid;
	public String publicationGuid;
	public boolean canGoLeft;
	public boolean canGoRight;

	public boolean isDoublePaged = false;
	public int horizontalPosition;

	@Override
	public View onCreateView(  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.view_verticalpager, container, false);
		verticalViewPager = (VerticalViewPager)rootView.findViewById(R.id.view_verticalViewPager);

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(savedInstanceState != null){
			editionGuid = savedInstanceState.getString("editionGuid");
			publicationGuid = savedInstanceState.getString("publicationGuid");
			isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
			// Read under "pageNumber", the same key onSaveInstanceState writes horizontalPosition
			// to.
			horizontalPosition = savedInstanceState.getInt("pageNumber");
		}

		// createDps only appends to this list, so it must start empty before each build.
		doublePages = new ArrayList<ReaderPage>();
		createDps();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("publicationGuid", publicationGuid);
		outState.putString("editionGuid", editionGuid);
		outState.putBoolean("isDoublePaged", isDoublePaged);
		outState.putInt("pageNumber", horizontalPosition);
		super.onSaveInstanceState(outState);
	}

	protected void setupViews(){

		try{
			verticalAdapter = getPagerAdapter();
			verticalAdapter.pageClickListener = pageClickListener;
			verticalAdapter.editionGuid = editionGuid;
			verticalAdapter.publicationGuid = publicationGuid;
			// The adapter gets the doublePages reference, so it must already be filled. setupViews
			// is called only at the end of createDps for that reason.
			verticalAdapter.pages = doublePages;
			verticalAdapter.horizontalPosition = horizontalPosition;
			verticalAdapter.isDoublePaged = isDoublePaged;
			verticalAdapter.canGoLeft = canGoLeft;
			verticalAdapter.canGoRight = canGoRight;
			verticalAdapter.goLeftListener = goLeftListener;
			verticalAdapter.goRightListener = goRightListener;
			verticalAdapter.goUpListener = goUpListener;
			verticalAdapter.goDownListener = goDownListener;
			verticalViewPager.setOnPageChangeListener(verticalPageChangeListener);
			verticalViewPager.setAdapter(verticalAdapter);

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null if construction fails. setupViews then throws on its next line, which is
	 * caught, and the pager is left without an adapter.
	 */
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
			if(verticalViewPager.getCurrentItem() < doublePages.size() ){
				verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem()+1);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void moveTo(int value){
		try{
			// Requests for the item already shown, or for an index outside 0 to size-1, are
			// ignored.
			if(verticalViewPager.getCurrentItem() != value && value >= 0 && value < doublePages.size() ){
				verticalViewPager.setCurrentItem(value);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void createDps(){
		ReaderPage doublePage;
		ReaderPage leftData;
		ReaderPage rightData;

		try{
			// Only columns 0 and 1 are read, even when more are present.
			if(pages.size() > 1) {
				// Combine the left and right columns into double page spreads
				int highest = Math.max(pages.get(0).size(), pages.get(1).size());

				// Runs to the longer column. For example, with 3 left pages and 2 right pages this
				// builds 3 entries, and the third is a clone of the third left page.
				for (int i = 0; i < highest; i++) {

					leftData = null;
					rightData = null;

					if (i < pages.get(0).size()) {
						leftData = pages.get(0).get(i);
					}
					if (i < pages.get(1).size()) {
						rightData = pages.get(1).get(i);
					}

					// Both sides can't be null, because i is below the larger size, so at least
					// one column has an entry at i.
					if (rightData == null) {
						doublePage = leftData.clone();
					} else if (leftData == null) {
						doublePage = rightData.clone();
					} else {
						doublePage = new ReaderPage();
						// Each field is joined with a comma. For example, pages "4" and "5" give
						// pageNum "4, 5", which has a space, while the other fields have none.
						doublePage.pageIdentifier = leftData.pageIdentifier + "," + rightData.pageIdentifier;
						doublePage.pdfUrl = leftData.pdfUrl + "," + rightData.pdfUrl;
						doublePage.viewId = leftData.viewId + "," + rightData.viewId;
						doublePage.preview = leftData.preview + "," + rightData.preview;
						doublePage.pageNum = leftData.pageNum + ", " + rightData.pageNum;
					}

					doublePages.add(doublePage);
				}
			}
			else{
				// If pages is empty, get(0) throws; the catch skips setupViews and no adapter is
				// set.
				doublePages = pages.get(0);
			}

			this.setupViews();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
