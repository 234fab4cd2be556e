/*
 * Base for fragments that build their page from a Mustache HTML template and show it in a web
 * view. On activity creation it calls the subclass's loadContent, which normally fetches the
 * template through getTemplateString and passes it with the data to loadTemplate. loadTemplate
 * expands the app's own triple-brace markers and compiles the template, and renderContent loads
 * the result into the web view. getTemplateString looks up and keeps the flat plan, whose design
 * id names the cached config folder and the template file. loadTemplate and renderContent read
 * mFlatPlan and mConfigLocation, so they rely on getTemplateString having run first. When a page
 * finishes loading, the page's calculatecontent function is called.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.sollario.infinitypro.object.Article;
import com.sollario.mustachetest.fragment.Fragment_WebView;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.readersdk.utils.StaticUtils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.Random;

public abstract class Fragment_Mustache extends Fragment_WebView
{
    /**
     * Looked up from the subclass's content type and name on first use and then reused. A value
     * set from outside skips the lookup.
     */
    public AppConfig_FlatPlan mFlatPlan;
    /**
     * Folder of the current design under the app cache. Used as the base URL for rendered pages.
     */
    protected String mConfigLocation;
    /**
     * The last compiled template; renderContent executes whatever this holds.
     */
    protected Template mTemplate;

    /**
     * Static, so once loaded from preferences one id is shared by all instances.
     */
    protected static String mUniqueId;
    protected static final String FILE_UNIQUES = "uniqueIds", PREFS_UNIQUEID = "uniqueId";

    @Override
    protected void setupWebSettings() {
        super.setupWebSettings();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if(mMustacheApplication.mIsNightMode){
                // In night mode the root is painted black before content is loaded.
                rootView.setBackgroundColor(Color.BLACK);
            }
            loadContent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadUniqueId(){
        try {
            SharedPreferences sharedPreferences;
            sharedPreferences = getActivity().getSharedPreferences(FILE_UNIQUES, Context.MODE_PRIVATE);
            mUniqueId = sharedPreferences.getString(PREFS_UNIQUEID, null);
            // An id is created only when none is stored yet, and it is then saved, so later calls
            // return the same id.
            if(TextUtils.isEmpty(mUniqueId)){
                // timestamp in seconds followed by a nine-digit random number
                long currentTime = Math.round((System.currentTimeMillis()/1000));
                mUniqueId = Long.toString(currentTime);
                // Adding 100000000 to a value in 0..99999999 gives a number from 100000000 to
                // 199999999, so 42 becomes 100000042.
                int rnd = new Random().nextInt(100000000);
                rnd += 100000000;
                mUniqueId += Integer.toString(rnd);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(PREFS_UNIQUEID, mUniqueId);
                // commit writes synchronously, so the id is stored before it is used.
                editor.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void pageFinished(WebView view, String url) {
        super.pageFinished(view, url);
        try {
            recalculate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void recalculate(){
        try {
            // Skipped when the fragment is detached or has no web view, such as when a page
            // finishes after the fragment was removed.
            if(isAdded() && mWebView != null){
                mWebView.loadUrl("javascript:calculatecontent();");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void loadTemplate(String htmlTemplate, Object content) {
        try {
            if (!TextUtils.isEmpty(htmlTemplate)) {
                if(mMustacheApplication.mIsNightMode){
                    // Every occurrence of the design id in the template gains a -night suffix.
                    // With design id news, a reference to news.css becomes news-night.css.
                    htmlTemplate = htmlTemplate.replace(mFlatPlan.mDesignId, mFlatPlan.mDesignId + "-night");
                }

                // The app's own triple-brace markers are replaced before compiling. If they were
                // left in, Mustache would treat them as variables and, with the empty default,
                // output nothing for them.
                if (htmlTemplate.contains("{{{JavascriptInit}}}")) {
                    htmlTemplate = getJavascriptInitialiser(htmlTemplate);
                }

                if(htmlTemplate.contains("{{{UNIQUE_USER_ID}}}")) {
                    loadUniqueId();
                    htmlTemplate = htmlTemplate.replace("{{{UNIQUE_USER_ID}}}", mUniqueId);
                }

                try {
                    // defaultValue("") renders missing keys as empty text instead of failing the
                    // whole render.
                    mTemplate = Mustache.compiler().defaultValue("").compile(htmlTemplate);
                } catch (MustacheException mex) {
                    Log.w("Marlow", "Error parsing template: " + mex.getMessage());
                }

                if (mTemplate != null) {
                    renderContent(content);
                } else {
                    Log.e("Marlow", "problem with template");
                }
            } else {
                Log.e("Marlow", "html template is empty / null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    abstract public void loadContent();

    protected String getJavascriptInitialiser(String htmlTemplate) {
        // The page lays itself out 1 ms after the script runs, using the web view's measured size
        // in pixels, for example calculatecontent(1080, 1920).
        return htmlTemplate.replace("{{{JavascriptInit}}}", "setTimeout(function(){ calculatecontent(" + mWebView.getMeasuredWidth() + ", " + mWebView.getMeasuredHeight() + "); }, 1);");
    }

    protected void renderContent(final Object sectionContent) {
        try {
            String htmlString = mTemplate.execute(sectionContent);

            if (!TextUtils.isEmpty(htmlString)) {
                // Relative links in the page resolve against the design's cached config folder.
                String baseUrl = "file://" + mConfigLocation;
                if(sectionContent instanceof Article){
                    Article art = (Article)sectionContent;
                    // An article whose Video field contains the given player host gets that host
                    // as its base URL instead of the local folder.
                    if(!TextUtils.isEmpty(art.Video) && art.Video.contains("player.mediahost.example")){
                        baseUrl = "http://player.mediahost.example";
                    }
                }
                // The history URL is built from the design id.
                mWebView.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", "http://" + mFlatPlan.mDesignId + ".bodge");
            }
        } catch (MustacheException mex) {
            Log.w("Marlow", "Error rendering template: " + mex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected abstract String getContentType();

    protected abstract String getContentName();

    protected String getTemplateString() {
        try {
            if(mFlatPlan == null) {
                // The content type and name from the subclass choose which flat plan describes
                // this page.
                mFlatPlan = mMustacheApplication.getFlatPlan(getContentType(), getContentName());
            }

            if (mFlatPlan != null) {
                mConfigLocation = mMustacheApplication.mCacheDir + "/config/" + mFlatPlan.mDesignId + "/";
                File configFolder = new File(mConfigLocation);
                // If the cached folder is missing, nothing is loaded and null is returned, which
                // loadTemplate reports as an empty template.
                if (configFolder.exists()) {
                    String htmlTemplateString = StaticUtils.loadFileAsString(mMustacheApplication, mConfigLocation + "/" + mFlatPlan.mDesignId + ".html");
                    return htmlTemplateString;
                }else{
                    Log.e("Marlow", "Config folder not found");
                }
            } else {
                Log.e("Marlow", "Flatplan is null for " + getContentType());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
