/*
 * Supplies one pager fragment per entry of pageGroups, the outer level of a three-level list in
 * which each group holds one or more page lists. In landscape with double paging on, a group
 * becomes a DPSFragment that receives the whole group. Otherwise a HorizontalFragment receives
 * only the group's first list. getItem copies orientation, the listeners and the guid fields into
 * each new fragment when it is created, so the caller must set them before the pager asks for
 * items. registeredFragments tracks created fragments by position, and destroyItem removes them.
 */
package com.sollario.infinity.reader.adapters;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class HorizontalAdapter extends FragmentStatePagerAdapter {
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	/**
	 * Filled in getItem and cleared per position in destroyItem, so it holds the fragments the
	 * pager has created and not yet destroyed.
	 */
	public SparseArray<BasicFragment> registeredFragments = new SparseArray<>();
	public boolean isDoublePaged;
	public ViewPager.OnPageChangeListener verticalPageChangeListener;
	public String editionGuid;
	public String publicationGuid;
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	public int orientation;
	public View.OnClickListener pageClickListener;

	@SuppressWarnings("deprecation")
	public HorizontalAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		BasicFragment basicFragment = null;
		try {
			// Spreads need both the flag and landscape; a double-paged edition viewed in portrait
			// still gets the single-list fragment.
			if (isDoublePaged&&orientation== Configuration.ORIENTATION_LANDSCAPE) {
				basicFragment = new DPSFragment();
				DPSFragment dpsFragment = (DPSFragment) basicFragment;
				dpsFragment.pages = pageGroups.get(position);
				dpsFragment.pageClickListener = pageClickListener;
				dpsFragment.verticalPageChangeListener = verticalPageChangeListener;
				// Edge flags: with 5 groups, position 0 can only go right and position 4 can only
				// go left.
				dpsFragment.canGoRight = position < pageGroups.size() - 1;
				dpsFragment.canGoLeft = position > 0;
				dpsFragment.goLeftListener = goLeftListener;
				dpsFragment.goRightListener = goRightListener;
				dpsFragment.goUpListener = goUpListener;
				dpsFragment.horizontalPosition = position;
				dpsFragment.goDownListener = goDownListener;
				dpsFragment.editionGuid=editionGuid;
				dpsFragment.publicationGuid=publicationGuid;
				dpsFragment.isDoublePaged=true;
			} else {
				basicFragment = new HorizontalFragment();
				HorizontalFragment horizontalFragment = (HorizontalFragment) basicFragment;
				horizontalFragment.verticalPageChangeListener = verticalPageChangeListener;
				horizontalFragment.pageClickListener=pageClickListener;
				horizontalFragment.editionGuid=editionGuid;
				horizontalFragment.horizontalPosition=position;
				horizontalFragment.publicationGuid=publicationGuid;
				horizontalFragment.pages=pageGroups.get(position).get(0);
				horizontalFragment.canGoRight = position < pageGroups.size() - 1;
				horizontalFragment.canGoLeft = position > 0;
				horizontalFragment.goLeftListener = goLeftListener;
				horizontalFragment.goRightListener = goRightListener;
				horizontalFragment.goUpListener = goUpListener;
				horizontalFragment.goDownListener = goDownListener;
				horizontalFragment.isDoublePaged=isDoublePaged;
			}
			registeredFragments.put(position, basicFragment);
		} catch (Exception ex) {
			ex.printStackTrace();
			basicFragment = null;
		}

		return basicFragment;
	}

	@Override
	public int getCount() {
		int result = 0;

		if (pageGroups != null) {
			result = pageGroups.size();
		}

		return result;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
