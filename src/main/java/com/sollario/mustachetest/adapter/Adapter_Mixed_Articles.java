/*
 * Turns a mixed item list into pager pages: each Article becomes a no-access, web-view or regular
 * article fragment, and each Object[] pair becomes an interstitial advert fragment. Every fragment
 * built or instantiated is stored by position in the inherited registeredFragments map. The base
 * destroyItem clears that map again, so updateContent, updateFontSize and checkCanGoBack only
 * reach pages that are currently alive. Unknown item types and any failure produce a null page.
 */
package com.sollario.mustachetest.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.Fragment_Article_NoAccess;
import com.sollario.mustachetest.fragment.mustache.Fragment_Article;
import com.sollario.mustachetest.fragment.mustache.Fragment_Article_CXense;
import com.sollario.mustachetest.fragment.mustache.Fragment_Mustache;
import com.sollario.mustachetest.fragment.mustache.Fragment_MustacheInterstitial;
import com.sollario.mustachetest.object.MustacheInterstitial;

public class Adapter_Mixed_Articles extends Adapter_Mixed_Content {

    /**
     * Hides the base-class field of the same name; both constructors assign the same
     * MustacheApplication singleton to it.
     */
    protected MustacheApplication mApplication;
    /**
     * Copied into each interstitial fragment when it is created, so changing this field later does
     * not reach fragments that already exist.
     */
    public Listeners.Listener_MustacheAdvert mMustacheAdvertListener;

    public Adapter_Mixed_Articles(FragmentManager fm) {
        super(fm);
        mApplication = MustacheApplication.getInstance();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The state adapter may hand back a fragment it already holds without calling getItem, so
        // registering here keeps the map current in that case too.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Chooses the fragment class from the runtime type of mItems.get(position) and returns null
     * for any other type or on any exception.
     */
    @Override
    public Fragment getItem(int position) {
        try {
            Fragment fragment = null;
            Bundle args = new Bundle();
            Object object = mItems.get(position);

            if(object instanceof Article){
                Article article = (Article) object;
                // All three checks must pass to block access: for example, Protected true with
                // mArticlesRequiresLogin false still opens a normal article, whatever the
                // subscription state.
                if(article.Protected && mApplication.mArticlesRequiresLogin && !mApplication.mSubscriptionsHelper.canAccessArticles()){
                    fragment = new Fragment_Article_NoAccess();
                    Fragment_Article_NoAccess articleFragment = (Fragment_Article_NoAccess) fragment;
                    articleFragment.mArticle = article;
                }else{
                    // isEmpty catches a null parameter before equalsIgnoreCase runs, and the match
                    // ignores case, so "WebView" also selects the web-view fragment.
                    if(!TextUtils.isEmpty(article.parameter) && article.parameter.equalsIgnoreCase("webview")){
                        fragment = new Fragment_Article_CXense();
                        Fragment_Article_CXense articleFragment = (Fragment_Article_CXense) fragment;
                        articleFragment.mArticle = article;
                    }else{
                        fragment = new Fragment_Article();
                        Fragment_Article articleFragment = (Fragment_Article) fragment;
                        articleFragment.mArticle = article;
                    }
                }

                if (fragment != null) {
                    registeredFragments.put(position, fragment);
                }
                return fragment;
            }else if(object instanceof Object[]){
                try {
                    Object[] info = (Object[]) mItems.get(position);
                    // Index 0 only has to be non-null, while index 1 must be a
                    // MustacheInterstitial. An array shorter than two entries or a wrong type at
                    // index 1 throws, is caught below, and yields null.
                    if(info[0] != null && info[1] != null){
                        fragment = new Fragment_MustacheInterstitial();
                        Fragment_MustacheInterstitial mustacheFragment = (Fragment_MustacheInterstitial) fragment;
                        mustacheFragment.mMustacheAdvertListener = mMustacheAdvertListener;
                        mustacheFragment.mMustacheInterstitial = (MustacheInterstitial) info[1];

                        if (fragment != null) {
                            registeredFragments.put(position, fragment);
                        }
                        return fragment;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void updateContent() {
        try {
            int count = registeredFragments.size();
            if(count > 0){
                for(int i = 0; i < count; i++){
                    Fragment fragment = registeredFragments.valueAt(i);
                    if(fragment instanceof Fragment_Mustache){
                        Fragment_Mustache mustacheFragment = (Fragment_Mustache) fragment;
                        mustacheFragment.loadContent();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as updateContent but only for Fragment_Article pages; one failure
     * also ends the loop early.
     */
    public void updateFontSize() {
        try {
            int count = registeredFragments.size();
            if(count > 0){
                for(int i = 0; i < count; i++){
                    Fragment fragment = registeredFragments.valueAt(i);
                    if(fragment instanceof Fragment_Article){
                        Fragment_Article mustacheFragment = (Fragment_Article) fragment;
                        mustacheFragment.updateFontSize();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true, so an unregistered position (get returns null, instanceof fails) or any
     * non-web-view page allows going back. Only a Fragment_Article_CXense can answer false.
     */
    public boolean checkCanGoBack(int currentNo) {
        boolean canGoBack = true;
        try {
            Fragment fragment = registeredFragments.get(currentNo);
            if(fragment instanceof Fragment_Article_CXense){
                Fragment_Article_CXense mustacheFragment = (Fragment_Article_CXense) fragment;
                canGoBack = mustacheFragment.canGoBack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canGoBack;
    }

}
