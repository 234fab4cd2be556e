/*
 * Shows the feed as a section list: loadTemplate reveals the activity's social media bar and
 * creates the list fragment. refreshClicked reports the refresh and then refreshes that fragment.
 * The drawer stays locked because usesNavigationDrawer is left false.
 */
package com.sollario.infinitypro.component.helper.mainactivity;

import android.view.View;

import com.sollario.infinitypro.activity.MainActivity;
import com.sollario.infinitypro.fragment.Fragment_SectionList;

/**
 * Content handler of the feed templates: the sections of the feed, each opening its articles.
 */
public class Content_SectionsHandler extends ContentHandler {

    public Content_SectionsHandler(MainActivity _mainActivity) {
        super(_mainActivity);
    }

    @Override
    public void loadTemplate(String templateName) {
        try {
            // The container may be absent from the layout, hence the null check.
            if (mActivity.mSocialMediaContainer != null) {
                mActivity.mSocialMediaContainer.setVisibility(View.VISIBLE);
            }
            mContentFragment = new Fragment_SectionList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshClicked() {
        super.refreshClicked();
        // This relies on loadTemplate having created the fragment. When it is null, the call
        // throws and is caught, so the press only reaches tracking.
        try {
            ((Fragment_SectionList) mContentFragment).refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
