/*
 * Renders an interstitial page through the inherited template machinery, or skips the page when
 * there is nothing to show. loadContent decides whether the page is empty and records the result
 * in mIsEmpty. The skip happens at once if the page is already visible. Otherwise it happens when
 * setUserVisibleHint later reports the page visible, so a page preloaded off screen does not skip
 * early.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.text.TextUtils;

import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.MustacheInterstitial;

/**
 * Interstitial page between articles ("ArticleInterstitial" flat plan) or sections
 * ("SectionInterstitial"), rendered from the plan's template. A page with nothing to show (no plan
 * or template) asks the pager to move on through mMustacheAdvertListener once it is the page on
 * screen.
 */
public class Fragment_MustacheInterstitial extends Fragment_Mustache {

    public MustacheInterstitial mMustacheInterstitial;
    public Listeners.Listener_MustacheAdvert mMustacheAdvertListener;

    /**
     * Stays false until loadContent has run with an interstitial set; only after that can
     * setUserVisibleHint trigger a skip.
     */
    protected boolean mIsEmpty = false;

    @Override
    public void loadContent() {
        try {
            if (mMustacheInterstitial != null) {
                String template = getTemplateString();
                mIsEmpty = TextUtils.isEmpty(template);
                if (!mIsEmpty) {
                    loadTemplate(template, mMustacheInterstitial);
                } else if (getUserVisibleHint()) {
                    skipPage();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // Called when the page comes on or goes off screen. An empty page that has already
            // loaded asks to move on as soon as it becomes visible.
            if (isVisibleToUser && mIsEmpty) {
                skipPage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void skipPage() {
        if (mMustacheAdvertListener != null) {
            mMustacheAdvertListener.changePageCommand();
        }
    }

    @Override
    protected String getContentType() {
        // A null interstitial counts as a section interstitial.
        if (mMustacheInterstitial != null && mMustacheInterstitial.isArticle) {
            return "ArticleInterstitial";
        }
        return "SectionInterstitial";
    }

    @Override
    protected String getContentName() {
        return "Default";
    }
}
