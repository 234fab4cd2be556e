/*
 * Renders a section page from its Mustache template and turns article and publication links in the
 * page into app navigation. loadContent writes the section's articles into the mapped-sections map
 * held by the application's sections handler and renders that whole map. That map is shared, so
 * each load replaces the "Articles" entry for every section. Layout runs through the page's
 * calculatecontent function. It is called with the web view's size in density-independent pixels
 * when loading finishes, and with the window size after each orientation change.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.helper.MixedSectionsHandler;

import java.util.HashMap;

public class Fragment_Section extends Fragment_Mustache
{
    public Section mSection;
    /**
     * Static, so it is shared by all section fragments. Set in onActivityCreated, after the base
     * class has already called loadContent.
     */
    protected static String mArticlePrefix, mPublicationPrefix;
    /**
     * When set, article taps go to this listener instead of opening the article through the
     * application.
     */
    public Listeners.Listener_ArticleHandler mArticleHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            mArticlePrefix = getString(R.string.content_urlArticlePrefix);
            mPublicationPrefix = getString(R.string.content_urlPublicationPrefix);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        try {
            if (mSection != null) {
                HashMap<String, Object> sectionMap = ((MixedSectionsHandler) mMustacheApplication.mSectionsHandler).mMappedSections;
                String htmlTemplate = getTemplateString();
                if (!TextUtils.isEmpty(htmlTemplate)) {
                    if (!htmlTemplate.contains("{{#Articles}}")) {
                        // templates without an Articles loop address articles by 1-based index
                        HashMap<String, Article> map = new HashMap<String, Article>();
                        int index = 1;
                        // Keys are strings starting at 1, so the third article is stored under
                        // "3".
                        for(Article article: mSection.Articles){
                            map.put(Integer.toString(index), article);
                            index++;
                        }
                        sectionMap.put("Articles", map);
                    } else {
                        // A template with an Articles loop gets the list itself, so it can iterate
                        // over the articles in order.
                        sectionMap.put("Articles", mSection.Articles);
                    }

                    loadTemplate(htmlTemplate, sectionMap);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void pageFinished(WebView view, String url) {
        // Does not call super, so this sized call replaces the base class's recalculate call.
        try {
            if(isAdded()) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                double scale = (double)metrics.density;
                // The pixel size is divided by the screen density, so a 1080-pixel-wide view at
                // density 3.0 becomes 360.
                int webviewWidth = (int)(((double)mWebView.getWidth() / scale));
                int webviewHeight = (int)(((double)mWebView.getHeight() / scale));
                mWebView.loadUrl("javascript:calculatecontent(" + webviewWidth + "," + webviewHeight + ");");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected String getJavascriptInitialiser(String htmlTemplate){
        try {
            // On rotation the body is hidden, laid out again 200 ms later with the window size,
            // and shown after a further 500 ms, so the intermediate layout is never visible.
            htmlTemplate = htmlTemplate.replace("{{{JavascriptInit}}}", "window.addEventListener('orientationchange',function(){$(document.body).css({'visibility':'hidden'});setTimeout(function(){calculatecontent($(window).width(),$(window).height());setTimeout(function(){$(document.body).css({'visibility':'visible'}); console.log('Show the content again')},500)},200)});");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return htmlTemplate;
    }

    @Override
    protected boolean overrideUrl(WebView view, String url) {
        try {
            if (url.startsWith(mArticlePrefix)) {
                if (mSection != null) {
                    Article selectedArticle = null;
                    // The id is what remains after removing the prefix. It is compared with each
                    // article's MongoID ignoring case, and the first match is used.
                    String id = url.replace(mArticlePrefix, "");
                    if (mSection.Articles != null && mSection.Articles.size() > 0) {
                        for (Article art : mSection.Articles) {
                            if(art.MongoID.equalsIgnoreCase(id)) {
                                selectedArticle = art;
                                break;
                            }
                        }
                    }

                    if (selectedArticle != null) {
                        if(mArticleHandler == null) {
                            mMustacheApplication.loadArticle(getActivity(), selectedArticle);
                        }else{
                            mArticleHandler.articleRequested(selectedArticle);
                        }
                    }
                }

                // Article links are consumed even when no article matches, so the web view never
                // follows them.
                return true;
            } else if (url.startsWith(mPublicationPrefix)) {
                String id = url.replace(mPublicationPrefix, "");
                if (!TextUtils.isEmpty(id)) {
                    // An empty publication id is ignored, but the link is still consumed.
                    mMustacheApplication.loadPublication(getActivity(), id);
                }

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.overrideUrl(view, url);
    }

    @Override
    protected String getContentType() {
        return "Sections";
    }

    @Override
    protected String getContentName() {
        try {
            if(mSection != null) {
                // The section name chooses the flat plan, so each section can have its own
                // template. With no section, null is returned.
                return mSection.name;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
