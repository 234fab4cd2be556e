/*
 * Builds one shared click listener for navigation-menu views and routes each click by the object
 * stored in the view's tab tag. A tab item, or a tab content with one of four allowed actions,
 * yields an action string. That action is dispatched to a matching application screen, then the
 * drawers are closed and tab-item clicks are tracked. With no action, a Section tag goes to
 * mSectionClickListener, an Article is opened, and anything else is handled as a tab switch
 * through mMenuHandler. The section, zones, weather and menu-handler fields are public and read at
 * click time, so the owner can fill them in after construction.
 */
package com.sollario.mustachetest.component.helper;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinitypro.object.Article;
import com.sollario.infinitypro.object.Section;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabContent;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;

public class MixedNavigationHelper {

    /**
     * Used for every dispatched action; its mContext is the context handed to the screens, except
     * articles, which open with the clicked view's own context.
     */
    public MustacheApplication mApplication;
    /**
     * Menu views share this listener; it reads the view's R.id.tag_navigationMenu_tab tag on every
     * click.
     */
    public View.OnClickListener mNavigationClickListener;
    /**
     * Receives the click when the tag is a Section; while null, such clicks are ignored.
     */
    public View.OnClickListener mSectionClickListener;
    /**
     * Passed to the zone selector; while null, the "zones" action does nothing.
     */
    public Listeners.Listener_Zones mZonesListener;
    /**
     * Closes drawers after actions and articles, and loads or highlights tabs; each use is
     * null-checked.
     */
    public MenuHandler mMenuHandler;
    /**
     * Called for the "weather" action without a null check, so it must be set before such an item
     * can be clicked.
     */
    public View.OnClickListener mWeatherClickListener;

    public MixedNavigationHelper(MustacheApplication application) {
        try {
            mApplication = application;

            mNavigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // All values start empty, so an unrecognised tag leaves action empty and
                        // falls through to the Section, Article or tab branches below.
                        String action = "", meta = "", meta2 = "", meta3 = "",
                                presStyle = "", url = "";
                        Object tabObject = view.getTag(R.id.tag_navigationMenu_tab);
                        if (tabObject instanceof AppConfig_MenuTabItem) {
                            AppConfig_MenuTabItem tab = (AppConfig_MenuTabItem) tabObject;
                            action = tab.mAction;
                            meta = tab.mMeta;
                            meta2 = tab.mMeta2;
                            meta3 = tab.mMeta3;
                            presStyle = tab.mPresentationStyle;
                            url = tab.mUrl;
                        } else if(tabObject instanceof AppConfig_MenuTabContent){
                            AppConfig_MenuTabContent tab = (AppConfig_MenuTabContent) tabObject;
                            if(tab.mAction.equalsIgnoreCase("favourites") ||
                                    tab.mAction.equalsIgnoreCase("settings") ||
                                    tab.mAction.equalsIgnoreCase("openurl") ||
                                    tab.mAction.equalsIgnoreCase("subscriptions")){
                                action = tab.mAction;
                                meta = tab.mMeta;
                            }
                        }

                        // Action names match case-insensitively, except "supplements" and
                        // "supplementsvulcan", which use equals and must match exactly.
                        if (!TextUtils.isEmpty(action)) {
                            //Perform Action
                            if (action.equalsIgnoreCase("openurl")) {
                                // Uses the tab item's url field rather than meta.
                                mApplication.openUrl(mApplication.mContext, url);
                            } else if (action.equalsIgnoreCase("share")) {
                                mApplication.share(mApplication.mContext);
                            } else if (action.equalsIgnoreCase("feedback")) {
                                mApplication.sendFeedback(mApplication.mContext, url, meta2, meta3);
                            } else if (action.equalsIgnoreCase("readerbookmarks")) {
                                // An empty meta falls back to the default publication's guid; if
                                // the default is not an AppConfig_Publication, meta stays empty
                                // and is passed on as is.
                                if (TextUtils.isEmpty(meta)) {
                                    Object pub = mApplication.getDefaultPublication();
                                    if (pub instanceof AppConfig_Publication) {
                                        meta = ((AppConfig_Publication) pub).mPublicationGuid;
                                    }
                                }
                                mApplication.showBookmarks(mApplication.mContext, meta);
                            } else if (action.equalsIgnoreCase("readersearch")) {
                                // Unlike bookmarks and archive, search replaces meta with the
                                // default publication's guid whenever one is available, ignoring
                                // the tab's own meta.
                                Object pub = mApplication.getDefaultPublication();
                                if (pub instanceof AppConfig_Publication) {
                                    meta = ((AppConfig_Publication) pub).mPublicationGuid;
                                }
                                mApplication.showReaderSearch(mApplication.mContext, meta);
                            } else if (action.equalsIgnoreCase("myaccount")) {
                                //No action for the account entry
                            } else if (action.equalsIgnoreCase("epaper")) {
                                mApplication.loadPublication(mApplication.mContext, meta);
                            } else if (action.equalsIgnoreCase("weather")) {
                                mWeatherClickListener.onClick(view);
                            } else if (action.equalsIgnoreCase("settings") || action.equalsIgnoreCase("opensettings")) {
                                mApplication.showSettings(mApplication.mContext);
                            } else if (action.equalsIgnoreCase("favourites")) {
                                mApplication.showFavourites(mApplication.mContext);
                            } else if (action.equalsIgnoreCase("search")) {
                                mApplication.showArticleSearch(mApplication.mContext);
                            } else if (action.equalsIgnoreCase("webView")) {
                                // meta holds either a URL or raw HTML; a value starting with
                                // "http" (which also covers "https") opens as a page, anything
                                // else is rendered as HTML, and the same string is passed as both
                                // arguments. An empty meta does nothing.
                                if (!TextUtils.isEmpty(meta)) {
                                    if (meta.startsWith("http")) {
                                        //Load URL
                                        mApplication.openWebBrowser(mApplication.mContext, meta, meta, presStyle);
                                    } else {
                                        //Load HTML
                                        mApplication.openHtmlContent(mApplication.mContext, meta, meta, presStyle);
                                    }
                                }
                            } else if (action.equalsIgnoreCase("zones")) {
                                if (mZonesListener != null) {
                                    mApplication.mZoneHelper.showZonesSelector(mApplication.mContext, mZonesListener);
                                }
                            } else if (action.equalsIgnoreCase("archive")) {
                                if (TextUtils.isEmpty(meta)) {
                                    Object pub = mApplication.getDefaultPublication();
                                    if (pub instanceof AppConfig_Publication) {
                                        meta = ((AppConfig_Publication) pub).mPublicationGuid;
                                    }
                                }
                                mApplication.showArchive(mApplication.mContext, true, meta);
                            } else if (action.equalsIgnoreCase("mydownloads") || action.equalsIgnoreCase("downloads")) {
                                mApplication.showDownloads(mApplication.mContext);
                            } else if (action.equalsIgnoreCase("subscriptions")) {
                                mApplication.showLogin(mApplication.mContext,null, 1011);
                            } else if (action.equals("supplements")) {
                                mApplication.showSupplements(mApplication.mContext);
                            } else if (action.equals("supplementsvulcan")) {
                                mApplication.showSupplementsVulcan(mApplication.mContext, true);
                            }
                            //Close Drawers
                            if (mMenuHandler != null) {
                                mMenuHandler.closeDrawers();
                            }
                            //Track
                            if (mApplication.mUsesTracking && tabObject instanceof AppConfig_MenuTabItem) {
                                AppConfig_MenuTabItem tab = (AppConfig_MenuTabItem) tabObject;
                                mApplication.mTrackingHelper.trackMenuItemClicked(tab);
                            }
                        } else if (tabObject instanceof Section) {
                            if (mSectionClickListener != null) {
                                mSectionClickListener.onClick(view);
                            }
                        } else if (tabObject instanceof Article) {
                            mApplication.loadArticle(view.getContext(), (Article) tabObject);
                            if (mMenuHandler != null) {
                                mMenuHandler.closeDrawers();
                            }
                        } else {
                            //TAB:
                            Object recycleObj = view.getTag(R.id.tag_navigationMenu_recyclerView);
                            // Any other tag is handled as a menu tab content. The view may carry a
                            // RecyclerView to load the tab into and, separately, the ViewGroup of
                            // tab headers where it becomes active; each step is skipped when its
                            // tag is missing.
                            if (recycleObj instanceof RecyclerView) {
                                if (mMenuHandler != null) {
                                    mMenuHandler.loadTab((RecyclerView) recycleObj, (AppConfig_MenuTabContent) tabObject);
                                }
                            }
                            Object tabGroup = view.getTag(R.id.tag_navigationMenu_tabGroup);
                            if (tabGroup instanceof ViewGroup) {
                                if (mMenuHandler != null) {
                                    mMenuHandler.setActiveTab((ViewGroup) tabGroup, view);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure during a click is printed, and the rest of that click is
                        // dropped.
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
