/*
 * Supplies one fragment per InfinityGeoPush in a ViewPager, picking an image, web view or video
 * fragment by the push's rich content type and passing its URL, mail text and optional share link
 * as arguments. Pushes without rich content and any exception yield a plain empty Fragment, and
 * unknown types get a plain Fragment carrying the same arguments.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.ImageFragment;
import com.sollario.infinity.fragments.VideoFragment;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.RichContent;

import java.util.ArrayList;

public class InboxViewPagerAdapter extends FragmentStatePagerAdapter {

	public ArrayList<InfinityGeoPush> objects;

	private Context context;
	protected InfinityGeoPush geoPush;
	protected RichContent richContent;
	private Fragment fragmentToReturn;

	public InboxViewPagerAdapter(Context con, ArrayList<InfinityGeoPush> data, FragmentManager fm) {
		super(fm);
		context = con;
		objects = data;
		fragmentToReturn = new Fragment();
	}

	@Override
	public Fragment getItem(int position) {
		try {
			geoPush = objects.get(position);
			if (geoPush.mRichContent != null) {
				richContent = geoPush.mRichContent;
				// Type matching is exact and case-sensitive: "Image" but "video"; "View", "web"
				// and "URL" all open a web view.
				switch (richContent.mContentType) {
					case "Image":
						fragmentToReturn = new ImageFragment();
						break;
					case "View":
					case "web":
					case "URL":
						fragmentToReturn = new WebviewFragment();
						break;
					case "video":
						fragmentToReturn = new VideoFragment();
						break;
					default:
						fragmentToReturn = new Fragment();
						break;
				}
					Bundle args = new Bundle();
					args.putString(context.getString(R.string.key_pushcontent), richContent.mContentUrl);
					args.putString(context.getString(R.string.key_pushcaption), richContent.mMailText);
					if (richContent.mShareLink != null) {
						args.putString(context.getString(R.string.key_pushsharelink), richContent.mShareLink);
					}
					fragmentToReturn.setArguments(args);
				return fragmentToReturn;
			}

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		// Reached only when there is no rich content or an exception occurred.
		return (fragmentToReturn = new Fragment());
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so edits to
		// objects show up.
		return POSITION_NONE;
	}
}
