/*
 * Builds the settings screen and opens the detail screen for a tapped item. The list comes from
 * the app config's menu items, or from built-in defaults when there are none. Notifications,
 * reorder and version rows are then appended when missing. loadSetting picks a load method by the
 * item's action string, ignoring case. Each load method either starts a new
 * Activity_Mixed_FragmentHolderPro that hosts the fragment class by name (phones) or swaps a
 * fragment into the child container beside the list (tablets). mFragment records the detail
 * fragment on show, so the next swap or blank load can remove it. When started with a selected
 * setting, onCreate opens it at once and, on phones, finishes itself.
 */
package com.sollario.mustachetest.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Consts;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.fragment.Fragment_WebView;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_ClearCache;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_ClearContent;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_ForceDeleteEditions;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_NightMode;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_Notifications;
import com.sollario.mustachetest.fragment.setting.Fragment_Setting_SectionsZones;
import com.sollario.mustachetest.fragment.setting.Fragment_SettingsList;
import com.sollario.readersdk.utils.StaticUtils;

import java.util.ArrayList;

public class Activity_Mixed_Settings extends Activity_Mixed_FragmentHolderPro
{
    /**
     * Intent extra key; onCreate reads its value back as a Parcelable AppConfig_MenuItem.
     */
    public static final String ARGS_SELECTED_SETTING = "selectedSetting";

    /**
     * Recreated on every loadContent call; the click listener reaches into its adapter to move the
     * tablet selection highlight.
     */
    protected Fragment_SettingsList mSettingsList;
    /**
     * Detail fragment currently in childFragmentContainer on tablets, or null when none has been
     * added or restored.
     */
    protected Fragment_MustacheBasic mFragment;
    protected MustacheApplication mApplication = MustacheApplication.getInstance();
    /**
     * Item passed in under ARGS_SELECTED_SETTING; it stays null when the activity is started
     * without it.
     */
    protected AppConfig_MenuItem mSelectedItem;
    /**
     * One listener shared by all list rows; it is built in onCreate before loadContent runs, so
     * the list always receives a non-null listener.
     */
    protected View.OnClickListener mItemClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The tapped row carries its menu item as a view tag under R.id.metaItem; a row with
            // any other tag, or none, is ignored.
            mItemClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Object tag = view.getTag(R.id.metaItem);
                        if(tag instanceof AppConfig_MenuItem)
                        {
                            AppConfig_MenuItem menuItem = (AppConfig_MenuItem)tag;
                            // Rows with action "donothing" or "none", such as the version rows
                            // built in loadContent, neither load anything nor change the
                            // highlight.
                            if(!menuItem.action.equalsIgnoreCase("donothing") && !menuItem.action.equalsIgnoreCase("none"))
                            {
                                loadSetting(menuItem);

                                //Only on tablets, where the list shows the selection
                                if(!StaticUtils.isPhone(view.getContext()))
                                {
                                    boolean openUrl = menuItem.action.equalsIgnoreCase("openurl");
                                    boolean feedback = menuItem.action.equalsIgnoreCase("feedback");
                                    boolean privacy = "privacy".equalsIgnoreCase(menuItem.type);
                                    // && binds tighter than ||, so this reads (!openUrl &&
                                    // !feedback) || (openUrl && privacy). Rows whose result shows
                                    // beside the list get highlighted. Example: action "openurl"
                                    // with type "privacy" gives false || true, so it highlights.
                                    // Action "feedback" gives false || false, so the previous
                                    // highlight stays.
                                    if(!openUrl && !feedback
                                            || (openUrl && privacy))
                                    {
                                        // notifyDataSetChanged makes the adapter rebind its rows
                                        // so the new selection is drawn.
                                        mSettingsList.mSettingsAdapter.mSelectedItem = menuItem;
                                        mSettingsList.mSettingsAdapter.notifyDataSetChanged();
                                    }

                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };

            //Load bundle data
            Bundle extras = getIntent().getExtras();
            // getExtras returns null when the intent was started without extras.
            if(extras != null)
            {
                if(extras.containsKey(ARGS_SELECTED_SETTING))
                {
                    mSelectedItem = extras.getParcelable(ARGS_SELECTED_SETTING);
                }
            }

            //Adopt a detail fragment restored with saved state, so the next load removes it
            Object restored = getSupportFragmentManager().findFragmentById(R.id.childFragmentContainer);
            // On a first launch nothing is in the container, so instanceof is false and mFragment
            // stays null.
            if(restored instanceof Fragment_MustacheBasic)
            {
                mFragment = (Fragment_MustacheBasic)restored;
            }

            //Load Ui
            loadContent();

            //Load Selected Settings
            if(mSelectedItem != null)
            {
                loadSetting(mSelectedItem);

                // On phones the setting has already been opened in its own activity or handed off
                // externally, so this screen is not kept. Phones are checked here with
                // mApplication.isPhone, while the load methods use StaticUtils.isPhone.
                if(mApplication.isPhone)
                {
                    finish();
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Action strings are matched ignoring case; for example "Sections" and "reorder" both reach
     * loadReorder. Any action not listed falls through to loadBlank, which empties the detail
     * pane. Exceptions are printed and the tap is otherwise dropped.
     */
    protected void loadSetting(AppConfig_MenuItem menuItem)
    {
        try
        {
            //PreLoad Ui
            if (menuItem.action.equalsIgnoreCase("daynightmode"))
            {
                loadDayNightMode();
            } else if (menuItem.action.equalsIgnoreCase("openurl"))
            {
                // Only privacy links are shown in the in-app web view, which needs a connection.
                // When offline, a toast is shown and the current detail pane is left as it was.
                boolean privacy = "privacy".equalsIgnoreCase(menuItem.type);
                if (privacy)
                {
                    //Load Web wrapper
                    if(StaticUtils.isConnected(this))
                    {
                        loadAsWebView(menuItem);
                    }
                    else
                    {
                        Toast.makeText(this, mApplication.getTranslatedString(getString(R.string.No_Internet_Connection)), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    //Load default handling
                    MustacheApplication.getInstance().openUrl(this, menuItem.url);
                }
            } else if (menuItem.action.equalsIgnoreCase("feedback"))
            {
                // The feedback target comes from the item's url, with a translated title and an
                // empty string as the last argument.
                mApplication.sendFeedback(this, menuItem.url, mApplication.mTranslationsHelper.getTranslation(R.string.feedback_title_reader), "");
            }
            else if (menuItem.action.equalsIgnoreCase("notifications"))
            {
                loadNotifications();
            }
            else if (menuItem.action.equalsIgnoreCase("clearcache"))
            {
                // The application flag chooses the combined clear-content screen over the plain
                // clear-cache screen; both use the same title.
                if (mApplication.mSettingsClearCacheIncludesClearEditions)
                {
                    loadClearContent();
                }
                else
                {
                    loadClearCache();
                }
            }
            else if (menuItem.action.equalsIgnoreCase("forceClear"))
            {
                loadForceClear();
            }
            else if (menuItem.action.equalsIgnoreCase("reorder") || menuItem.action.equalsIgnoreCase("sections"))
            {
                loadReorder();
            }
            else
            {
                loadBlank();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the detail pane on tablets; when no detail fragment is known, nothing happens.
     */
    protected void loadBlank()
    {
        try
        {
            if(mFragment != null)
            {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(mFragment);
                fragmentTransaction.commit();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * All load methods here follow the same split: on phones, a new holder activity is started
     * with a translated title; on tablets, the fragment is placed beside the list.
     */
    protected void loadForceClear()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_ForceDeleteEditions.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_forceclear_title));
            }
            else
            {
                Fragment_Setting_ForceDeleteEditions nightMode = new Fragment_Setting_ForceDeleteEditions();
                loadAsFragment(nightMode);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The URL and disableRedirectPrompt=true reach the web view as arguments on both paths:
     * through intent extras on phones and through setArguments on tablets. The phone title is the
     * translation of the item's own text.
     */
    protected void loadAsWebView(AppConfig_MenuItem menuItem)
    {
        try
        {
            //Disable redirect prompt
            Bundle extras = new Bundle();
            extras.putString("url", menuItem.url);
            extras.putBoolean("disableRedirectPrompt", true);

            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_WebView.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(menuItem.text), extras);
            }
            else
            {
                Fragment_WebView webView = new Fragment_WebView();
                webView.setArguments(extras);
                loadAsFragment(webView);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadDayNightMode()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_NightMode.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_nightMode_title));
            }
            else
            {
                Fragment_Setting_NightMode nightMode = new Fragment_Setting_NightMode();
                loadAsFragment(nightMode);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadClearCache()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_ClearCache.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_clearCache_title));
            }
            else
            {
                Fragment_Setting_ClearCache clearCache = new Fragment_Setting_ClearCache();
                loadAsFragment(clearCache);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadClearContent()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_ClearContent.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_clearCache_title));
            }
            else
            {
                Fragment_Setting_ClearContent clearCache = new Fragment_Setting_ClearContent();
                loadAsFragment(clearCache);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadNotifications()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_Notifications.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_notifications_title));
            }
            else
            {
                Fragment_Setting_Notifications notifications = new Fragment_Setting_Notifications();
                // Set only on the tablet path, marking the fragment as embedded next to the list;
                // the phone path leaves the fragment's default.
                notifications.mIsLoadedAsFragment = true;
                loadAsFragment(notifications);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadReorder()
    {
        try
        {
            if (StaticUtils.isPhone(this))
            {
                loadAsActivity(Fragment_Setting_SectionsZones.class.getName(),
                        mApplication.mTranslationsHelper.getTranslation(R.string.settings_sectionszones_title));
            }
            else
            {
                Fragment_Setting_SectionsZones notifications = new Fragment_Setting_SectionsZones();
                notifications.mIsLoadedAsFragment = true;
                loadAsFragment(notifications);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Convenience overload that starts the holder with no extra arguments.
     */
    protected void loadAsActivity(String fragment, String fragmentTitle)
    {
        try
        {
            loadAsActivity(fragment, fragmentTitle, null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void loadAsActivity(String fragment, String fragmentTitle, Bundle extras)
    {
        try
        {
            // Starts the base holder activity with the fragment class name under
            // "loadThisFragment" and its title under "fragmentTitle".
            Intent fragmentIntent = new Intent(this, Activity_Mixed_FragmentHolderPro.class);
            fragmentIntent.putExtra("loadThisFragment", fragment);
            fragmentIntent.putExtra("fragmentTitle", fragmentTitle);

            if(extras != null)
            {
                // putExtras merges the bundle's keys, such as "url", alongside the two keys above.
                fragmentIntent.putExtras(extras);
            }

            startActivity(fragmentIntent);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads as master detail view
     */
    protected void loadAsFragment(Fragment_MustacheBasic loadThisFragment)
    {
        try
        {
            // The old fragment is removed and the new one added in one transaction, so both are
            // never shown together. commit only schedules the change, so mFragment is updated
            // before the swap is visible.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if(mFragment != null)
            {
                fragmentTransaction.remove(mFragment);
            }
            fragmentTransaction.add(R.id.childFragmentContainer, loadThisFragment);
            fragmentTransaction.commit();
            mFragment = loadThisFragment;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the item list in three steps: config items or defaults, then missing automatic
     * entries, then version rows. It then installs the list fragment.
     */
    protected void loadContent()
    {
        try
        {
            mSettingsList = new Fragment_SettingsList();
            // With no app config, no items are assigned or appended here; only the click listener
            // and the fragment transaction below run.
            if(mApplication.mAppConfigRoot != null)
            {
                //Add all settings
                if (mApplication.mAppConfigRoot.mSettings.mMenuItems != null && mApplication.mAppConfigRoot.mSettings.mMenuItems.size() > 0)
                {
                    mSettingsList.mItems = new ArrayList<AppConfig_MenuItem>();
                    // Copying into a new ArrayList keeps the appended rows out of the config's own
                    // list. The item objects are still shared, so the version refresh below writes
                    // into the config's items.
                    mSettingsList.mItems.addAll(mApplication.mAppConfigRoot.mSettings.mMenuItems);
                }
                else
                {
                    //We have none, so get our built in defaults
                    mSettingsList.mItems = new ArrayList<AppConfig_MenuItem>();
                    AppConfig_MenuItem settingsItem;

                    //Clear Cache
                    settingsItem = new AppConfig_MenuItem();
                    settingsItem.text = getString(R.string.settings_clearCache_title);
                    settingsItem.action = "clearcache";
                    mSettingsList.mItems.add(settingsItem);

                    //Privacy
                    if (getResources().getBoolean(R.bool.buildFlag_settings_showDefaultPrivacyPolicy))
                    {
                        settingsItem = new AppConfig_MenuItem();
                        settingsItem.text = getString(R.string.str_privacy_policy);
                        settingsItem.action = "openurl";
                        settingsItem.type = "privacy";
                        // The privacy URL comes from the config when it is non-empty, otherwise
                        // from the string resource.
                        if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mSettings != null && !TextUtils.isEmpty(mApplication.mAppConfigRoot.mSettings.mPrivacyUrl))
                        {
                            settingsItem.url = mApplication.mAppConfigRoot.mSettings.mPrivacyUrl;
                        }
                        else
                        {
                            settingsItem.url = getString(R.string.urls_privacy_policy);
                        }
                        mSettingsList.mItems.add(settingsItem);
                    }

                    //Feedback
                    if (getResources().getBoolean(R.bool.buildFlag_settings_showDefaultSendFeedback))
                    {
                        settingsItem = new AppConfig_MenuItem();
                        settingsItem.text = getString(R.string.settings_sendFeedbackTitle);
                        settingsItem.action = "feedback";
                        mSettingsList.mItems.add(settingsItem);
                    }

                    //force clear
                    if (mApplication.mSettingsIncludeClearEditionsDefault)
                    {
                        settingsItem = new AppConfig_MenuItem();
                        settingsItem.text = mApplication.getTranslatedString(R.string.settings_forceclear_title);
                        settingsItem.action = "forceClear";
                        mSettingsList.mItems.add(settingsItem);
                    }
                }


                //check over the list for things we may add in automatically
                boolean foundNotifications = false;
                boolean foundDevelopmentVersion = false;
                boolean foundAppVersion = false;
                AppConfig_MenuItem devMenuItem = null;
                AppConfig_MenuItem appMenuItem = null;

                // One pass records whether notifications, dev-version and app-version rows already
                // exist. The type is checked only after a null test, and the else-if means a
                // notifications row is never checked for a type. If several rows share a version
                // type, the last one found is the one refreshed.
                for(AppConfig_MenuItem tabItem : mSettingsList.mItems)
                {
                    if(tabItem.action.equalsIgnoreCase("notifications"))
                    {
                        foundNotifications = true;
                    }
                    else if(tabItem.type != null && tabItem.type.equalsIgnoreCase("dev-version"))
                    {
                        foundDevelopmentVersion = true;
                        devMenuItem = tabItem;
                    }
                    else if(tabItem.type != null && tabItem.type.equalsIgnoreCase("app-version"))
                    {
                        foundAppVersion = true;
                        appMenuItem = tabItem;
                    }
                }

                //Notifications
                //If we havent previously had one added in automatically
                if (mApplication.mAppConfigRoot.mPush != null && mSettingsList.mItems != null && !foundNotifications)
                {
                    AppConfig_MenuItem settingsItem = new AppConfig_MenuItem();
                    settingsItem.text = mApplication.getTranslatedString(R.string.settings_notifications_title);
                    settingsItem.action = "notifications";
                    mSettingsList.mItems.add(settingsItem);
                }


                //Only offer reordering when it is allowed
                if (!mApplication.mIsContentEdition && mApplication.mAppConfigRoot.mSectionZones != null && mApplication.mSectionsAllowReordering)
                {
                    if (mSettingsList.mItems != null)
                    {
                        //If we havent previously had one added in automatically
                        boolean foundSectionsZones = false;
                        // Either "reorder" or "sections" counts as an existing entry, matching how
                        // loadSetting routes both actions.
                        for(AppConfig_MenuItem tabItem : mSettingsList.mItems)
                        {
                            if(tabItem.action.equalsIgnoreCase("reorder") || tabItem.action.equalsIgnoreCase("sections"))
                            {
                                foundSectionsZones = true;
                                break;
                            }
                        }

                        if(!foundSectionsZones)
                        {
                            AppConfig_MenuItem settingsItem = new AppConfig_MenuItem();
                            settingsItem.text = mApplication.getTranslatedString(R.string.settings_sectionszones_title);
                            settingsItem.action = "reorder";
                            mSettingsList.mItems.add(settingsItem);
                        }
                    }
                }

                //Add version information
                if(mSettingsList.mItems != null)
                {
                    try
                    {
                        // Any failure reading the package info is caught here, which skips only
                        // the version rows; the list itself still loads.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;

                        //add
                        if(!foundAppVersion)
                        {
                            AppConfig_MenuItem settingsItem = new AppConfig_MenuItem();
                            settingsItem.text = mApplication.getTranslatedString(R.string.settings_appversion_title);
                            settingsItem.meta = version;
                            settingsItem.type = "app-version";
                            settingsItem.action = "donothing";
                            settingsItem.textcolor = Consts.VERSION_COLOR;
                            mSettingsList.mItems.add(settingsItem);
                        }
                        else
                        {
                            //refresh
                            if(appMenuItem != null)
                            {
                                appMenuItem.meta = version;

                                if(appMenuItem.textcolor == 0)
                                {
                                    appMenuItem.textcolor = Consts.VERSION_COLOR;
                                }
                            }
                        }

                        //Add Development branch information in debug builds
                        if ("release".equalsIgnoreCase("debug"))
                        {
                            if(!foundDevelopmentVersion)
                            {
                                AppConfig_MenuItem settingsItem = new AppConfig_MenuItem();
                                settingsItem.text = mApplication.getTranslatedString(R.string.settings_devVersion_branch);
                                settingsItem.meta = "develop / bfc7b75";
                                settingsItem.type = "dev-version";
                                settingsItem.action = "donothing";
                                settingsItem.textcolor = Consts.VERSION_COLOR;
                                mSettingsList.mItems.add(settingsItem);
                            }
                            else
                            {
                                //refresh
                                if(devMenuItem != null)
                                {
                                    devMenuItem.meta = "develop / bfc7b75";

                                    if(devMenuItem.textcolor == 0)
                                    {
                                        devMenuItem.textcolor = Consts.VERSION_COLOR;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            // Assigned after the items on every path, including when there is no config, so each
            // row the list builds can report taps.
            mSettingsList.mItemClickListener = mItemClickListener;

            //Load Fragment
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out any list fragment restored after recreation for the freshly built
            // one.
            fragmentTransaction.replace(R.id.fragmentContainer, mSettingsList);
            fragmentTransaction.commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout()
    {
        // Layout for this screen. The transactions above place fragments in its fragmentContainer
        // and childFragmentContainer views.
        return R.layout.activity_mixed_settings;
    }

    @Override
    protected void trackPage()
    {
        // Base tracking always runs; the settings page view is also reported when the application
        // has tracking enabled.
        super.trackPage();
        try
        {
            if (mApplication.mUsesTracking)
            {
                mApplication.mTrackingHelper.trackViewSettings();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
