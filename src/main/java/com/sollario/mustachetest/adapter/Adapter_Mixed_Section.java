/*
 * Builds the page fragments for a pager of mixed section content. Each entry in mItems is an
 * Object array with a flat plan at index 0 and the page object (Section, Article or
 * MustacheInterstitial) at index 1. getItem picks and fills a fragment by the page object's type
 * and records it in registeredFragments under its position. updateContent later walks those
 * recorded fragments, pushes the current page objects into them and reloads them. getPageTitle
 * uses the section name when the page is a Section.
 */
package com.sollario.mustachetest.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.fragment.Fragment_Article_NoAccess;
import com.sollario.mustachetest.fragment.mustache.Fragment_Article;
import com.sollario.mustachetest.fragment.mustache.Fragment_MustacheInterstitial;
import com.sollario.mustachetest.fragment.mustache.Fragment_Section;
import com.sollario.mustachetest.fragment.mustache.Fragment_SectionHome;
import com.sollario.mustachetest.object.MustacheInterstitial;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;

public class Adapter_Mixed_Section extends Adapter_Mixed_Content {

    public Listeners.Listener_MustacheAdvert mMustacheAdvertListener;
    public Listeners.Listener_ArticleHandler mArticleHandler;

    /**
     * When true, position 0 becomes a section home page whatever its item holds.
     */
    public boolean mHasHomePage;

    public Adapter_Mixed_Section(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment newFragment = null;
        try {
            Object[] itemAtPosition = (Object[])mItems.get(position);
            Object pageObject = itemAtPosition[1];

            // The home check runs before the type checks, so with the flag set the item at
            // position 0 is never read for its type.
            if (position == 0 && mHasHomePage) {
                newFragment = new Fragment_SectionHome();
                ((Fragment_SectionHome)newFragment).mArticleHandler = mArticleHandler;

            } else {
                if (pageObject instanceof Section) {
                    newFragment = new Fragment_Section();
                    ((Fragment_Section)newFragment).mArticleHandler = mArticleHandler;
                    ((Fragment_Section)newFragment).mSection = (Section) pageObject;
                    ((Fragment_Section)newFragment).mFlatPlan = (AppConfig_FlatPlan) itemAtPosition[0];
                } else if(pageObject instanceof Article) {
                    Article articleObject = (Article) pageObject;

                    // A protected article gets the no-access fragment only when login is required
                    // for articles and the subscriptions helper denies access; otherwise the full
                    // article fragment is built with its flat plan.
                    if (articleObject.Protected && mApplication.mArticlesRequiresLogin && !mApplication.mSubscriptionsHelper.canAccessArticles()) {
                        newFragment = new Fragment_Article_NoAccess();
                        ((Fragment_Article_NoAccess)newFragment).mArticle = articleObject;

                    } else {
                        newFragment = new Fragment_Article();
                        ((Fragment_Article) newFragment).mArticle = articleObject;
                        ((Fragment_Article) newFragment).mFlatPlan = (AppConfig_FlatPlan) itemAtPosition[0];
                    }

                } else if(pageObject instanceof MustacheInterstitial) {
                    newFragment = new Fragment_MustacheInterstitial();
                    ((Fragment_MustacheInterstitial) newFragment).mMustacheAdvertListener = mMustacheAdvertListener;
                    ((Fragment_MustacheInterstitial) newFragment).mMustacheInterstitial = (MustacheInterstitial)itemAtPosition[1];
                }
            }

            // A page object of any other type leaves newFragment null, so nothing is registered
            // and null is returned.
            if (newFragment != null)
                registeredFragments.put(position, newFragment);

        } catch (Exception e) {
            e.printStackTrace();
            // A malformed item or an out-of-range position lands here, for example a
            // ClassCastException when index 0 is not a flat plan, and the pager gets null.
            newFragment = null;
        }

        return newFragment;
    }

    @Override
    public void updateContent() {
        super.updateContent();
        try {
            int viewPagerSize = registeredFragments.size();

            //Iterate through current fragments and check for null
            if(viewPagerSize > 0) {
                Fragment selectedFragment = null;
                for (int i = 0; i < viewPagerSize; i++) {
                    // registeredFragments is keyed by pager position, so keyAt turns loop index i
                    // into the position used to look up the matching item.
                    int position = registeredFragments.keyAt(i);

                    //get any currently created fragments and update content
                    selectedFragment = registeredFragments.get(position);
                    if (selectedFragment != null) {

                        Object[] itemAtPosition = (Object[])mItems.get(position);
                        Object pageObject = itemAtPosition[1];

                        //Check object types
                        if (selectedFragment instanceof Fragment_Section) {
                            // A fragment that is both a Fragment_Section and a
                            // Fragment_SectionHome keeps its own section and is only reloaded.
                            if (!(selectedFragment instanceof Fragment_SectionHome))
                                ((Fragment_Section) selectedFragment).mSection = (Section) pageObject;

                            ((Fragment_Section) selectedFragment).loadContent();

                        } else if (selectedFragment instanceof Fragment_Article) {
                            ((Fragment_Article) selectedFragment).mArticle = (Article) pageObject;
                            ((Fragment_Article) selectedFragment).loadContent();
                        } else if(selectedFragment instanceof Fragment_Article_NoAccess) {
                            ((Fragment_Article_NoAccess) selectedFragment).mArticle = (Article) pageObject;
                            ((Fragment_Article_NoAccess) selectedFragment).loadContent();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // One try wraps the whole loop, so a single failure stops the update of every fragment
            // after it, such as a registered position no longer present in mItems.
            e.printStackTrace();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try {
            Object[] itemAtPosition = (Object[])mItems.get(position);
            Object pageObject = itemAtPosition[1];
            if (pageObject instanceof Section) {
                Section pageSection = (Section)pageObject;
                return pageSection.name;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Articles, interstitials and failed lookups all fall back to the superclass title.
        return super.getPageTitle(position);
    }
}
