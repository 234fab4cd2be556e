/*
 * setupViews loads the saved push messages through PushSaveLoad, reverses them so the newest is
 * first, and hands the list to an InboxFragment. The fragment calls updateList with the page on
 * show, and since it pages through this same list, the index refers to the reversed order. With no
 * messages only the empty text is shown and no fragment is created.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.InboxFragment;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.utils.PushSaveLoad;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The push inbox: the saved push messages, newest first, one per page of an InboxFragment.
 * Showing a message marks it read; the inbox badges are updated when the inbox closes.
 */
public class InboxActivity extends BasicActivity implements InboxFragment.ListSelectorCallback {

	protected InboxFragment mInboxFragment;
	protected ArrayList<InfinityGeoPush> mNotifications;
	protected TextView mEmptyText;

	@Override
	protected int getLayout() {
		return R.layout.infinity_activity_inbox;
	}

	@Override
	protected void setupViews() {
		try {
			mEmptyText = (TextView) findViewById(R.id.infinity_inbox_empty);

			// A null list is treated the same as an empty one.
			mNotifications = PushSaveLoad.readPushFile(this);
			if (mNotifications == null || mNotifications.size() == 0) {
				mEmptyText.setVisibility(View.VISIBLE);
				return;
			}
			mEmptyText.setVisibility(View.GONE);
			// The file is in the order the messages arrived
			Collections.reverse(mNotifications);

			mInboxFragment = new InboxFragment();
			// Must be set before the fragment's onActivityCreated builds its pager
			mInboxFragment.mNotifications = mNotifications;
			// commit() is asynchronous, so the fragment's views appear after this method has
			// returned.
			getSupportFragmentManager().beginTransaction().replace(R.id.infinity_inbox_container, mInboxFragment).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The fragment is built again from the saved messages
			super.onCreate(null);
			// After BasicActivity has set up the action bar, which hides its title
			updateList(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	/**
	 * The message on show changed: its title (or "n / total") goes in the action bar.
	 */
	@Override
	public void updateList(int index) {
		try {
			// An out-of-range index, or an empty inbox with no list, leaves the title as it was.
			if (mNotifications != null && index >= 0 && index < mNotifications.size()) {
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					String title = mNotifications.get(index).mTitle;
					if (TextUtils.isEmpty(title)) {
						// An untitled message shows its position, e.g. the second of five as "2 /
						// 5".
						title = (index + 1) + " / " + mNotifications.size();
					}
					ab.setDisplayShowTitleEnabled(true);
					ab.setTitle(title);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home arrow just closes the inbox.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		try {
			// Messages read here lower the unread count of the inbox icons
			application.notifyInboxUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}
}
