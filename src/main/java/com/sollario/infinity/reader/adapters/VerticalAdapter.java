/*
 * Supplies one VerticalFragment per ReaderPage in pages, the pages at a single horizontal
 * position. Horizontal state and the navigation and click listeners are set once on the adapter
 * and copied into every fragment. The horizontal state is horizontalPosition, canGoLeft,
 * canGoRight and isDoublePaged. Each fragment's up/down flags come from its place in the list, and
 * its viewId, pdfUrl and pid come from its own page.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sollario.infinity.reader.fragments.VerticalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class VerticalAdapter extends FragmentStatePagerAdapter
{
    /**
     * Both side flags apply to every page of this adapter, since all its pages share one
     * horizontal position.
     */
    public boolean canGoRight;
    public boolean canGoLeft;
	public boolean isDoublePaged;
	public ArrayList<ReaderPage> pages;
	public float screenDensity;
	public String editionGuid;
	public String publicationGuid;
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	public int horizontalPosition;
    public View.OnClickListener pageClickListener;

	@SuppressWarnings("deprecation")
	public VerticalAdapter(FragmentManager fragmentManager) 
	{
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) 
	{
		VerticalFragment verticalFragment = null;
		try
		{
			ReaderPage page = pages.get(position); 
			verticalFragment = new VerticalFragment();
			verticalFragment.screenDensity = screenDensity;
			verticalFragment.horizontalPosition = horizontalPosition;
			verticalFragment.isDoublePaged = isDoublePaged;
			verticalFragment.canGoLeft=canGoLeft;
			verticalFragment.canGoRight=canGoRight;
			// With 3 pages, position 0 can only go down, position 2 can only go up, and position 1
			// can go both ways.
			verticalFragment.canGoDown = position < pages.size() - 1;
			verticalFragment.canGoUp = position > 0;
            verticalFragment.goLeftListener=goLeftListener;
            verticalFragment.goRightListener=goRightListener;
            verticalFragment.goUpListener=goUpListener;
            verticalFragment.goDownListener=goDownListener;
            verticalFragment.viewId =page.viewId;
            verticalFragment.pdfUrl =page.pdfUrl;
            verticalFragment.editionGuid=editionGuid;
            verticalFragment.publicationGuid=publicationGuid;
            verticalFragment.pid= page.pageIdentifier;
            verticalFragment.pageClickListener=pageClickListener;
			verticalFragment.isDoublePaged=isDoublePaged;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			verticalFragment = null;
		}

		return verticalFragment;
	}

	@Override
	public int getCount() 
	{
		int result=0;

		if(pages!=null)
		{
			result=pages.size();
		}

		return result;
	}
}
