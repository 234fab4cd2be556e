/*
 * Fills search-result rows with a thumbnail, result name, translated page label and summary,
 * reusing a ViewHolder kept on each row's tag. Styling is applied only when a row is first
 * inflated, from the public application, normalCol and mTypeface fields, so the caller must set
 * those before the first getView, and later changes reach only newly inflated rows.
 */
package com.sollario.infinitypro.adapter.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

public class Adapter_V3SearchPro extends V3_SearchAdapter {

    public int normalCol;
    public Typeface mTypeface;
    public InfinityProApplication application;

    public Adapter_V3SearchPro(ArrayList<PS_SearchResult> _items, Context context) {
        super(_items, context);
    }

    public View getView(final int pos, View convertView, ViewGroup parent)  {

        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ps_search_box_lv_item, parent, false);
                holder = new ViewHolder();

                holder.iv = convertView.findViewById(R.id.thumb);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvPage = convertView.findViewById(R.id.tv_pnum);
                holder.summary = convertView.findViewById(R.id.tv_summary);

                // The thumbnail's parent is cast to RelativeLayout and styled as the card; both
                // branches give it the same unselected background, and only the text colours
                // differ: a state list from normalCol and the header colour in a content edition,
                // plain normalCol otherwise.
                RelativeLayout cardView = ((RelativeLayout) holder.iv.getParent());
                if (application.mIsContentEdition) {
                    application.mStyleHandler.applyBackgroundSelected(cardView, false);
                    int alteredCol = application.mStyleHandler.mStyles.mHeaderBg;
                    ColorStateList list = application.mStyleHandler.selectorText(normalCol, alteredCol, alteredCol, alteredCol);
                    holder.tvName.setTextColor(list);
                    holder.tvPage.setTextColor(list);
                    holder.summary.setTextColor(list);
                }
                else {
                    application.mStyleHandler.applyBackgroundSelected(cardView, false);
                    holder.tvName.setTextColor(normalCol);
                    holder.tvPage.setTextColor(normalCol);
                    holder.summary.setTextColor(normalCol);
                }

                holder.tvName.setTypeface(mTypeface);
                holder.tvPage.setTypeface(mTypeface);
                holder.summary.setTypeface(mTypeface);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PS_SearchResult srObj = results.get(pos);

            holder.iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // getThumbUrl builds the address from the result's edition id and page number, and
            // UrlImageViewHelper loads it into the image view.
            String url = getThumbUrl(srObj.eid, srObj.pnum);
            UrlImageViewHelper.setUrlDrawable(holder.iv, url);
            holder.tvName.setText(srObj.name);
            holder.tvPage.setText(application.getTranslatedString(R.string.page) + " " + srObj.pnum);
            // The summary is capped at four lines and set through setSummaryText only when the
            // result has one.
            holder.summary.setMaxLines(4);

            if (srObj.summary != null) {
                setSummaryText(holder.summary, srObj.summary);
            }
        }
        catch(Exception ex)
        {
            // Any exception is printed, and the row is still returned as far as it was filled.
            ex.printStackTrace();
        }

        return convertView;
    }
}
