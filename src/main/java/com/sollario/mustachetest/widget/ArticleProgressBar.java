/*
 * Vertical LinearLayout that inflates its own children and exposes them as public fields for the
 * articles pager to fill in.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.mustachetest.R;

/**
 * Reading progress shown under the header of the articles pager: the section name, "x of y" and a
 * horizontal bar (0-100) above a divider line. Its parts come from R.layout.widget_articleprogressbar.
 */
public class ArticleProgressBar extends LinearLayout
{
	public TextView mSectionName;
	public TextView mPageXofY;
	public ProgressBar mProgressBar;
	public View mDivider;

	/**
	 * All three constructors end in init, so the view works whether it is built in code or from
	 * XML.
	 */
	public ArticleProgressBar(Context context)
	{
		super(context);
		init(context);
	}

	public ArticleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ArticleProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	protected void init(Context context)
	{
		try
		{
			setOrientation(LinearLayout.VERTICAL);
			// Inflating with attachToRoot true puts the layout's content under this view, so the
			// findViewById calls below search it.
			LayoutInflater.from(context).inflate(R.layout.widget_articleprogressbar, this, true);

			// Each field stays null when the layout lacks its id, so callers must check before
			// use.
			mSectionName = (TextView) findViewById(R.id.articleProgress_sectionName);
			mPageXofY = (TextView) findViewById(R.id.articleProgress_pageXofY);
			mProgressBar = (ProgressBar) findViewById(R.id.articleProgress_progressBar);
			mDivider = findViewById(R.id.articleProgress_divider);

			// A max of 100 means progress is given as a percentage; for example, setProgress(25)
			// shows a quarter of the way.
			if (mProgressBar != null)
				mProgressBar.setMax(100);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
