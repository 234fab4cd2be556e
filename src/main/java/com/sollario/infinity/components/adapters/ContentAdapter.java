/*
 * Feeds a RecyclerView with FeedContent items, each drawn inside a fixed-size RelativeLayout host
 * that ViewMaker fills from a ViewConfiguration. getItemViewType maps a position to a
 * child-template index via typeMap, onCreateViewHolder turns that index back into a ChildTemplate
 * and generates its view, and onBindViewHolder fills the view with the item's content. With
 * autoScroll on, the list reports an effectively endless count and every position wraps onto items
 * by modulo. The public fields must be assigned before the RecyclerView asks for views.
 */
package com.sollario.infinity.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.objectified.infinity.ChildTemplate;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Position;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public ArrayList<FeedContent> items;
	public HashMap<String, ViewConfiguration> templates;
	public HashMap<String, ChildTemplate> childTemplates;
	public SparseArray<ChildTemplate> nonDefaultTemplates;
	public ChildTemplate defaultTemplate;
	public SparseIntArray typeMap;
	public boolean autoScroll = false;
	public boolean isLandscape = false;
	public ViewMaker viewMaker;
	public int interItemSpacing = 0;
	public int lineSpacing = 0;
	public float screenDensity;

	protected int internalCounter = 0;
	protected long timeStamp = System.currentTimeMillis();

	@Override
	public int getItemCount() {
		// Reporting Integer.MAX_VALUE keeps scrolling from reaching an end; the other methods wrap
		// the position back into items.
		if (autoScroll) {
			return Integer.MAX_VALUE;
		} else if (items != null) {
			return items.size();
		} else {
			return 0;
		}

	}

	@Override
	public int getItemViewType(int position) {
		// Integer.MAX_VALUE stands for the default template, and typeMap's -1 for a missing key
		// falls back to it too. Example: with 5 items, position 12 looks up key 2.
		int itemViewType = Integer.MAX_VALUE;
		if (typeMap != null) {
			int key = (items != null && items.size() > 0) ? position % items.size() : position;
			itemViewType = typeMap.get(key, -1);
			if (itemViewType != -1)
				return itemViewType;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		try {
			ChildTemplate template = nonDefaultTemplates.get(position % items.size());
			if (template == null) {
				template = defaultTemplate;
			}
			// Content wraps with the same modulo as the view type, so an item and its template
			// stay paired at every position.
			FeedContent content = items.get(position % items.size());
			viewMaker.updateView(holder.itemView, null, (position % items.size()), content);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		try {
			ChildTemplate childTemplate = null;
			// viewType indexes the entry set's iteration order; a value at or past the map size
			// throws and the method returns a null holder.
			if (viewType != Integer.MAX_VALUE) {
				Set<Map.Entry<String, ChildTemplate>> set = childTemplates.entrySet();
				Map.Entry<String, ChildTemplate> dictionary = (Map.Entry<String, ChildTemplate>) set.toArray()[viewType];
				childTemplate = dictionary.getValue();
			}
			if (childTemplate == null) {
				childTemplate = defaultTemplate;
			}

			ViewConfiguration configuration = templates.get(childTemplate.id);
			// The counter gives each generated view a distinct identifier, such as the
			// configuration identifier followed by _0, then _1.
			String identifier = configuration.identifier + "_" + Integer.toString(internalCounter);
			internalCounter++;
			// A template with one orientation only serves the other one too.
			LayoutConfiguration layout = viewMaker.isPortrait ? configuration.portraitConfiguration : configuration.landscapeConfiguration;
			if (layout == null) {
				layout = viewMaker.isPortrait ? configuration.landscapeConfiguration : configuration.portraitConfiguration;
			}
			Position pos = layout.position;
			// Spacing pads both sides before density scaling: width 100, interItemSpacing 4 and
			// density 2 give (100 + 8) * 2 = 216 px.
			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
					(int) ((pos.width + interItemSpacing * 2) * screenDensity),
					(int) ((pos.height + lineSpacing * 2) * screenDensity)
			);
			RelativeLayout host = new RelativeLayout(parent.getContext());
			host.setLayoutParams(params);
			RelativeLayout.LayoutParams packetParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Centring the generated view inside the padded host leaves the spacing as an even
			// margin around it.
			packetParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			View view = viewMaker.generateView(identifier, configuration, null, false, host);
			view.setLayoutParams(packetParams);
			host.addView(view);

			holder = new RecyclerView.ViewHolder(host) {
			};
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return holder;
	}
}
