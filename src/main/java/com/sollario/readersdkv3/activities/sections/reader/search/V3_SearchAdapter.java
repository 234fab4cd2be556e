/*
 * Adapter that turns a list of PS_SearchResult into list rows. Each row's views are found once and
 * kept in a ViewHolder set as the row's tag, so recycled rows skip the lookups. getView then fills
 * the thumbnail from an address built from the hit's eid and pnum, and fills the name, the page
 * number and the summary as HTML. The list is never null: null input becomes an empty list, so
 * getCount gives 0.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

/**
 * List of search hits: page thumbnail, edition name, page number and the text around the hit.
 */
public class V3_SearchAdapter extends BaseAdapter
{
	/**
	 * Height in pixels asked of the image server for the page thumbnails.
	 */
	protected static final int THUMB_HEIGHT = 200;

	/**
	 * Used to inflate rows and to read strings.
	 */
	protected Context context;
	protected ArrayList<PS_SearchResult> results;

	public V3_SearchAdapter(ArrayList<PS_SearchResult> results, Context context)
	{
		// The caller's list is held itself rather than copied, so later changes to it show after
		// notifyDataSetChanged.
		this.results = (results != null) ? results : new ArrayList<PS_SearchResult>();
		this.context = context;
	}

	public ArrayList<PS_SearchResult> getResults()
	{
		return results;
	}

	/**
	 * Shows a new set of hits in the same list.
	 * @param newResults
	 */
	public void updateData(ArrayList<PS_SearchResult> newResults)
	{
		// Replaces the list and redraws the rows; null empties the list.
		results = (newResults != null) ? newResults : new ArrayList<PS_SearchResult>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return results.size();
	}

	@Override
	public PS_SearchResult getItem(int position)
	{
		return results.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			ViewHolder holder;
			// convertView is null for a new row. Otherwise it is a row inflated here earlier, and
			// its tag is its ViewHolder.
			if (convertView == null)
			{
				// attachToRoot is false because the ListView adds the row itself.
				convertView = LayoutInflater.from(context).inflate(R.layout.v3_search_list_item, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.thumb);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvPage = (TextView) convertView.findViewById(R.id.tv_pnum);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_summary);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			PS_SearchResult result = results.get(position);
			// Set on every call, because a recycled row still holds the picture of the hit it
			// showed before.
			UrlImageViewHelper.setUrlDrawable(holder.iv, getThumbUrl(result.eid, result.pnum));
			holder.tvName.setText(result.name);
			holder.tvPage.setText(context.getString(R.string.v3_search_page, result.pnum));
			// A null summary is cleared, so a recycled row does not keep the previous hit's text.
			if (result.summary != null)
				setSummaryText(holder.summary, result.summary);
			else
				holder.summary.setText("");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Address of the thumbnail of a page of an edition.
	 * @param eid edition guid
	 * @param pnum page number, from 1
	 * @return
	 */
	protected String getThumbUrl(String eid, int pnum)
	{
		// Example: edition E and page 3 ask for page 3's thumbnail at a height of 200 pixels.
		return "http://images.example/get_image.aspx?h=" + THUMB_HEIGHT + "&eid=" + eid + "&pnum=" + pnum;
	}

	/**
	 * Shows the summary, whose hit words come marked with HTML such as &lt;b&gt;.
	 * @param textView
	 * @param summary
	 */
	protected void setSummaryText(TextView textView, String summary)
	{
		try
		{
			if (textView != null)
				textView.setText(Html.fromHtml(summary));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Row views found once per inflated row and reused through the row's tag.
	 */
	public static class ViewHolder
	{
		public ImageView iv;
		public TextView tvName;
		public TextView tvPage;
		public TextView summary;
	}
}
