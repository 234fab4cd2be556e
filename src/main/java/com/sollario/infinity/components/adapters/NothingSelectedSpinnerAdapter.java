/*
 * Every position is shifted by EXTRA: position 0 is the placeholder and position n maps to wrapped
 * item n - 1 for views, items and ids. Stable ids, emptiness and data-set observers pass straight
 * to the wrapped adapter. The placeholder comes from its own layout in the closed spinner and is a
 * blank, disabled view in the drop-down. Text styling finds the TextView as either the row itself
 * or its android.R.id.text1 child.
 */
package com.sollario.infinity.components.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a spinner adapter so that the spinner starts on a placeholder row (position 0, built from
 * nothingSelectedLayout and showing nothingSelectedText) instead of the first real item. The
 * placeholder cannot be picked from the drop-down and its item is null, so getSelectedItem() is
 * null until the user chooses something.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	protected static final int EXTRA = 1;
	protected SpinnerAdapter adapter;
	protected Context context;
	protected int nothingSelectedLayout;
	protected LayoutInflater layoutInflater;

	/**
	 * These public fields are read each time a row is built, so changes show from the next
	 * getView.
	 */
	public String nothingSelectedText = "";
	/**
	 * Text colour of the placeholder; 0 keeps the colour of the layout.
	 */
	public int nothingSelectedTextColour;
	/**
	 * Typeface of the placeholder and of the wrapped adapter's rows; null keeps theirs.
	 */
	public Typeface nothingSelectedTypeFace;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
		this.adapter = spinnerAdapter;
		this.context = context;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		try {
			// convertView is not reused: the placeholder and the real rows use different layouts
			if (position == 0) {
				return getNothingSelectedView(parent);
			}
			// Position 3 shows wrapped item 2.
			View view = adapter.getView(position - EXTRA, null, parent);
			applyTypeface(view);
			return view;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If building a row throws, an empty View is returned so the spinner still gets a non-null
		// row.
		return new View(context);
	}

	/**
	 * The placeholder shown in the closed spinner.
	 */
	protected View getNothingSelectedView(ViewGroup parent) {
		View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
		// If the layout has no TextView at its root or as text1, the placeholder shows as
		// inflated, without the text.
		TextView textView = findTextView(view);
		if (textView != null) {
			textView.setText(nothingSelectedText);
			if (nothingSelectedTextColour != 0) {
				textView.setTextColor(nothingSelectedTextColour);
			}
			if (nothingSelectedTypeFace != null) {
				textView.setTypeface(nothingSelectedTypeFace);
			}
		}
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		try {
			// The placeholder is an empty row in the drop-down, so it cannot be chosen
			if (position == 0) {
				return new View(context);
			}
			View view = adapter.getDropDownView(position - EXTRA, null, parent);
			applyTypeface(view);
			return view;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new View(context);
	}

	protected void applyTypeface(View view) {
		if (nothingSelectedTypeFace != null) {
			TextView textView = findTextView(view);
			if (textView != null) {
				textView.setTypeface(nothingSelectedTypeFace);
			}
		}
	}

	protected TextView findTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		View text = view.findViewById(android.R.id.text1);
		if (text instanceof TextView) {
			return (TextView) text;
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// An empty wrapped adapter gives 0, so no placeholder row appears at all; three items give
		// 4.
		return count == 0 ? 0 : count + EXTRA;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The placeholder's id is 0 - EXTRA, that is -1.
		return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// Delegated, which agrees with getCount returning 0 only when the wrapped adapter is
		// empty.
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the spinner
		// directly.
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the placeholder row is disabled.
		return position != 0;
	}
}
