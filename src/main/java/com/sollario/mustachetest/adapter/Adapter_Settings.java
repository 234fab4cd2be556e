/*
 * Renders a flat settings menu from AppConfig_MenuItem entries using three kinds of row: headers
 * with an icon, version rows, and plain rows. getItemViewType picks the kind from the item's type
 * string, and getLayout and onCreateViewHolder turn that into a layout and a holder.
 * onBindViewHolder then fills in the title, colours and the extra for that kind. Every row shares
 * mItemClickListener and stores its menu item in the R.id.metaItem tag, so a click listener can
 * read the item back from the clicked view.
 */
package com.sollario.mustachetest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.component.helper.ImageHandler;
import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;

import java.util.ArrayList;

public class Adapter_Settings extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    //region ---- Variables ----
    public ArrayList<AppConfig_MenuItem> mItems;
    /**
     * Attached only in onCreateViewHolder, so it must be set before rows are created to reach
     * them.
     */
    public View.OnClickListener mItemClickListener;
    protected LayoutInflater mLayoutInflater;
    protected ImageHandler mImageHandler;
    /**
     * Compared by reference, so only that exact object is highlighted, not an equal copy.
     */
    public AppConfig_MenuItem mSelectedItem;
    /**
     * Background colour for the selected row.
     */
    public int mHighlightColour;
    //endregion


    //region ---- Constructor ----
    public Adapter_Settings(Context context)
    {
        try
        {
            mLayoutInflater = LayoutInflater.from(context);
            // The application's static image handler is read once, here, and used for header
            // icons.
            mImageHandler = MustacheApplication.mImageHandler;
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
    //endregion


    //region ---- Methods ----
    //region ---- Recycler Methods ----
    @Override
    public int getItemViewType(int position)
    {
        try
        {
            AppConfig_MenuItem item = mItems.get(position);

            // The match ignores case, so "SettingsHeader" gives type 1.
            if ("settingsHeader".equalsIgnoreCase(item.type))
            {
                return 1;
            }
            else if ("app-version".equalsIgnoreCase(item.type) || "dev-version".equalsIgnoreCase(item.type))
            {
                // "app-version" and "dev-version" in any case give type 2, the version row.
                return 2;
            }
        }
        catch(Exception ex) {ex.printStackTrace();}

        // Other types, and failures such as a null item, fall back to the base adapter's default
        // type, 0.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder = null;

        try
        {
            // getLayout maps the same type numbers that choose the holder below, so the layout and
            // the holder stay paired.
            View view = mLayoutInflater.inflate(getLayout(viewType), parent, false);

            if (mItemClickListener != null)
                view.setOnClickListener(mItemClickListener);

            // Types other than 1 and 2 get a plain SettingViewHolder.
            if (viewType == 1)
            {
                holder = new SettingsHeaderViewHolder(view);
            }
            else if (viewType == 2)
            {
                holder = new SettingsVersionViewHolder(view);
            }
            else
            {
                holder = new SettingViewHolder(view);
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return holder;
    }

    protected int getLayout(int viewType)
    {
        // The basic layout serves every type except 1 and 2.
        int item = R.layout.card_setting_basic;

        if (viewType == 1)
            item = R.layout.card_setting_header;
        else if(viewType==2)
            item = R.layout.card_setting_version;

        return item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        try
        {
            AppConfig_MenuItem menuItem = mItems.get(position);

            if (menuItem != null)
            {
                // Header and version holders both extend SettingViewHolder, so every row kind gets
                // its title, tag and colours set here.
                if (holder instanceof SettingViewHolder)
                {
                    SettingViewHolder settingHolder = (SettingViewHolder) holder;

                    settingHolder.mTitle.setText(menuItem.text);
                    settingHolder.itemView.setTag(R.id.metaItem, menuItem);

                    // A row is highlighted only if it is the selected object and its action is not
                    // "donothing" or "none". Otherwise it gets its own bgcolor, which also clears
                    // a highlight left on a recycled row.
                    if (menuItem == mSelectedItem && !menuItem.action.equals("donothing") && !menuItem.action.equals("none"))
                    {
                        settingHolder.itemView.setBackgroundColor(mHighlightColour);
                    }
                    else
                    {
                        settingHolder.itemView.setBackgroundColor(menuItem.bgcolor);
                    }

                    // A zero textcolor leaves the current text colour, which may come from the
                    // layout or from a previous bind of this holder.
                    if (menuItem.textcolor != 0)
                    {
                        settingHolder.mTitle.setTextColor(menuItem.textcolor);
                    }

                    // The icon or version text is set only when meta is non-empty; an empty meta
                    // leaves what the holder showed before.
                    if (!TextUtils.isEmpty(menuItem.meta))
                    {
                        if (holder instanceof SettingsHeaderViewHolder)
                        {
                            SettingsHeaderViewHolder headerViewHolder = (SettingsHeaderViewHolder) holder;

                            // The view is tagged with meta before loading, in case the image
                            // handler uses it.
                            headerViewHolder.mIcon.setTag(menuItem.meta);
                            // A non-zero iconcolor chooses the overload that is given that colour;
                            // otherwise the boolean overload is called with false.
                            if (menuItem.iconcolor != 0)
                            {
                                mImageHandler.loadImage(headerViewHolder.mIcon, menuItem.meta, menuItem.iconcolor);
                            }
                            else
                            {
                                mImageHandler.loadImage(headerViewHolder.mIcon, menuItem.meta, false);
                            }
                        }
                        else if (holder instanceof SettingsVersionViewHolder)
                        {
                            SettingsVersionViewHolder versionHolder = (SettingsVersionViewHolder) holder;

                            // Version rows show meta as their text, in the item's textcolor even
                            // when that is zero.
                            versionHolder.mVersion.setText(menuItem.meta);
                            versionHolder.mVersion.setTextColor(menuItem.textcolor);
                        }
                    }
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    @Override
    public int getItemCount()
    {
        int items = 0;

        try
        {
            // A null item list yields zero rows.
            if (mItems!=null)
                items = mItems.size();
        }
        catch (Exception ex) { ex.printStackTrace();}

        return items;
    }
    //endregion
    //endregion


    //region ---- ViewHolders ----
    protected static class SettingViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mTitle;


        public SettingViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                // Found in each row layout through the shared R.id.title id, so subclasses inherit
                // the title lookup.
                mTitle = (TextView) itemView.findViewById(R.id.title);
            }
            catch (Exception ex) { ex.printStackTrace();}
        }
    }

    protected static class SettingsHeaderViewHolder extends SettingViewHolder
    {
        public ImageView mIcon;

        public SettingsHeaderViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                // Icon view that a header row loads from meta.
                mIcon = (ImageView) itemView.findViewById(R.id.settingHeader_image);
            }
            catch (Exception ex) { ex.printStackTrace();}
        }
    }

    protected static class SettingsVersionViewHolder extends SettingViewHolder
    {
        public TextView mVersion;

        public SettingsVersionViewHolder(View itemView)
        {
            super(itemView);

            try
            {
                // Text view that a version row fills from meta.
                mVersion = (TextView) itemView.findViewById(R.id.version);
            }
            catch (Exception ex) { ex.printStackTrace();}
        }
    }
    //endregion
}
