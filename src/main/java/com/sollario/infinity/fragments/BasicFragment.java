/*
 * Base fragment that the app's screens extend. onAttach stores the application singleton, and
 * onCreateView inflates whatever getLayout() returns into rootView. The other methods are no-op or
 * pass-through hooks for the host's menu and Back handling. Subclasses override getLayout() and
 * must call super.onCreateView before touching rootView, because that call is what fills it.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

/**
 * Base of the Infinity fragments: keeps the application, inflates getLayout() as rootView, and
 * offers the menu and back hooks FragmentHolderActivity calls.
 */
public class BasicFragment extends Fragment {

	/**
	 * Null until onAttach runs; it comes from InfinityApplication.getInstance() rather than from
	 * the context passed to onAttach.
	 */
	public InfinityApplication application;
	/**
	 * Filled by onCreateView; subclasses look up their child views in it.
	 */
	protected ViewGroup rootView;

	@Override
	public void onAttach(Context context) {
		try {
			super.onAttach(context);
			application = InfinityApplication.getInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Inflates getLayout() into the container's layout parameters and keeps it as rootView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Passing false leaves adding the view to the fragment manager; attaching here as well
			// would make the manager's own add fail because the view would already have a parent.
			rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rootView;
	}

	/**
	 * The fragment's layout. The default is an empty, full-size RelativeLayout, which is what the
	 * template fragment lays its views out in.
	 */
	protected int getLayout() {
		return R.layout.infinity_fragment_basic;
	}

	/**
	 * The menu to show in the host's action bar, or -1 for none.
	 */
	public int getMenuLayout() {
		// Subclasses return a menu resource id in place of the -1 sentinel.
		return -1;
	}

	/**
	 * Called after the menu from getMenuLayout() was inflated.
	 */
	public void setupMenu(Menu menu) {
	}

	/**
	 * Returns true when the fragment handled the menu click itself.
	 */
	public boolean processMenuClick(MenuItem item) {
		// The default false leaves the click to the host.
		return false;
	}

	/**
	 * Returns false when the fragment handled Back itself (e.g. stepped back in a web view), so
	 * the host must stay open.
	 */
	public boolean canGoBack() {
		// The default true means the fragment has nothing to undo, so Back may close the host.
		return true;
	}

	/**
	 * Sends the fragment's CoreMetrics page view; subclasses that are tracked override it.
	 */
	protected void trackCoreMetrics() {
	}
}
