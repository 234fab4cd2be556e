/*
 * Styles the reader popover pager's header with the app's colours. It can hide the toolbar through
 * a build flag, resolves strings through the application, and supplies Adapter_PopoverItems as the
 * page adapter. It also exposes the current popover and pager position, and forwards each page
 * update to an optional external OnPageChangeListener. The header, buttons, pager and popover list
 * are inherited fields, and this class only reads or styles them.
 */
package com.sollario.mustachetest.fragment.reader.subsection;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.adapter.Adapter_PopoverItems;
import com.sollario.readersdk.adapters.PopoverAdapter;
import com.sollario.readersdk.components.objects.Popover;
import com.sollario.readersdk.fragments.subsections.popovers.Fragment_ReaderPopover;

public class Fragment_Mixed_ReaderPopover extends Fragment_ReaderPopover {

    public ViewPager.OnPageChangeListener mListener;
    protected MustacheApplication application = MustacheApplication.getInstance();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try{
            int tintColour = application.mStyleHandler.getTintColour();
            int invertedTintColour = application.mStyleHandler.getInvertedTintColour();
            // The header starts with the tint pair and switches to the style set's header
            // background and foreground when mStyles exists.
            int headerBackgroundColour = tintColour, headerForegroundColour = invertedTintColour;
            if (application.mStyleHandler.mStyles != null) {
                headerBackgroundColour = application.mStyleHandler.mStyles.mHeaderBg;
                headerForegroundColour = application.mStyleHandler.mStyles.mHeaderFore;
            }

            //Header components UI Changes
            mPopoverCount.setTextColor(headerForegroundColour);
            // The setTextColor calls below replace the text colours that setButtonColouration
            // sets, so only its background drawables remain.
            setButtonColouration(mButtonNext, headerForegroundColour, headerBackgroundColour);
            setButtonColouration(mButtonPrevious, headerForegroundColour, headerBackgroundColour);

            //Selector text colours for the navigation buttons
            mButtonNext.setTextColor(application.mStyleHandler.selectorText(headerForegroundColour, headerBackgroundColour));
            mButtonPrevious.setTextColor(application.mStyleHandler.selectorText(headerForegroundColour, headerBackgroundColour));

            //Build flag to disable the action toolbar on the popover fragment
            if(mToolBar!=null) {
                // A true resource flag hides the toolbar with GONE, so it also takes no layout
                // space. With no toolbar the flag is not read.
                boolean disableToolbar = this.getResources().getBoolean(R.bool.buildFlag_disableReaderPopoverToolbar);
                if(disableToolbar){
                    mToolBar.setVisibility(View.GONE);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    protected void setButtonColouration(Button button, int normalFgColour, int normalBgColour){
        try{
            // The four-argument selector receives the foreground first and then the background
            // colour three times.
            button.setTextColor(application.mStyleHandler.selectorText(normalFgColour, normalBgColour, normalBgColour, normalBgColour));

            Drawable bg = application.mStyleHandler.selectorBackgroundColor(normalBgColour, normalFgColour);

            // View.setBackground exists only from API 16, so older devices use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                button.setBackgroundDrawable(bg);
            } else {
                button.setBackground(bg);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected String getTranslatedString(int stringGot){

        String result;

        try{
            result = application.getTranslatedString(stringGot);
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure in the application's lookup falls back to the inherited string lookup.
            result = super.getTranslatedString(stringGot);
        }

        return result;
    }

    public Popover getCurrentPopover(){
        try{
            if(mPopovers != null && mPopovers.size() > 0){
                // The pager's current item is used as an index into mPopovers. A null or empty
                // list returns null, and so does an index error or a null pager, because the catch
                // returns null.
                int position = mPager.getCurrentItem();
                return mPopovers.get(position);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    public int getCurrentPosition(){
        // -1 means there is no pager.
        int position = -1;
        try{
            if(mPager != null){
                position = mPager.getCurrentItem();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return position;
    }

    @Override
    protected PopoverAdapter getPopoverAdapter() {
        return new Adapter_PopoverItems(getChildFragmentManager());
    }

    @Override
    protected void updatePage(int position){
        super.updatePage(position);
        try{
            if (mListener!=null){
                // Only onPageSelected is forwarded, after the inherited update has finished. The
                // scroll callbacks of mListener are never called from here.
                mListener.onPageSelected(position);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
