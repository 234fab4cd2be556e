/*
 * Horizontal strip whose children are built lazily: the constructors only create an empty
 * LinearLayout, and init inflates the child layout into it and looks up the two text views.
 * Callers then fill those views through the public fields once init has run.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.mustachetest.R;

/**
 * Strip above the sections pager when articles are swiped into: the date on the left
 * (mSectionName) and "last updated" / page text on the right (mPageXofY). It stays empty until
 * init is called, which inflates R.layout.widget_pagerprogressbar once.
 */
public class PagerProgressBar extends LinearLayout
{
	public TextView mSectionName;
	public TextView mPageXofY;

	public PagerProgressBar(Context context)
	{
		super(context);
	}

	public PagerProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PagerProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void init(Context context)
	{
		try
		{
			// mSectionName doubles as the already-initialised flag, so a second init call returns
			// before a second copy of the layout is inflated; if the lookup left it null, the next
			// call inflates again.
			if (mSectionName != null)
				return;

			setOrientation(LinearLayout.HORIZONTAL);
			// attachToRoot true adds the inflated children directly to this view, so the
			// findViewById calls below search this view's own subtree.
			LayoutInflater.from(context).inflate(R.layout.widget_pagerprogressbar, this, true);

			mSectionName = (TextView) findViewById(R.id.pagerProgress_sectionName);
			mPageXofY = (TextView) findViewById(R.id.pagerProgress_pageXofY);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
