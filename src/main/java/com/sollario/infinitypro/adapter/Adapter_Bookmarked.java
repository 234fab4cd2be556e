/*
 * Adapter for bookmarked articles: it reads the headline and image from Article entries in the
 * saved-content list and uses the header foreground colour for highlights in content editions.
 */
package com.sollario.infinitypro.adapter;

import android.util.SparseIntArray;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.object.Article;

public class Adapter_Bookmarked extends Adapter_Basic_SavedContent {

    public Adapter_Bookmarked(InfinityProApplication _application){
        super(_application);
        mSelected = new SparseIntArray();
    }

    @Override
    protected String getContentTitle(Object savedContent) {
        try{
            // Entries that are not Articles give a null title and a null image.
            if(savedContent instanceof Article) return ((Article)savedContent).Headline;}
        catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    @Override
    protected String getContentImage(Object savedContent) {
        try{
            if(savedContent instanceof Article) return ((Article)savedContent).Image;}
        catch(Exception ex){ex.printStackTrace();}
        return null;
    }

    @Override
    protected int getHighlightColour(){
        try{
            if(application.mStyleHandler.mStyles != null)
                return application.mStyleHandler.mStyles.mHeaderFore;
            // Without loaded styles this returns -1 rather than the base class's white; the base
            // result is used only when reading styles throws.
            return -1;
        }catch(Exception ex){ex.printStackTrace();
        }
        return super.getHighlightColour();
    }
}
