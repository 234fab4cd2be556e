/*
 * Builds one CustomWebViewFragment per PopoverStub in mStubs. Each fragment gets the stub's url,
 * the shared cache folder and path, the mOmnitureParams map and the loaded listener, with
 * pageNumber set to its position. Created fragments are kept in registeredFragments by position,
 * so notifyTextChanged can reach the live pages and reload their web views.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.CustomWebViewFragment;
import com.sollario.infinity.reader.objectified.PopoverStub;

import java.util.ArrayList;
import java.util.HashMap;

public class PopoverAdapter extends FragmentStatePagerAdapter {
	protected SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	public ArrayList<PopoverStub> mStubs;
    public Listeners.PopoverLoadedListener loadedListener;
    public ArrayList<String> mCacheFolder;
    public String mCachePath;
    public HashMap<String, Object> mOmnitureParams;
	
	@SuppressWarnings("deprecation")
	public PopoverAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}


	@Override
	public Fragment getItem(int position) {
		CustomWebViewFragment result=null;
		try
		{
			result = new CustomWebViewFragment();
			PopoverStub stub=mStubs.get(position);
			
			result.mDownloadUrl=stub.url;
			result.mCacheFolder=mCacheFolder;
			result.mCachePath=mCachePath;
			result.mOmnitureParams=mOmnitureParams;
			result.loadedListener=loadedListener;
			result.pageNumber=position;
			
			registeredFragments.put(position, result);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result=null;
		}
		
		return result;
	}
	

	@Override
	public int getCount() {
		int result=0;
		
		if(mStubs!=null)
		{
			result=mStubs.size();
		}
		
		return result;
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    // Removing the entry before super.destroyItem keeps notifyTextChanged from reloading a
	    // fragment the pager is tearing down.
	    registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
	
	
	/**
	 * Reloads every live CustomWebViewFragment whose pageNumber differs from the argument. For
	 * example, with pages 2, 3 and 4 alive and pageNumber 3, pages 2 and 4 reload and page 3 is
	 * left alone. Any exception is logged and ends the loop.
	 */
	public void notifyTextChanged(int pageNumber)
	{
		try
		{
			if(registeredFragments!=null)
			{
				int size=registeredFragments.size();
				Fragment currentFragment=null;
				
				if(size>0)
				{
					for(int i=0;i<size;i++)
					{					
						currentFragment=((Fragment)registeredFragments.get(registeredFragments.keyAt(i), null));
						
						if(currentFragment instanceof CustomWebViewFragment)
						{							
							if(((CustomWebViewFragment)currentFragment).pageNumber!=pageNumber)
							{
								CustomWebViewFragment articleFragment = (CustomWebViewFragment)currentFragment;		    		   	    	    	   
								articleFragment.reloadWebView();
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
