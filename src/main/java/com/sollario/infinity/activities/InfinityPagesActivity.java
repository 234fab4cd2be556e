/*
 * Reads the page count once while the views are set up, fills an ArrayAdapter with one label per
 * page in order, and lets the grid's click listener hand the tapped position back and close the
 * screen.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;

import java.util.ArrayList;

/**
 * Lists the pages of the edition in the reader ("pagesBundle": "eGuid", "pageCount"). Picking one
 * returns REQUEST_PAGES_RESULT (780) with its 0-based index as "position", and the reader jumps
 * there.
 */
public class InfinityPagesActivity extends BasicActivity {

	protected GridView mPagesGrid;
	protected int mPageCount;

	@Override
	protected int getLayout() {
		return R.layout.infinity_activity_pages;
	}

	@Override
	protected void setupViews() {
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Bundle pagesBundle = extras.getBundle("pagesBundle");
				if (pagesBundle != null) {
					try {
						// The count arrives as a string. A missing value reads as "0" and an
						// unparsable one falls back to 0, as does missing extras or a missing
						// bundle, and each gives an empty grid.
						mPageCount = Integer.parseInt(pagesBundle.getString("pageCount", "0"));
					} catch (NumberFormatException ex) {
						mPageCount = 0;
					}
				}
			}

			ArrayList<String> pages = new ArrayList<String>();
			// Labels start at 1 while grid positions start at 0, so with 12 pages the label for
			// page 12 sits at position 11, which is what goes back as "position".
			for (int i = 1; i <= mPageCount; i++) {
				pages.add(getString(R.string.infinity_pages_page, i));
			}

			mPagesGrid = (GridView) findViewById(R.id.infinity_pages_grid);
			mPagesGrid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pages));
			mPagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						Intent result = new Intent();
						result.putExtra("position", position);
						// The caller has to look for this custom result code rather than
						// RESULT_OK.
						setResult(Consts.Requests.REQUEST_PAGES_RESULT, result);
						finish();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error er) {
			er.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
