/*
 * Shows the supplements one at a time in a ViewPager, with left and right buttons that step to the
 * neighbouring page and are labelled with the neighbouring publication names. onCreateView stores
 * the buttons and the pager, and setupSupplements then builds the paging adapter from mSupplements
 * and registers a page listener that calls updateSelection. It also wires the buttons to
 * previousSupplement and nextSupplement. applyTheme adds button colours and typeface to the
 * parent's styling. Every path prints and swallows its exceptions, so a missing view leaves that
 * part of the screen unwired rather than failing.
 */
package com.sollario.mustachetest.fragment.supplements.vulcan;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.supplements.Adapter_Mixed_Supplements;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Fragment_SupplementsContainer_Vulcan_Phone extends Fragment_SupplementsContainer_Vulcan {
	/**
	 * Null until onCreateView finds them; updateSelection and applyTheme use them without null
	 * checks and rely on their catch blocks.
	 */
	protected Button mLeftButton, mRightButton;
	/**
	 * Held in a field so the registered listener stays reachable from this fragment.
	 */
	protected ViewPager.OnPageChangeListener mPageChangeListener;
	protected ViewPager mViewPager;
	/**
	 * Created only when mSupplements has at least one entry.
	 */
	protected Adapter_Mixed_Supplements mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			mLeftButton = (Button)rootView.findViewById(R.id.supplements_leftArrow);
			mRightButton = (Button)rootView.findViewById(R.id.supplements_rightArrow);
			mViewPager = (ViewPager) rootView.findViewById(R.id.supplements_viewPager);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rootView;
	}

	@Override
	protected void setupSupplements() {
		// The parent's setup runs before mSupplements is read here.
		super.setupSupplements();
		try {
			if(mSupplements != null && mSupplements.size() > 0) {
				mAdapter = new Adapter_Mixed_Supplements(getChildFragmentManager());
				// The adapter gets the same list reference this fragment holds, not a copy.
				mAdapter.mSupplements = mSupplements;
			}

			if(mViewPager != null) {
				// Only page selection matters here; the scroll callbacks are left empty.
				mPageChangeListener = new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						try {
							updateSelection(position);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				};
				mViewPager.setOnPageChangeListener(mPageChangeListener);
				mViewPager.setAdapter(mAdapter);
				// The listener reacts only to later page changes, so the buttons for the starting
				// page are set here directly.
				updateSelection(0);
			}

			if(mLeftButton != null) {
				mLeftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							previousSupplement();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}

			if(mRightButton != null) {
				mRightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							nextSupplement();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void nextSupplement()
	{
		try
		{
			// ViewPager clamps the index to the valid page range, so stepping past the last page
			// leaves the position unchanged.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void previousSupplement()
	{
		try
		{
			// Likewise, at page 0 this asks for -1, which the pager clamps back to 0.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void updateSelection(int position)
	{
		try
		{
			// Example with supplements A, B, C: at position 0 the left button hides and the right
			// reads "B >". At 2 it reads "< B" on the left and the right hides. At 1 it shows "<
			// A" and "C >". With one entry or none, both buttons hide. A null list throws and
			// leaves the buttons as they were.
			if(mSupplements.size() > 1) {
				if(position == 0)
				{
					mLeftButton.setVisibility(View.GONE);
					mRightButton.setVisibility(View.VISIBLE);
					mRightButton.setText(mSupplements.get(1).mPublicationName + " >");
				}
				else if(position == mSupplements.size() - 1)
				{
					mLeftButton.setVisibility(View.VISIBLE);
					mRightButton.setVisibility(View.GONE);
					mLeftButton.setText("< " + mSupplements.get(mSupplements.size() - 2).mPublicationName);
				}
				else
				{
					mLeftButton.setVisibility(View.VISIBLE);
					mRightButton.setVisibility(View.VISIBLE);
					mLeftButton.setText("< " + mSupplements.get(position - 1).mPublicationName);
					mRightButton.setText(mSupplements.get(position + 1).mPublicationName + " >");
				}
			}
			else
			{
				mLeftButton.setVisibility(View.GONE);
				mRightButton.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		try
		{
			if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
			{
				// Black on white is the fallback when the scheme has no "App" entry.
				int foreColour = Color.BLACK;
				int backColour = Color.WHITE;
				AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
				if(colourScheme != null)
				{
					foreColour = colourScheme.mForegroundColour;
					backColour = colourScheme.mBackgroundColour;
				}

				// Both buttons get the same background, built from the foreground colour.
				mMustacheApplication.mStyleHandler.applyBackground(mLeftButton, 0, foreColour, false);
				mMustacheApplication.mStyleHandler.applyBackground(mRightButton, 0, foreColour, false);

				// The button text colour is built from both the foreground and background colours.
				mLeftButton.setTextColor(mMustacheApplication.mStyleHandler.selectorText(foreColour, backColour));
				mRightButton.setTextColor(mMustacheApplication.mStyleHandler.selectorText(foreColour, backColour));
			}

			// The typeface is applied even when no colour config is present.
			mLeftButton.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
			mRightButton.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
