/*
 * Turns the app configuration JSON into an AppConfig_Root tree. parseAppConfig reads each optional
 * top-level node and hands it to a matching parse method, which delegates to smaller helpers for
 * fonts, fills, borders, items and sections. Each parser catches its own exceptions, prints them
 * and returns null or leaves fields unset, so a failure mostly loses only the branch it happened
 * in. The static fields below are read during parsing and must be assigned first. Parsing also
 * touches stored state: article font sizes read and may write SharedPreferences, and section zones
 * are merged with zone files saved earlier.
 */
package com.sollario.mustachetest.component.download.feed.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinitypro.object.ES_FauxMenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_MenuItem;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;
import com.sollario.mustachetest.component.util.UpdatedStaticUtils;
import com.sollario.mustachetest.object.AppConfig_Root;
import com.sollario.mustachetest.object.config.AppConfig_Border;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_CustomLaunchButton;
import com.sollario.mustachetest.object.config.AppConfig_CustomLaunchScreen;
import com.sollario.mustachetest.object.config.AppConfig_DataCaptureForm;
import com.sollario.mustachetest.object.config.AppConfig_Fill;
import com.sollario.mustachetest.object.config.AppConfig_FlatPlan;
import com.sollario.mustachetest.object.config.AppConfig_Font;
import com.sollario.mustachetest.object.config.AppConfig_FontSetting;
import com.sollario.mustachetest.object.config.AppConfig_Fonts;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.mustachetest.object.config.AppConfig_Menu;
import com.sollario.mustachetest.object.config.AppConfig_Mixed_Reader;
import com.sollario.mustachetest.object.config.AppConfig_Placeholder;
import com.sollario.mustachetest.object.config.AppConfig_Placeholders;
import com.sollario.mustachetest.object.config.AppConfig_Scroller;
import com.sollario.mustachetest.object.config.AppConfig_SectionConfig;
import com.sollario.mustachetest.object.config.AppConfig_SectionZone;
import com.sollario.mustachetest.object.config.AppConfig_Settings;
import com.sollario.mustachetest.object.config.AppConfig_Templates;
import com.sollario.mustachetest.object.config.AppConfig_Weather;
import com.sollario.mustachetest.object.config.AppConfig_Zone;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_Button;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_DropList;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_DropListOption;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_KeyLine;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField_Text;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuHeader_Close;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuItemSetting;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuItemSetting_Border;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuItemSetting_SectionHeader;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabContent;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabItem;
import com.sollario.mustachetest.object.config.menu.AppConfig_MenuTabs;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_InAppPurchase;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_SubscriptionModule;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_Subscriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the public static fields, which act as inputs shared by every parse call;
 * all parse methods are static and are reached from parseAppConfig, except the two public helpers
 * that can also be called alone.
 */
public class Parser_Config
{

	/**
	 * Context passed to loadZoneFile while section zones are merged with their saved copies, so
	 * assign it before parsing a config that has a SectionsZones array.
	 */
	public static Context mContext;
    /**
     * Text put in place of each {{weather}} token in menu tab item text. Set it before parsing,
     * because String.replace throws on a null replacement and the catch in parseTabContent then
     * returns null for that tab's whole item list.
     */
    public static String mWeatherText;
	/**
	 * Picks the Phone block rather than the Tablet block in parsePlaceholders.
	 */
	public static boolean isPhone;
    /**
     * Picks the Tablet block rather than the Phone block in parseAdvertising. It is separate from
     * isPhone, so a device with both flags false gets Phone adverts but Tablet placeholders.
     */
    public static boolean isXLargeTablet;
    /**
     * Fallback keyline tint given to any header whose keyLineTint is missing or empty; if it was
     * never assigned, such headers get null.
     */
    public static String mDefaultKeyLineColour;

    /**
     * Entry point that parses the whole configuration string. Each top-level node is optional, and
     * a missing node or a sub-parser that returns null leaves the matching root field at whatever
     * AppConfig_Root sets by default. Returns null only when the string is not a valid JSON object
     * or something escapes the node handling; otherwise it returns the root even when no known
     * node was present.
     */
    public static AppConfig_Root parseAppConfig(String jsonString)
	{
		try
		{
			// The JSONObject constructor throws on malformed text or on text that is not an
			// object, and that throw reaches the catch below and gives null.
			JSONObject rootObj = new JSONObject(jsonString);

            if(rootObj != null)
            {
                AppConfig_Root root = new AppConfig_Root();

                // Object nodes are read with optJSONObject, so a node that is present but holds an
                // array or a primitive is skipped as if it were absent.
                JSONObject nodeObj = rootObj.optJSONObject("Flatplan");

                if(nodeObj != null)
                {
                    HashMap<String, HashMap<String, ArrayList<AppConfig_FlatPlan>>> result = parseFlatplan(nodeObj);
                    if(result != null)
                        root.mFlatplans = result;
                }

                // The menu parse can read mWeatherText, since tab items substitute the weather
                // token while they are parsed here.
                nodeObj = rootObj.optJSONObject("Menu");
                if(nodeObj != null)
                {
                    AppConfig_Menu result = parseMenu(nodeObj);
                    if(result != null)
                        root.mMenu = result;
                }

                // The Settings node feeds two parsers: the app settings, and the push credentials
                // whose three keys sit in the same object.
                nodeObj = rootObj.optJSONObject("Settings");
                if(nodeObj != null)
                {
                    AppConfig_Settings result = parseAppSettings(nodeObj);
                    if(result != null)
                        root.mSettings = result;

                    PushSuiteConfig push = parseAppPush(nodeObj);
                    if(push != null)
                        root.mPush = push;
                }

                // Weather, Fonts and Subscriptions each produce one object, or leave the root
                // field alone when their parser returns null.
                nodeObj = rootObj.optJSONObject("Weather");
                if(nodeObj != null)
                {
                    AppConfig_Weather result = parseWeather(nodeObj);
                    if(result != null)
                        root.mWeather = result;
                }

                // The fonts parse reads the user's saved text-size step and may write the article
                // body size to preferences, so it has effects beyond the returned object.
                nodeObj = rootObj.optJSONObject("Fonts");
                if(nodeObj != null)
                {
                    AppConfig_Fonts result = parseFonts(nodeObj);
                    if(result != null)
                        root.mFonts = result;
                }

                nodeObj = rootObj.optJSONObject("Subscriptions");
                if(nodeObj != null)
                {
                    AppConfig_Subscriptions result = parseSubscriptions(nodeObj);
                    if(result != null)
                        root.mSubscriptions = result;
                }

                // Analytics and Colors are stored only when their maps hold at least one entry, so
                // the root never receives an empty map for them.
                nodeObj = rootObj.optJSONObject("Analytics");
                if(nodeObj != null)
                {
                    HashMap<String,String> result = parseAnalytics(nodeObj);
                    if(result != null && result.size() > 0)
                        root.mAnalytics = result;
                }

                // Reader, Templates, Placeholders, Scroller, CustomLaunchScreen and
                // DataCaptureForm all follow the same pattern: parse if the object is present,
                // assign only a non-null result.
                nodeObj = rootObj.optJSONObject("Reader");
                if(nodeObj != null)
                {
                    AppConfig_Mixed_Reader result = parseReader(nodeObj);
                    if(result != null)
                        root.mReader = result;
                }

                nodeObj = rootObj.optJSONObject("Templates");
                if(nodeObj != null)
                {
                    AppConfig_Templates result = parseTemplates(nodeObj);
                    if(result != null)
                        root.mTemplates = result;
                }

                nodeObj = rootObj.optJSONObject("Colors");
                if(nodeObj != null)
                {
                    HashMap<String,AppConfig_ColourScheme> result = parseColourScheme(nodeObj);
                    if(result != null && result.size() > 0)
                        root.mColourScheme = result;
                }

                nodeObj = rootObj.optJSONObject("Placeholders");
                if(nodeObj != null)
                {
                    AppConfig_Placeholders result = parsePlaceholders(nodeObj);
                    if(result != null)
                        root.mPlaceholders = result;
                }

                // The scroller parser returns null unless the node itself says hasScroller, so
                // mScroller stays unset for a scroller node that is switched off.
                nodeObj = rootObj.optJSONObject("Scroller");
                if(nodeObj != null)
                {
                    AppConfig_Scroller result = parseScroller(nodeObj);
                    if(result != null)
                        root.mScroller = result;
                }

                nodeObj = rootObj.optJSONObject("CustomLaunchScreen");
                if(nodeObj != null)
                {
                    AppConfig_CustomLaunchScreen result = parseLaunchScreen(nodeObj);
                    if(result != null)
                        root.mCustomLaunchScreen = result;
                }

                nodeObj = rootObj.optJSONObject("DataCaptureForm");
                if(nodeObj != null)
                {
                    AppConfig_DataCaptureForm result = parseDataCaptureForm(nodeObj);
                    if(result != null)
                        root.mDataCaptureForm = result;
                }

                // The advertising result is already filtered to the device class through
                // isXLargeTablet before it is stored.
                nodeObj = rootObj.optJSONObject("Advertising");
                if(nodeObj != null)
                {
                    HashMap<String, HashMap<String, AppConfig_Advert>> result = parseAdvertising(nodeObj);
                    if(result != null)
                        root.mAdvertising = result;
                }

                // Headers and SectionsZones are arrays rather than objects, hence optJSONArray; an
                // object under either key is ignored.
                JSONArray nodeArray = rootObj.optJSONArray("Headers");
                if(nodeArray != null)
                {
                    HashMap<String,AppConfig_Header> result = parseHeaders(nodeArray);
                    if(result != null)
                        root.mHeaders = result;
                }

                // parseSectionsZones also reorders each zone against its saved file, so this step
                // needs mContext to be assigned.
                nodeArray = rootObj.optJSONArray("SectionsZones");
                if(nodeArray != null)
                {
                    ArrayList<AppConfig_SectionZone> result = parseSectionsZones(nodeArray);
                    if(result != null)
                        root.mSectionZones = result;
                }
                else if(MustacheApplication.getInstance().mSectionsAllowReordering)
                {
                    // With no SectionsZones array and section reordering enabled on the
                    // application, one zone named Sections is built for the device locale. It
                    // carries no available or default sections and is not merged with any saved
                    // zone file here.
                    ArrayList<AppConfig_SectionZone> zones = new ArrayList<AppConfig_SectionZone>();
                    AppConfig_SectionZone zone = new AppConfig_SectionZone();
                    // The default locale string is lower-cased and its underscores become hyphens,
                    // so en_GB turns into en-gb.
                    zone.mLocale = Locale.getDefault().toString().toLowerCase().replace("_", "-");
                    zone.mName = "Sections";

                    zones.add(zone);
                    zones.trimToSize();
                    root.mSectionZones = zones;
                }

                // Returned even when none of the known nodes was present, giving a root with only
                // default fields.
                return root;
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Reached only when the root JSON fails to parse or an exception escapes the node handling
		// above.
		return null;
	}

    /**
     * Builds a map of flatplan name to a map of variant key to design list. Two shapes are
     * accepted per entry: an object holding DesignID directly becomes one list under Default, so
     * {"Home":{"DesignID":"d1"}} gives Home to Default to [d1]; otherwise each array-valued inner
     * key becomes its own list, so {"Home":{"Phone":[{"DesignID":"d1"},{"DesignID":""}]}} gives
     * Home to Phone to [d1]. Plans with an empty DesignID, empty lists and empty entries are
     * dropped, and an empty result returns null.
     */
    protected static HashMap<String, HashMap<String, ArrayList<AppConfig_FlatPlan>>> parseFlatplan(JSONObject node)
    {
        try
        {
            HashMap<String, HashMap<String, ArrayList<AppConfig_FlatPlan>>> flatplans = new HashMap<String, HashMap<String, ArrayList<AppConfig_FlatPlan>>>();

            Iterator<String> keyItr = node.keys();

            while(keyItr.hasNext())
            {
                String key = keyItr.next();

                JSONObject nodeObj = node.optJSONObject(key);

                if(nodeObj != null)
                {
                    HashMap<String, ArrayList<AppConfig_FlatPlan>> flatplanObj = new HashMap<String, ArrayList<AppConfig_FlatPlan>>();

                    // has() checks for the key, not its value, so an entry whose DesignID is empty
                    // still takes this branch and ends with no lists instead of falling through to
                    // the inner-key scan.
                    if(nodeObj.has("DesignID"))
                    {
                        AppConfig_FlatPlan plan = new AppConfig_FlatPlan();
                        plan.mDesignId = nodeObj.optString("DesignID");
                        // Frequency is assigned only when the key is present, so a missing one
                        // keeps AppConfig_FlatPlan's own default rather than becoming an empty
                        // string.
                        if(nodeObj.has("Frequency"))
                            plan.mFrequency = nodeObj.optString("Frequency");

                        if(!TextUtils.isEmpty(plan.mDesignId))
                        {
                            ArrayList<AppConfig_FlatPlan> list = new ArrayList<AppConfig_FlatPlan>();
                            list.add(plan);
                            list.trimToSize();
                            flatplanObj.put("Default", list);
                        }
                    }
                    else
                    {
                        // Inner keys whose values are not arrays are ignored, as are array
                        // elements that are not objects.
                        Iterator<String> internalKeysItr = nodeObj.keys();

                        while(internalKeysItr.hasNext())
                        {
                            String internalKey = internalKeysItr.next();

                            JSONArray nodeArray = nodeObj.optJSONArray(internalKey);

                            if(nodeArray != null)
                            {
                                int arrayCount = nodeArray.length();
                                if(arrayCount > 0)
                                {
                                    ArrayList<AppConfig_FlatPlan> list = new ArrayList<AppConfig_FlatPlan>();

                                    for(int i=0; i < arrayCount; i++)
                                    {
                                        JSONObject nodePlan = nodeArray.optJSONObject(i);

                                        if(nodePlan != null)
                                        {
                                            AppConfig_FlatPlan plan = new AppConfig_FlatPlan();
                                            plan.mDesignId = nodePlan.optString("DesignID");
                                            if(nodePlan.has("Frequency"))
                                                plan.mFrequency = nodePlan.optString("Frequency");

                                            if(!TextUtils.isEmpty(plan.mDesignId))
                                                list.add(plan);
                                        }
                                    }

                                    list.trimToSize();

                                    if(list.size() > 0)
                                        flatplanObj.put(internalKey, list);
                                }
                            }
                        }
                    }

                    // An entry that produced no lists at all is left out of the outer map.
                    if(flatplanObj.size() > 0)
                        flatplans.put(key, flatplanObj);
                }
            }

            // Returning null instead of an empty map lets parseAppConfig keep its default
            // mFlatplans.
            if(flatplans.size() > 0)
                return flatplans;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the side menu: width, background colour, optional tabs and header, style and the
     * gravity the menu opens from. The gravity is chosen from type first and from openFrom only
     * for a Tab or untyped menu. Returns null only if something here throws.
     */
    protected static AppConfig_Menu parseMenu(JSONObject node)
    {
        try
        {
            AppConfig_Menu menu = new AppConfig_Menu();

            // A missing width reads as 0.
            menu.mWidth = node.optInt("width");
            menu.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));

            JSONObject nodeObj = node.optJSONObject("tabs");
            if(nodeObj != null)
                menu.mTabs = parseTabs(nodeObj);

            nodeObj = node.optJSONObject("header");
            if(nodeObj != null)
                menu.mHeader = parseMenuHeader(nodeObj);

            menu.mType = node.optString("type");

            // A non-empty type other than Tab decides the gravity alone: DoublePanel gives 119,
            // TriplePanel gives Gravity.CENTER, and any other type leaves mOpenFrom at its default
            // while openFrom is ignored.
            if(!TextUtils.isEmpty(menu.mType) && !menu.mType.equalsIgnoreCase("Tab"))
            {
                if(menu.mType.equalsIgnoreCase("DoublePanel"))
                    menu.mOpenFrom = 119;
                else if(menu.mType.equalsIgnoreCase("TriplePanel"))
                    menu.mOpenFrom = Gravity.CENTER;
            }
            else
            {
                // For a Tab or missing type, openFrom picks the side. An empty openFrom defaults
                // to Gravity.LEFT, an unrecognised non-empty value leaves mOpenFrom at its
                // default, and the two panel names map to the same values they get as a type.
                String openFrom = node.optString("openFrom");

                if(!TextUtils.isEmpty(openFrom))
                {
                    if(openFrom.equalsIgnoreCase("Right"))
                        menu.mOpenFrom = Gravity.RIGHT;
                    else if(openFrom.equalsIgnoreCase("Left"))
                        menu.mOpenFrom = Gravity.LEFT;
                    else if(openFrom.equalsIgnoreCase("DoublePanel"))
                        menu.mOpenFrom = 119;
                    else if(openFrom.equalsIgnoreCase("TriplePanel"))
                        menu.mOpenFrom = Gravity.CENTER;
                }
                else
                    menu.mOpenFrom = Gravity.LEFT;
            }

            menu.mStyleMenu = node.optString("styleMenu");

            return menu;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the menu header; its position falls back to RelativeLayout.CENTER_IN_PARENT for any
     * value other than left or right, including an empty one.
     */
    protected static AppConfig_MenuHeader parseMenuHeader(JSONObject node)
    {
        try
        {
            AppConfig_MenuHeader header = new AppConfig_MenuHeader();

            header.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));
            header.mText = node.optString("text");

            JSONObject nodeObj = node.optJSONObject("font");
            if(nodeObj != null)
                header.mFont = parseFont(nodeObj);

            // A missing height reads as 0.
            header.mHeight = node.optInt("height");
            String pos = node.optString("position");

            if(pos.equalsIgnoreCase("left"))
                header.mPosition = RelativeLayout.ALIGN_PARENT_LEFT;
            else if(pos.equalsIgnoreCase("right"))
                header.mPosition = RelativeLayout.ALIGN_PARENT_RIGHT;
            else
                header.mPosition = RelativeLayout.CENTER_IN_PARENT;

            nodeObj = node.optJSONObject("close");

            if(nodeObj != null)
            {
                AppConfig_MenuHeader_Close close = new AppConfig_MenuHeader_Close();
                close.mText = nodeObj.optString("text");
                // The close button has no centre fallback: only left or right set its
                // RelativeLayout rule, and any other value leaves mPosition at its default.
                pos = nodeObj.optString("position");

                if(pos.equalsIgnoreCase("left"))
                    close.mPosition = RelativeLayout.ALIGN_PARENT_LEFT;
                else if(pos.equalsIgnoreCase("right"))
                    close.mPosition = RelativeLayout.ALIGN_PARENT_RIGHT;

                JSONObject nodeFont = nodeObj.optJSONObject("font");
                if(nodeFont != null)
                    close.mFont = parseFont(nodeFont);

                header.mClose = close;
            }

            return header;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the tab bar colours, font and content. Content is stored only when parseTabsContent
     * yields at least one tab, so mTabs otherwise keeps its default.
     */
    protected static AppConfig_MenuTabs parseTabs(JSONObject node)
    {
        try
        {
            AppConfig_MenuTabs tabs = new AppConfig_MenuTabs();

            tabs.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));
            tabs.mSelectedBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("selectedBackgroundColor"));

            JSONArray nodeArray = node.optJSONArray("content");
            if(nodeArray != null)
            {
                ArrayList<AppConfig_MenuTabContent> nodeList = parseTabsContent(nodeArray);

                if(nodeList != null && nodeList.size() > 0)
                    tabs.mTabs = nodeList;
            }

            JSONObject nodeObj = node.optJSONObject("font");
            if(nodeObj != null)
                tabs.mFont = parseFont(nodeObj);

            // Returned even with no content or font, so a tabs object in the JSON always gives a
            // non-null AppConfig_MenuTabs unless something throws.
            return tabs;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds one AppConfig_MenuTabContent per object in the array, skipping non-objects. Returns
     * null when the array is empty or holds no objects, so callers get either null or a non-empty
     * list.
     */
    protected static ArrayList<AppConfig_MenuTabContent> parseTabsContent(JSONArray nodeArray)
    {
        try
        {
            int arrayCount = nodeArray.length();

            if(arrayCount > 0)
            {
                ArrayList<AppConfig_MenuTabContent> tabContents = new ArrayList<AppConfig_MenuTabContent>();

                for(int i=0; i < arrayCount; i++)
                {
                    JSONObject nodeObj = nodeArray.optJSONObject(i);

                    if(nodeObj != null)
                    {
                        AppConfig_MenuTabContent content = new AppConfig_MenuTabContent();
                        content.mIcon = nodeObj.optString("icon");

                        // A literal icon text of null, in any case, becomes a Java null so the
                        // icon counts as absent.
                        if("null".equalsIgnoreCase(content.mIcon))
                            content.mIcon = null;

                        content.mName = nodeObj.optString("name");
                        content.mAction = nodeObj.optString("action");

                        // An empty action falls back to the tab's name, so {"name":"News"} gets
                        // action News.
                        if(TextUtils.isEmpty(content.mAction))
                            content.mAction = content.mName;

                        content.mType = nodeObj.optString("type");
                        content.mMeta = nodeObj.optString("meta");
                        // tint goes through the same RGB conversion as the other colours.
                        content.mTintColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("tint"));

                        // Each tab's items go through parseTabContent; without an items array
                        // mItems keeps its default.
                        JSONArray nodeArrayItems = nodeObj.optJSONArray("items");
                        if(nodeArrayItems != null)
                            content.mItems = parseTabContent(nodeArrayItems);

                        tabContents.add(content);
                    }
                }

                tabContents.trimToSize();

                if(tabContents.size() > 0)
                    return tabContents;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the items of one menu tab in order, and each item's action decides which extra keys
     * are read. Unlike parseTabsContent, the list is returned untrimmed and may be empty when no
     * element is an object; null comes back only for an empty array or an exception.
     */
    protected static ArrayList<AppConfig_MenuTabItem> parseTabContent(JSONArray nodeArray)
    {
        try
        {
            int arrayCount = nodeArray.length();
            if(arrayCount > 0)
            {
                ArrayList<AppConfig_MenuTabItem> items = new ArrayList<AppConfig_MenuTabItem>();

                // The previous item actually added, used by the epaper rule below; elements that
                // are not objects do not reset it.
                AppConfig_MenuTabItem lastItem = null;

                for(int i=0; i < arrayCount; i++)
                {
                    JSONObject nodeObj = nodeArray.optJSONObject(i);

                    if(nodeObj != null)
                    {
                        AppConfig_MenuTabItem item = new AppConfig_MenuTabItem();
                        item.mType = nodeObj.optString("type");
                        item.mHeight = nodeObj.optInt("height");
                        item.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("backgroundColor"));
                        item.mText = nodeObj.optString("text");

                        // Replaces every {{weather}} token with mWeatherText, so Today {{weather}}
                        // with mWeatherText set to 12C becomes Today 12C.
                        if(!TextUtils.isEmpty(item.mText) && item.mText.contains("{{weather}}"))
                            item.mText = item.mText.replace("{{weather}}", mWeatherText);

                        item.mAction = nodeObj.optString("action");

                        // Extra fields by action: openurl reads url; feedback reads url, meta2 and
                        // meta3; epaper reads PublicationGUID into mMeta; any other action reads
                        // meta1 into mMeta. With no action at all the item's type is copied into
                        // mAction.
                        if(!TextUtils.isEmpty(item.mAction))
                        {
                            if(item.mAction.equalsIgnoreCase("openurl"))
                                item.mUrl = nodeObj.optString("url");
                            else if(item.mAction.equalsIgnoreCase("feedback"))
                            {
                                item.mUrl = nodeObj.optString("url");
                                item.mMeta2 = nodeObj.optString("meta2");
                                item.mMeta3 = nodeObj.optString("meta3");
                            }
                            else if(item.mAction.equalsIgnoreCase("epaper"))
                            {
                                item.mMeta = nodeObj.optString("PublicationGUID");

                                // An epaper item of type normal that directly follows an image
                                // item with the same meta, compared case-insensitively, gets
                                // mMeta3 set to center.
                                if(lastItem != null && item.mType.equalsIgnoreCase("normal") && lastItem.mType.equalsIgnoreCase("image"))
                                {
                                    if(lastItem.mMeta.equalsIgnoreCase(item.mMeta))
                                        item.mMeta3 = "center";
                                }
                            }
                            else
                                item.mMeta = nodeObj.optString("meta1");
                        }
                        else
                            item.mAction = item.mType;

                        // fill, settings and font are optional sub-objects, each parsed by its own
                        // helper; a helper that throws leaves the field null.
                        JSONObject obj = nodeObj.optJSONObject("fill");
                        if(obj != null)
                            item.mFill = parseFill(obj);

                        obj = nodeObj.optJSONObject("settings");
                        if(obj != null)
                            item.mSetting = parseSettings(obj);

                        obj = nodeObj.optJSONObject("font");
                        if(obj != null)
                            item.mFont = parseFont(obj);

                        // presentationStyle is copied as text and is empty when missing.
                        item.mPresentationStyle = nodeObj.optString("presentationStyle");

                        items.add(item);
                        // Updated only after the item is added, so the epaper rule compares with
                        // the item parsed just before it.
                        lastItem = item;
                    }
                }

                // Returned untrimmed, and possibly empty, unlike most lists in this class.
                return items;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a fill band. left and right map to the relative gravities START and END, which swap
     * sides in right-to-left layouts, and any other position leaves mPosition unset.
     */
    protected static AppConfig_Fill parseFill(JSONObject node)
    {
        try
        {
            AppConfig_Fill fill = new AppConfig_Fill();

            fill.mColour = UpdatedStaticUtils.convertRgbToColour(node.optString("color"));
            fill.mWidth = node.optInt("width");

            String pos = node.optString("position");
            if(pos.equalsIgnoreCase("left"))
                fill.mPosition = Gravity.START;
            else if(pos.equalsIgnoreCase("right"))
                fill.mPosition = Gravity.END;

            // Both padding values read as 0 when missing.
            fill.mSectionStripPaddingLeft = node.optInt("sectionStripPaddingLeft");
            fill.mMenuTextPaddingLeft = node.optInt("menuTextPaddingLeft");

            return fill;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses per-item menu settings: icon, placeholder, icon size and side, an optional section
     * header and an optional border.
     */
    protected static AppConfig_MenuItemSetting parseSettings(JSONObject node)
    {
        try
        {
            AppConfig_MenuItemSetting setting = new AppConfig_MenuItemSetting();
            setting.mIcon = node.optString("icon");

            // A literal icon text of null becomes a Java null, as for tab icons.
            if("null".equalsIgnoreCase(setting.mIcon))
                setting.mIcon = null;

            setting.mPlaceholder = node.optString("placeHolder");
            setting.mIconHeight = node.optInt("iconHeight");
            setting.mIconWidth = node.optInt("iconWidth");

            String pos = node.optString("iconPosition");

            // The icon side uses START and END like parseFill; any other value leaves
            // mIconPosition unset.
            if(pos.equalsIgnoreCase("right"))
                setting.mIconPosition = Gravity.END;
            else if(pos.equalsIgnoreCase("left"))
                setting.mIconPosition = Gravity.START;

            // The sectionHeader object is read only when showSectionHeader is true; when that flag
            // is false or missing, a sectionHeader in the JSON is ignored and mSectionHeader stays
            // unset.
            setting.mShowSectionHeader = node.optBoolean("showSectionHeader");

            if(setting.mShowSectionHeader)
            {
                JSONObject obj = node.optJSONObject("sectionHeader");
                if(obj != null)
                {
                    AppConfig_MenuItemSetting_SectionHeader sh = new AppConfig_MenuItemSetting_SectionHeader();
                    sh.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(obj.optString("backgroundColor"));

                    JSONObject objFont = obj.optJSONObject("font");
                    if(objFont != null)
                        sh.mFont = parseFont(objFont);

                    setting.mSectionHeader = sh;
                }
            }

            JSONObject borderObj = node.optJSONObject("border");
            if(borderObj != null)
            {
                AppConfig_MenuItemSetting_Border border = new AppConfig_MenuItemSetting_Border();
                // A border object with no size gives size 0.
                border.mSize = borderObj.optInt("size");
                border.mColour = UpdatedStaticUtils.convertRgbToColour(borderObj.optString("color"));

                setting.mBorder = border;
            }

            return setting;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Builds a map of header type to header. Entries with no type are skipped and a later entry
	 * with the same type replaces an earlier one, so two headers typed main leave only the second.
	 * Returns null when the array is empty or no header survives.
	 */
	protected static HashMap<String,AppConfig_Header> parseHeaders(JSONArray nodeArray)
	{
		try
		{
			int arrayCount = nodeArray.length();

			if(arrayCount > 0)
            {
                HashMap<String,AppConfig_Header> headers = new HashMap<String,AppConfig_Header>();

                for(int i=0; i < arrayCount; i++)
                {
                    JSONObject nodeObj = nodeArray.optJSONObject(i);

                    if(nodeObj != null)
                    {
                        AppConfig_Header header = new AppConfig_Header();
                        header.mType = nodeObj.optString("type");

                        if(!TextUtils.isEmpty(header.mType))
                        {
                            // The colour helper receives the opacity as raw text along with the
                            // colour, while the same key is also stored as an int; a missing
                            // opacity is an empty string there and 0 here.
                            header.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("backgroundColor"),nodeObj.optString("opacity"));
                            header.mOpacity = nodeObj.optInt("opacity");
                            header.mHeight = nodeObj.optInt("height");

                            // Each of the left, middle and right slots holds an items array; a
                            // slot object without items gives null from parseItems.
                            JSONObject itemObj = nodeObj.optJSONObject("left");

                            if(itemObj != null)
                            {
                                JSONArray itemArray = itemObj.optJSONArray("items");
                                header.mLeftItems = parseItems(itemArray);
                            }

                            itemObj = nodeObj.optJSONObject("middle");
                            if(itemObj != null)
                            {
                                JSONArray itemArray = itemObj.optJSONArray("items");
                                header.mMiddleItems = parseItems(itemArray);
                            }

                            itemObj = nodeObj.optJSONObject("right");
                            if(itemObj != null)
                            {
                                JSONArray itemArray = itemObj.optJSONArray("items");
                                header.mRightItems = parseItems(itemArray);
                            }

                            header.mKeyLineTint = nodeObj.optString("keyLineTint");

                            if(TextUtils.isEmpty(header.mKeyLineTint))
                                header.mKeyLineTint = mDefaultKeyLineColour;

                            // The type that passed the emptiness check above becomes the map key.
                            headers.put(header.mType, header);
                        }
                    }
                }

                if(headers.size() > 0)
                    return headers;
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

    /**
     * Parses header items, recursing through their children arrays. Returns null for a null or
     * empty array, otherwise a trimmed list that can be empty if no element was an object.
     */
    protected static ArrayList<AppConfig_HeaderItem> parseItems(JSONArray nodeArray)
    {
        try
        {
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    ArrayList<AppConfig_HeaderItem> items = new ArrayList<AppConfig_HeaderItem>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject nodeObj = nodeArray.optJSONObject(i);

                        if(nodeObj != null)
                        {
                            AppConfig_HeaderItem item = new AppConfig_HeaderItem();
                            item.mType = nodeObj.optString("type");
                            item.mAction = nodeObj.optString("action");

                            item.mImage = nodeObj.optString("image");
                            // image and changestate both turn a literal null text into a Java
                            // null.
                            if("null".equalsIgnoreCase(item.mImage))
                                item.mImage = null;

                            item.mChangeState = nodeObj.optString("changestate");
                            if("null".equalsIgnoreCase(item.mChangeState))
                                item.mChangeState = null;

                            // epaper items take mMeta from PublicationGUID; every other action,
                            // including an empty one, takes it from text.
                            if(item.mAction.equalsIgnoreCase("epaper"))
                                item.mMeta = nodeObj.optString("PublicationGUID");
                            else
                                item.mMeta = nodeObj.optString("text");

                            JSONObject obj = nodeObj.optJSONObject("font");
                            if(obj != null)
                                item.mFont = parseFont(obj);

                            item.mTint = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("tint"));

                            // Padding is read only from a padding object; without one the four
                            // fields keep their defaults, and sides missing inside it become 0.
                            obj = nodeObj.optJSONObject("padding");
                            if(obj != null)
                            {
                                item.mPaddingLeft = obj.optInt("left");
                                item.mPaddingRight = obj.optInt("right");
                                item.mPaddingTop = obj.optInt("top");
                                item.mPaddingBottom = obj.optInt("bottom");
                            }

                            // children recurse into this same method, so nesting follows the JSON
                            // with no depth limit of its own.
                            JSONArray nodeArrayItems = nodeObj.optJSONArray("children");
                            if(nodeArrayItems != null)
                                item.mChildItems = parseItems(nodeArrayItems);

                            items.add(item);
                        }
                    }

                    items.trimToSize();
                    return items;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads colour, name and size; a missing size becomes 0 and a missing name an empty string.
     */
    protected static AppConfig_Font parseFont(JSONObject node)
    {
        try
        {
            AppConfig_Font font = new AppConfig_Font();
            font.mColour = UpdatedStaticUtils.convertRgbToColour(node.optString("color"));
            font.mName = node.optString("name");
            font.mSize = node.optInt("size");

            return font;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Reads general app settings, mostly straight key-to-field copies plus the rewrites and
	 * defaults noted below. Returns null only if something here throws.
	 */
	protected static AppConfig_Settings parseAppSettings(JSONObject node)
	{
        try
        {
            AppConfig_Settings settings = new AppConfig_Settings();

            // TimeZone is read as an int, so a missing or non-numeric value gives 0.
            settings.mMissingImageIconAsset = node.optString("MissingImageIconAsset");
            settings.mTimeZone = node.optInt("TimeZone");
            settings.mFont1 = node.optString("Font1");

            // A font named arial, in any case, is replaced by LiberationSans; Font2 gets the same
            // treatment below.
            if("arial".equalsIgnoreCase(settings.mFont1))
                settings.mFont1 = "LiberationSans";

            settings.mFont2 = node.optString("Font2");

            if("arial".equalsIgnoreCase(settings.mFont2))
                settings.mFont2 = "LiberationSans";

            settings.mArticleProgressStyle = node.optString("ArticleProgressStyle");

            // An empty or missing progress style defaults to Beefy.
            if(TextUtils.isEmpty(settings.mArticleProgressStyle))
                settings.mArticleProgressStyle = "Beefy";

            // HasScroller and TermsPopUp are text flags: only Yes or true, in any case, switch
            // them on, and any other value leaves the field at its default.
            String hasScroller = node.optString("HasScroller");
            if(hasScroller.equalsIgnoreCase("Yes") || hasScroller.equalsIgnoreCase("true"))
                settings.mHasScroller = true;

            String termsPopup = node.optString("TermsPopUp");
            if(termsPopup.equalsIgnoreCase("Yes") || termsPopup.equalsIgnoreCase("true"))
                settings.mTermsPopup = true;

            // Date formats and URLs are copied as text and are empty strings when missing.
            settings.mPrivacyUrl = node.optString("PrivacyURL");
            settings.mTermsUrl = node.optString("TermsURL");
            settings.mDateFormat = node.optString("DateFormat");
            settings.mShortDateFormat = node.optString("DateFormatShort");
            settings.mLongDateFormat = node.optString("DateFormatLong");
            settings.mTimestampDateFormat = node.optString("TimestampDateFormat");
            settings.mShortDateFormat = node.optString("ShortDateFormat");
            settings.mHasHomePage = node.optBoolean("HasHomePage");
            settings.mForgottenPasswordUrl = node.optString("ForgottenPasswordURL");
            // The edition download prompt defaults to true both when the key is absent and when
            // its value cannot be read as a boolean.
            if(node.has("ShowEditionDownloadPrompt")) {
                settings.mShowEditionDownloadPrompt = node.optBoolean("ShowEditionDownloadPrompt", true);
            }
            else
            {
                settings.mShowEditionDownloadPrompt = true;
            }
            // Defaults to false when absent, and the other booleans here also become false when
            // missing.
            settings.mIsEditionOnlyApp = node.optBoolean("isEditionOnlyApp", false);
            settings.mSwipeIntoArticles = node.optBoolean("SwipeIntoArticles");
            settings.mCXsite = node.optString("cXsite");
            settings.mIsBroadsheet = node.optBoolean("IsBroadsheet");

            // The settings menu comes from an items array inside this same Settings node.
            settings.mMenuItems = parseSettingsMenuItems(node);

            return settings;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

    /**
     * Builds settings menu items from the items array. Returns null when the array is missing or
     * empty or on an exception, otherwise a trimmed list that may be empty; background, text and
     * icon colours come from backgroundColor, foregroundColor and iconTint.
     */
    protected static ArrayList<AppConfig_MenuItem> parseSettingsMenuItems(JSONObject node)
    {
        try
        {
            JSONArray nodeArray = node.optJSONArray("items");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();

                if(arrayCount > 0)
                {
                    ArrayList<AppConfig_MenuItem> items = new ArrayList<AppConfig_MenuItem>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject nodeObj = nodeArray.optJSONObject(i);

                        if(nodeObj != null)
                        {
                            AppConfig_MenuItem item = new AppConfig_MenuItem();
                            item.type = nodeObj.optString("type");
                            item.text = nodeObj.optString("text");
                            item.action = nodeObj.optString("action");
                            item.url = nodeObj.optString("url");
                            item.meta = nodeObj.optString("meta1");
                            item.bgcolor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("backgroundColor"));
                            item.textcolor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("foregroundColor"));
                            item.iconcolor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("iconTint"));

                            items.add(item);
                        }
                    }

                    items.trimToSize();
                    return items;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads push credentials from the Settings node and returns them only when PushSuiteAppID,
     * PushSuiteKey and PushSuiteSecret are all non-empty. One missing value makes the result null,
     * and parseAppConfig then leaves mPush unset.
     */
    protected static PushSuiteConfig parseAppPush(JSONObject node)
    {
        try
        {
            PushSuiteConfig config = new PushSuiteConfig();
            config.mAppId = node.optString("PushSuiteAppID");
            config.mKey = node.optString("PushSuiteKey");
            config.mSecret = node.optString("PushSuiteSecret");

            if(!TextUtils.isEmpty(config.mAppId) && !TextUtils.isEmpty(config.mKey) && !TextUtils.isEmpty(config.mSecret))
                return config;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Copies the weather meta1, title and type as text; returns null only if that throws.
	 */
	protected static AppConfig_Weather parseWeather(JSONObject node)
	{
        try
        {
            AppConfig_Weather weather = new AppConfig_Weather();

            weather.mMeta = node.optString("meta1");
            weather.mTitle = node.optString("title");
            weather.mType = node.optString("type");

            return weather;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

    /**
     * Parses one launch screen button; used both for each entry of the actions list and for the
     * single actionButton.
     */
    protected static AppConfig_CustomLaunchButton parseLaunchButton(JSONObject node)
    {
        try
        {
            AppConfig_CustomLaunchButton button = new AppConfig_CustomLaunchButton();
            button.text = node.optString("text");
            button.action = node.optString("action");
            button.bgColor = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));
            button.icon = node.optString("icon");
            button.type = node.optString("type");
            JSONObject obj = node.optJSONObject("font");
            if(obj != null)
                button.mFont = parseFont(obj);

            return button;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Parses the custom launch screen: banner image, selection text, background colour, font, a
	 * list of action buttons and one extra action button.
	 */
	protected static AppConfig_CustomLaunchScreen parseLaunchScreen(JSONObject node)
	{
        try
        {
            AppConfig_CustomLaunchScreen launchScreen = new AppConfig_CustomLaunchScreen();

            launchScreen.mBannerImage = node.optString("bannerImage");
            launchScreen.mSelectionText = node.optString("selectionText");
            launchScreen.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));

            JSONObject obj = node.optJSONObject("font");
            if(obj != null)
                launchScreen.mFont = parseFont(obj);

            JSONArray nodeArray = node.optJSONArray("actions");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    // mActions is created only when the array has elements, so an absent or empty
                    // actions array leaves it at its default rather than an empty list.
                    launchScreen.mActions = new ArrayList<AppConfig_CustomLaunchButton>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject nodeObj = nodeArray.optJSONObject(i);
                        if(nodeObj != null)
                        {
                            AppConfig_CustomLaunchButton button = parseLaunchButton(nodeObj);
                            if(button != null)
                                launchScreen.mActions.add(button);
                        }
                    }

                    launchScreen.mActions.trimToSize();
                }
            }

            JSONObject objButton = node.optJSONObject("actionButton");
            // The separate actionButton is parsed by the same helper but not added to mActions.
            if(objButton != null)
                launchScreen.mActionButton = parseLaunchButton(objButton);

            return launchScreen;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

	/**
	 * Returns a scroller only when hasScroller is Yes or true in any case, otherwise null. The key
	 * starts in lower case here, unlike HasScroller in Settings, and the two are read
	 * independently.
	 */
	protected static AppConfig_Scroller parseScroller(JSONObject node)
	{
        try
        {
            String hasScroller = node.optString("hasScroller");

            if(hasScroller.equalsIgnoreCase("Yes") || hasScroller.equalsIgnoreCase("true"))
            {
                AppConfig_Scroller scroller = new AppConfig_Scroller();

                scroller.mHasScroller = true;
                // Read as a boolean flag, not as a colour.
                scroller.mFeedPoweredSelectedForegroundColour = node.optBoolean("feedPoweredSelectedForegroundColor");
                // A missing height reads as 0, as do the keyline padding and height below.
                scroller.mScrollerHeight = node.optInt("scrollerHeight");
                scroller.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColor"));
                scroller.mForegroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("foregroundColor"));
                scroller.mSelectedBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("selectedBackgroundColor"));
                scroller.mSelectedForegroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("selectedForegroundColor"));
                JSONObject obj = node.optJSONObject("font");
                if(obj != null)
                {
                    AppConfig_Font font = parseFont(obj);
                    if(font != null)
                        scroller.mFont = font;
                }

                scroller.mKeylineColour = UpdatedStaticUtils.convertRgbToColour(node.optString("keylineColor"));
                scroller.mKeylinePadding = node.optInt("keylinePadding");
                scroller.mKeylineType = node.optString("keylineType");
                scroller.mKeylineHeight = node.optInt("keylineHeight");

                return scroller;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

	/**
	 * Parses two font-size lists, nativeFonts and articleFontsSizes. Entries without a placeholder
	 * are dropped and each list is stored only when non-empty. Article sizes are also scaled by
	 * the user's saved text-size step, and the first body size may be written to preferences.
	 */
	protected static AppConfig_Fonts parseFonts(JSONObject node)
	{
        try
        {
            AppConfig_Fonts fonts = new AppConfig_Fonts();

            // Shared by both font lists below
            ArrayList<AppConfig_FontSetting> fontSettings = null;

            JSONArray nodeArray = node.optJSONArray("nativeFonts");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();

                if(arrayCount > 0)
                {
                    fontSettings = new ArrayList<AppConfig_FontSetting>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            AppConfig_FontSetting font = new AppConfig_FontSetting();
                            font.mPlaceholder = obj.optString("placeholder");
                            font.mSize = obj.optInt("size");
                            // mOriginalSize keeps the size from the config, so the unscaled value
                            // survives the step scaling applied to article fonts.
                            font.mOriginalSize = font.mSize;

                            if(!TextUtils.isEmpty(font.mPlaceholder))
                                fontSettings.add(font);
                        }
                    }

                    // For a non-empty array whose entries all lack a placeholder, the list ends
                    // empty and is not stored.
                    fontSettings.trimToSize();
                }

                if(fontSettings != null && fontSettings.size() > 0)
                    fonts.mNativeFonts = fontSettings;
            }

            nodeArray = node.optJSONArray("articleFontsSizes");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();

                if(arrayCount > 0)
                {
                    // A new list is made here, so reusing the shared variable does not alter the
                    // native list already assigned above.
                    fontSettings = new ArrayList<AppConfig_FontSetting>();

                    // Preferences come from the application instance, not from mContext.
                    SharedPreferences prefs = MustacheApplication.getInstance().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
                    // currentTextSize is the number of 20 percent steps to apply, and 0 when never
                    // saved.
                    int currentStep = prefs.getInt("currentTextSize", 0);

                    int savedArticleFontSize = prefs.getInt("ArticleBodySize", 0);

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            AppConfig_FontSetting font = new AppConfig_FontSetting();
                            font.mPlaceholder = obj.optString("placeholder");
                            font.mSize = obj.optInt("size");
                            font.mOriginalSize = font.mSize;

                            if(currentStep > 0)
                            {
                                // Each step multiplies by 1.20 and rounds, compounding: size 15 at
                                // step 2 becomes 18 and then 21.6 rounded to 22. mStep is set only
                                // when a step was applied.
                                for (int x = 1; x <= currentStep; x++)
                                    font.mSize = (int) Math.round(font.mSize * 1.20);

                                font.mStep = currentStep;
                            }

                            if(!TextUtils.isEmpty(font.mPlaceholder))
                            {
                                fontSettings.add(font);

                                // When an ArticleBodySize placeholder is met and no body size was
                                // saved, its already scaled size is written with commit(), which
                                // writes synchronously. The saved value is read once before the
                                // loop, so a second ArticleBodySize entry would write again and
                                // win.
                                if(font.mPlaceholder.equalsIgnoreCase("ArticleBodySize"))
                                {
                                    if(savedArticleFontSize == 0)
                                        prefs.edit().putInt("ArticleBodySize", font.mSize).commit();
                                }
                            }
                        }
                    }

                    fontSettings.trimToSize();
                }

                if(fontSettings != null && fontSettings.size() > 0)
                    fonts.mArticleFonts = fontSettings;
            }

            // Returned even when both arrays were missing, leaving both lists at their defaults.
            return fonts;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

    /**
     * Parses subscription presentation and product modules. Image and purchase URLs turn a literal
     * null text into Java null. Modules without a type are skipped; each kept module collects its
     * own unlocks, its Android in-app products with their unlocks, and meta1 to meta4.
     */
    protected static AppConfig_Subscriptions parseSubscriptions(JSONObject node)
    {
        try
        {
            AppConfig_Subscriptions subscriptions = new AppConfig_Subscriptions();

            subscriptions.mHeaderImage = node.optString("headerImage");
            if("null".equalsIgnoreCase(subscriptions.mHeaderImage))
                subscriptions.mHeaderImage = null;

            subscriptions.mHeroImage = node.optString("heroImage");
            if("null".equalsIgnoreCase(subscriptions.mHeroImage))
                subscriptions.mHeroImage = null;

            subscriptions.mPurchaseURL = node.optString("PurchaseURL");
            if("null".equalsIgnoreCase(subscriptions.mPurchaseURL))
                subscriptions.mPurchaseURL =  null;

            // buttonTint is converted like every other colour in this class.
            subscriptions.mButtonTint = UpdatedStaticUtils.convertRgbToColour(node.optString("buttonTint"));

            JSONArray nodeArray = node.optJSONArray("modules");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    // mModules exists only when modules has elements, and it can still end empty
                    // if no element has a type.
                    subscriptions.mModules = new ArrayList<AppConfig_SubscriptionModule>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            AppConfig_SubscriptionModule module = new AppConfig_SubscriptionModule();
                            module.mType = obj.optString("type");

                            if(!TextUtils.isEmpty(module.mType))
                            {
                                // Module-level unlocks and per-product unlocks below both go
                                // through parseUnlocks, so names are lower-cased the same way in
                                // both.
                                JSONArray subNodeArray = obj.optJSONArray("unlocks");
                                if(subNodeArray != null)
                                    module.mUnlocks = parseUnlocks(subNodeArray);

                                subNodeArray = obj.optJSONArray("androidProducts");
                                if(subNodeArray != null)
                                {
                                    int subArrayCount = subNodeArray.length();

                                    if(subArrayCount > 0)
                                    {
                                        // mInApps is created only for a non-empty androidProducts
                                        // array; products are kept even when name or bundle is
                                        // empty.
                                        module.mInApps = new ArrayList<AppConfig_InAppPurchase>();
                                        for(int ii=0; ii < subArrayCount; ii++)
                                        {
                                            JSONObject subObj = subNodeArray.optJSONObject(ii);
                                            if(subObj != null)
                                            {
                                                AppConfig_InAppPurchase inApp = new AppConfig_InAppPurchase();
                                                inApp.mName = subObj.optString("name");
                                                inApp.mBundle = subObj.optString("bundle");

                                                JSONArray subSubNodeArray = subObj.optJSONArray("unlocks");
                                                if(subSubNodeArray != null)
                                                    inApp.mUnlocks = parseUnlocks(subSubNodeArray);

                                                module.mInApps.add(inApp);
                                            }
                                        }

                                        module.mInApps.trimToSize();
                                    }
                                }

                                // meta1 to meta4 are copied as text, empty when missing.
                                module.mMeta1 = obj.optString("meta1");
                                module.mMeta2 = obj.optString("meta2");
                                module.mMeta3 = obj.optString("meta3");
                                module.mMeta4 = obj.optString("meta4");

                                subscriptions.mModules.add(module);
                            }
                        }
                    }

                    subscriptions.mModules.trimToSize();
                }
            }

            return subscriptions;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Turns an array of unlock names into a map of lower-cased name to true, using Locale.ENGLISH
     * so casing does not follow the device language; [Premium, premium, ""] gives {premium=true}.
     * Returns null for a null or empty array, but an empty map when every name is empty.
     */
    protected static HashMap<String,Boolean> parseUnlocks(JSONArray nodeArray)
    {
        if(nodeArray != null)
        {
            try
            {
                int arrayCount = nodeArray.length();

                HashMap<String, Boolean> unlocks = new HashMap<String, Boolean>();
                if (arrayCount > 0)
                {
                    for (int ii = 0; ii < arrayCount; ii++) {
                        String key = nodeArray.optString(ii);
                        if (!TextUtils.isEmpty(key))
                            unlocks.put(key.toLowerCase(Locale.ENGLISH), true);
                    }

                    return unlocks;
                }
            }
            catch(Exception ex)
            {
				ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Maps each analytics module's type to its url, skipping modules that lack either; a repeated
     * type keeps the last url. Returns null when nothing is kept.
     */
    protected static HashMap<String,String> parseAnalytics(JSONObject node)
    {
        try
        {
            JSONArray nodeArray = node.optJSONArray("modules");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();

                if(arrayCount > 0)
                {
                    HashMap<String,String> modules = new HashMap<String,String>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            String key = obj.optString("type");
                            String value = obj.optString("url");

                            if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                                modules.put(key, value);
                        }
                    }

                    if(modules.size() > 0)
                        return modules;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Parses the mixed reader: top-level publications, zones with their publications and
	 * supplements, header and menu styling, supplement names, download and archive settings and
	 * reader menu items. Returns null only if something here throws.
	 */
	protected static AppConfig_Mixed_Reader parseReader(JSONObject node)
	{
        try
        {
            AppConfig_Mixed_Reader reader = new AppConfig_Mixed_Reader();

            JSONArray nodeArray = node.optJSONArray("Publications");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    reader.mPublications = new ArrayList<AppConfig_Publication>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            AppConfig_Publication publication = new AppConfig_Publication();
                            publication.mPublicationGuid = obj.optString("Guid");
                            publication.mPublicationName = obj.optString("Name");

                            // A publication is kept only with both a non-empty Guid and Name.
                            if(!TextUtils.isEmpty(publication.mPublicationGuid) && !TextUtils.isEmpty(publication.mPublicationName))
                                reader.mPublications.add(publication);
                        }
                    }

                    reader.mPublications.trimToSize();
                }
            }

            nodeArray = node.optJSONArray("Zones");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    reader.mZones = new ArrayList<AppConfig_Zone>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = nodeArray.optJSONObject(i);

                        if(obj != null)
                        {
                            // A zone starts with its own Guid and Name, but those are replaced by
                            // its first valid publication: a zone with Guid z and Publications
                            // [{Guid p1, Name A}] ends with Guid p1 and Name A.
                            AppConfig_Zone zone = new AppConfig_Zone();
                            zone.mPublicationGuid = obj.optString("Guid");
                            zone.mPublicationName = obj.optString("Name");

                            JSONArray nodeArrayInternal = obj.optJSONArray("Publications");
                            if(nodeArrayInternal != null)
                            {
                                int arrayCountInternal = nodeArrayInternal.length();
                                if(arrayCountInternal > 0)
                                {
                                    zone.mPublications = new ArrayList<AppConfig_Publication>();

                                    for(int ii=0; ii < arrayCountInternal; ii++)
                                    {
                                        JSONObject objInternal = nodeArrayInternal.optJSONObject(ii);

                                        if(objInternal != null)
                                        {
                                            AppConfig_Publication publication = new AppConfig_Publication();
                                            publication.mPublicationGuid = objInternal.optString("Guid");
                                            publication.mPublicationName = objInternal.optString("Name");

                                            if(!TextUtils.isEmpty(publication.mPublicationGuid) && !TextUtils.isEmpty(publication.mPublicationName))
                                                zone.mPublications.add(publication);
                                        }
                                    }

                                    // Only when at least one publication passed the Guid and Name
                                    // check does the zone take the first one's identity.
                                    if(zone.mPublications.size() > 0)
                                    {
                                        AppConfig_Publication defaultPublcation = zone.mPublications.get(0);
                                        zone.mPublicationGuid = defaultPublcation.mPublicationGuid;
                                        zone.mPublicationName = defaultPublcation.mPublicationName;
                                    }

                                    zone.mPublications.trimToSize();
                                }
                            }

                            // Supps follow the same Guid and Name rule but never change the zone's
                            // own identity.
                            nodeArrayInternal = obj.optJSONArray("Supps");
                            if(nodeArrayInternal != null)
                            {
                                int arrayCountInternal = nodeArrayInternal.length();
                                if(arrayCountInternal > 0)
                                {
                                    zone.mSupplements = new ArrayList<AppConfig_Publication>();

                                    for(int ii=0; ii < arrayCountInternal; ii++)
                                    {
                                        JSONObject objInternal = nodeArrayInternal.optJSONObject(ii);

                                        if(objInternal != null)
                                        {
                                            AppConfig_Publication supplement = new AppConfig_Publication();
                                            supplement.mPublicationGuid = objInternal.optString("Guid");
                                            supplement.mPublicationName = objInternal.optString("Name");

                                            if(!TextUtils.isEmpty(supplement.mPublicationGuid) && !TextUtils.isEmpty(supplement.mPublicationName))
                                                zone.mSupplements.add(supplement);
                                        }
                                    }

                                    zone.mSupplements.trimToSize();
                                }
                            }

                            // A zone is kept only if it ends with a non-empty Guid and Name, its
                            // own or inherited from its first publication. mAllPublcations lists
                            // the publications first and then the supplements, each in array
                            // order.
                            if(!TextUtils.isEmpty(zone.mPublicationGuid) && !TextUtils.isEmpty(zone.mPublicationName))
                            {
                                zone.mAllPublcations = new ArrayList<AppConfig_Publication>();
                                if(zone.mPublications != null)
                                    zone.mAllPublcations.addAll(zone.mPublications);
                                if(zone.mSupplements != null)
                                    zone.mAllPublcations.addAll(zone.mSupplements);

                                reader.mZones.add(zone);
                            }
                        }
                    }

                    reader.mZones.trimToSize();
                }
            }

            reader.menuFont = node.optString("menuFont");
            reader.menuTextColor = UpdatedStaticUtils.convertRgbToColour(node.optString("menuTextColor"));
            reader.menuColor = UpdatedStaticUtils.convertRgbToColour(node.optString("menuColor"));
            reader.headerFont = node.optString("headerFont");
            reader.headerImageURL = node.optString("headerImageURL");

            // The header and front page image URLs turn a literal null text into a Java null.
            if("null".equalsIgnoreCase(reader.headerImageURL))
                reader.headerImageURL = null;

            reader.headerColor = UpdatedStaticUtils.convertRgbToColour(node.optString("headerColor"));
            reader.frontPageBackgroundImagePortraitURL = node.optString("frontPageBackgroundImagePortraitURL");

            if("null".equalsIgnoreCase(reader.frontPageBackgroundImagePortraitURL))
                reader.frontPageBackgroundImagePortraitURL = null;

            reader.frontPageBackgroundImageLandscapeURL = node.optString("frontPageBackgroundImageLandscapeURL");

            if("null".equalsIgnoreCase(reader.frontPageBackgroundImageLandscapeURL))
                reader.frontPageBackgroundImageLandscapeURL = null;

            reader.splashTextColor = UpdatedStaticUtils.convertRgbToColour(node.optString("splashTextColor"));

            // A plain list of non-empty strings, separate from the per-zone Supps.
            nodeArray = node.optJSONArray("supplements");
            if(nodeArray != null)
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    reader.supplements = new ArrayList<String>();
                    for(int i=0; i < arrayCount; i++)
                    {
                        String key = nodeArray.optString(i);
                        if(!TextUtils.isEmpty(key))
                            reader.supplements.add(key);
                    }

                    reader.supplements.trimToSize();
                }
            }

            // AutoDownload is false when missing, and a missing Archive below reads as 0.
            reader.mAutoDownload = node.optBoolean("AutoDownload");

            // Null when the EditionPrompt key is absent.
            reader.mDownloadPromptFrequency = parseNathanBoolean(node);

            reader.mArchiveLimit = node.optInt("Archive");

            JSONArray menuArray = node.optJSONArray("MenuItems");
            if(menuArray != null) {
                reader.mMenuItems = parseReaderMenuItems(menuArray);
            }
            return reader;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
	}

    /**
     * Public so a reader menu array can be parsed on its own. Returns null for an empty array or
     * on an exception, otherwise an untrimmed list with one ES_FauxMenuItem per object element.
     */
    public static ArrayList<ES_FauxMenuItem> parseReaderMenuItems(JSONArray readerMenuItemsArray) {
        try {
            int itemCount = readerMenuItemsArray.length();

            if(itemCount > 0) {
                ArrayList<ES_FauxMenuItem> items = new ArrayList<ES_FauxMenuItem>();

                for(int i=0; i < itemCount; i++) {
                    JSONObject nodeObj = readerMenuItemsArray.optJSONObject(i);

                    if(nodeObj != null) {
                        // action is passed to the constructor and then assigned to the field
                        // again; both read the same key.
                        ES_FauxMenuItem item = new ES_FauxMenuItem(nodeObj.optString("action"));
                        item.action = nodeObj.optString("action");
                        item.text = nodeObj.optString("text");
                        item.url = nodeObj.optString("url");
                        item.type = nodeObj.optString("type");
                        item.meta1 = nodeObj.optString("meta1");
                        item.meta2 = nodeObj.optString("meta2");

                        items.add(item);
                    }
                }

                return items;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

	/**
	 * Maps EditionPrompt to a ReaderDownloadPrompt: true or always gives ALWAYS, false or never
	 * gives NEVER, and once or any other value gives ONCE, compared after lower-casing. Returns
	 * null when the key is absent, so the reader's prompt frequency is then null rather than ONCE.
	 */
	protected static AppConfig_Mixed_Reader.ReaderDownloadPrompt parseNathanBoolean(JSONObject jsonObject)
	{
        try
        {
            if (jsonObject.has("EditionPrompt"))
            {
                // optString reads a JSON boolean as its text, so EditionPrompt true reaches the
                // true case as well as the string "true".
                String value = jsonObject.optString("EditionPrompt", "once");
                switch (value.toLowerCase()) {
                    case "true":
                    case "always":
                        return AppConfig_Mixed_Reader.ReaderDownloadPrompt.ALWAYS;
                    case "false":
                    case "never":
                        return AppConfig_Mixed_Reader.ReaderDownloadPrompt.NEVER;
                    case "once":
                    default:
                        return AppConfig_Mixed_Reader.ReaderDownloadPrompt.ONCE;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the phone and tablet template names; returns null only if that throws.
     */
    protected static AppConfig_Templates parseTemplates(JSONObject node)
    {
        AppConfig_Templates templates = null;

        try
        {
            templates = new AppConfig_Templates();
            templates.mPhone = node.optString("phone");
            templates.mTablet = node.optString("tablet");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            templates = null;
        }
        return templates;
    }

	/**
	 * Builds a map of scheme name to colour scheme from every object-valued key. Returns null for
	 * an empty node, but a possibly empty map when keys exist and none holds an object;
	 * parseAppConfig then drops the empty map. Key spellings differ between fields, such as
	 * foreColor, navScrollerForeColour and lblForeColor, and must match exactly.
	 */
	protected static HashMap<String,AppConfig_ColourScheme> parseColourScheme(JSONObject node)
    {
        try
        {
            int keyCount = node.length();
            if(keyCount > 0)
            {
                Iterator<String> keys = node.keys();

                if(keys != null)
                {
                    HashMap<String,AppConfig_ColourScheme> schemes = new HashMap<String, AppConfig_ColourScheme>();

                    while(keys.hasNext())
                    {
                        String key = keys.next();

                        if(!TextUtils.isEmpty(key))
                        {
                            JSONObject nodeObj = node.optJSONObject(key);

                            if(nodeObj != null)
                            {
                                AppConfig_ColourScheme scheme = new AppConfig_ColourScheme();
                                scheme.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("backgroundColor"));
                                scheme.mForegroundColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("foreColor"));
                                scheme.mNavScrollerbackgroundColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("navScrollerbackgroundColor"));
                                scheme.mNavScrollerForeColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("navScrollerForeColour"));
                                scheme.mReadNowForeColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("readNowForeColor"));
                                scheme.mReadNowBackgroundColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("readNowBackgroundColor"));
                                scheme.mDownloadForeColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("downloadForeColor"));
                                scheme.mDownloadBackgroundColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("downloadBackgroundColor"));
                                scheme.mBtnArchiveForeColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("btnArchiveForeColor"));
                                scheme.mBtnArchiveBackgroundColor = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("btnArchiveBackgroundColor"));
                                scheme.mLabelForeColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("lblForeColor"));
                                scheme.mBtnCustomLauncherBackground = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("customLauncherBtnBackgroundColor"));
                                scheme.mBtnCustomLauncherForeground = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("customLauncherBtnForegroundColor"));

                                // A repeated key cannot occur within one JSON object here, so each
                                // scheme name maps to one scheme.
                                schemes.put(key, scheme);
                            }
                        }
                    }

                    if(schemes != null)
                        return schemes;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads placeholder images for the device class, taking the Phone block when isPhone and the
     * Tablet block otherwise. A placeholder is kept when at least one of its portrait or landscape
     * URLs is non-empty after the null text rule. The object is returned even without images; only
     * an exception gives null.
     */
    protected static AppConfig_Placeholders parsePlaceholders(JSONObject node)
    {
        AppConfig_Placeholders placeholders = null;

        try
        {
            placeholders = new AppConfig_Placeholders();

            placeholders.mHeaderImageUrl = node.optString("headerImageURL");

            if("null".equalsIgnoreCase(placeholders.mHeaderImageUrl))
                placeholders.mHeaderImageUrl = null;

            // The shared header image URL is read before and apart from the device-specific block.
            JSONObject obj = isPhone ? node.optJSONObject("Phone") : node.optJSONObject("Tablet");
            if(obj != null)
            {
                int keyCount = obj.length();
                if(keyCount > 0)
                {
                    Iterator<String> keys = obj.keys();

                    if(keys != null)
                    {
                        HashMap<String,AppConfig_Placeholder> schemes = new HashMap<String, AppConfig_Placeholder>();

                        while(keys.hasNext())
                        {
                            String key = keys.next();

                            if(!TextUtils.isEmpty(key))
                            {
                                JSONObject nodeObj = obj.optJSONObject(key);

                                if(nodeObj != null)
                                {
                                    AppConfig_Placeholder scheme = new AppConfig_Placeholder();
                                    scheme.mPortraitImageURL = nodeObj.optString("portraitImageURL");

                                    if("null".equalsIgnoreCase(scheme.mPortraitImageURL))
                                        scheme.mPortraitImageURL = null;

                                    scheme.mLandscapeImageURL = nodeObj.optString("landscapeImageURL");

                                    if("null".equalsIgnoreCase(scheme.mLandscapeImageURL))
                                        scheme.mLandscapeImageURL = null;

                                    if(!TextUtils.isEmpty(scheme.mPortraitImageURL) || !TextUtils.isEmpty(scheme.mLandscapeImageURL))
                                        schemes.put(key, scheme);
                                }
                            }
                        }

                        // mImages is assigned only when at least one placeholder survived, so it
                        // otherwise keeps its default.
                        if(schemes.size() > 0)
                            placeholders.mImages = schemes;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            placeholders = null;
        }

        return placeholders;
    }

    /**
     * Parses the data capture form and its fields. Text and password become text fields, button a
     * button with a fieldAction, keyLine a keyline and dropList a drop list; common fields are
     * filled afterwards. A field of unknown type, or a dropList without options, is logged and
     * skipped. Any exception discards the whole form.
     */
    protected static AppConfig_DataCaptureForm parseDataCaptureForm(JSONObject node)
    {
        AppConfig_DataCaptureForm form = null;

        try
        {
            form = new AppConfig_DataCaptureForm();
            form.mShowUntilCompleted = node.optBoolean("showUntilCompleted");
            form.mUrl = node.optString("targetUrl");
            form.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("backgroundColour"));
            form.mForegroundColour = UpdatedStaticUtils.convertRgbToColour(node.optString("foregroundColour"));
            form.mDescriptionText = node.optString("descriptionText");
            form.mThankYouText = node.optString("thankYouText");
            form.mHeaderImageUrl = node.optString("headerImageUrl");

            JSONArray array = node.optJSONArray("formFields");

            if(array != null)
            {
                int arrayCount = array.length();
                if(arrayCount > 0)
                {
                    // mFormFields is created only for a non-empty formFields array, and may end
                    // empty when no field type is recognised.
                    form.mFormFields = new ArrayList<AppConfig_FormField>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject obj = array.optJSONObject(i);
                        if(obj != null)
                        {
                            AppConfig_FormField field = null;
                            String fieldType = obj.optString("fieldType");

                            // Type names are compared case-insensitively, but mFieldType keeps the
                            // text as given.
                            if (fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("password"))
                            {
                                AppConfig_FormField_Text textField = new AppConfig_FormField_Text();
                                field = textField;
                                parseFormFieldText(textField, obj);
                            }
                            else if (fieldType.equalsIgnoreCase("button"))
                            {
                                // The button and the drop list are passed to parseFormFieldText,
                                // so they share the text field's colours, labels, font and border.
                                AppConfig_FormField_Button button = new AppConfig_FormField_Button();
                                field = button;
                                parseFormFieldText(button, obj);

                                button.mFieldAction = obj.optString("fieldAction");
                            }
                            else if (fieldType.equalsIgnoreCase("keyLine"))
                            {
                                AppConfig_FormField_KeyLine keyLine = new AppConfig_FormField_KeyLine();
                                field = keyLine;

                                // keyLineHeight is stored in the keyline's mWidth.
                                keyLine.mWidth = obj.optInt("keyLineHeight");
                            }
                            else if (fieldType.equalsIgnoreCase("dropList"))
                            {
                                // A dropList needs a non-empty dropListOptions array; otherwise
                                // field stays null and the entry is logged as unknown below.
                                // Options keep their array order with text and value copied as
                                // given.
                                JSONArray nodeArray = obj.optJSONArray("dropListOptions");

                                if (nodeArray != null)
                                {
                                    int nodeArrayCount = nodeArray.length();

                                    if (nodeArrayCount > 0)
                                    {
                                        AppConfig_FormField_DropList dropList = new AppConfig_FormField_DropList();
                                        field = dropList;
                                        parseFormFieldText(dropList, obj);

                                        dropList.mDropOptions = new ArrayList<AppConfig_FormField_DropListOption>();

                                        for (int x = 0; x < nodeArrayCount; x++) {
                                            JSONObject dropListOptionObj = nodeArray.optJSONObject(x);

                                            if (dropListOptionObj != null) {
                                                AppConfig_FormField_DropListOption dropListOption = new AppConfig_FormField_DropListOption();
                                                dropListOption.mOptionText = dropListOptionObj.optString("optionText");
                                                dropListOption.mOptionValue = dropListOptionObj.optString("optionValue");

                                                dropList.mDropOptions.add(dropListOption);
                                            }
                                        }

                                        dropList.mDropOptions.trimToSize();
                                    }
                                }
                            }

                            // backgroundColour is set here for every field type, including
                            // keylines that skip parseFormFieldText; for text-based fields it
                            // repeats the same key already read there.
                            if(field != null)
                            {
                                field.mFieldId = obj.optString("fieldId");
                                field.mFieldType = fieldType;
                                field.mIsRequired = obj.optBoolean("isRequired");
                                field.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(obj.optString("backgroundColour"));
                                form.mFormFields.add(field);
                            }
                            else
                                Log.e("ParserConfig", "Error - unknown data capture form type: ["+fieldType+"]");
                        }
                    }

                    form.mFormFields.trimToSize();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            form = null;
        }

        return form;
    }

    /**
     * Fills the text-based parts shared by text, button and drop list fields. A null target does
     * nothing, and an exception leaves the fields set so far in place.
     */
    protected static void parseFormFieldText(AppConfig_FormField_Text text, JSONObject obj)
    {
        if(text != null)
        {
            try
            {
                text.mBackgroundColour = UpdatedStaticUtils.convertRgbToColour(obj.optString("backgroundColour"));
                text.mForegroundColour = UpdatedStaticUtils.convertRgbToColour(obj.optString("foregroundColour"));
                text.mFieldDescription = obj.optString("fieldDescription");
                text.mFieldLabel = obj.optString("fieldLabel");

                JSONObject infoObj = obj.optJSONObject("font");
                if(infoObj != null)
                    text.mFont = parseFont(infoObj);

                infoObj = obj.optJSONObject("border");
                if(infoObj != null)
                    text.mBorder = parseBorder(infoObj);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads a border from colour and weight; the colour key is spelled colour here, as in the data
     * capture form, not color as elsewhere.
     */
    protected static AppConfig_Border parseBorder(JSONObject obj)
    {
        try
        {
            AppConfig_Border border = new AppConfig_Border();
            border.mColour = UpdatedStaticUtils.convertRgbToColour(obj.optString("colour"));
            border.mWeight = obj.optInt("weight");

            return border;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds adverts as a map of publication GUID to slot key to advert, from the Tablet block
     * only when isXLargeTablet. A slot needs a server: url fills mUrlPort and mLink from meta1 and
     * meta2, dfp fills mNetwork and mAdUnit from the same keys, and any other server keeps only
     * the frequency. {"g1":{"top":{"server":"dfp","meta1":"n","meta2":"u","frequency":3}}} gives
     * g1 to top to an advert with network n, unit u, frequency 3.
     */
    protected static HashMap<String, HashMap<String, AppConfig_Advert>> parseAdvertising(JSONObject node)
    {
        try
        {
            JSONObject obj = isXLargeTablet ? node.optJSONObject("Tablet") : node.optJSONObject("Phone");
            if(obj != null)
            {
                HashMap<String, HashMap<String,AppConfig_Advert>> adverts = new HashMap<String, HashMap<String, AppConfig_Advert>>();

                Iterator<String> keysGuid = obj.keys();
                while(keysGuid.hasNext())
                {
                    String guid = keysGuid.next();

                    JSONObject objGuid = obj.optJSONObject(guid);

                    // Empty GUID objects are skipped, but a GUID whose slots all lack a server is
                    // still stored with an empty map.
                    if(objGuid != null && objGuid.length() > 0)
                    {
                        HashMap<String,AppConfig_Advert> advertItems = new HashMap<String, AppConfig_Advert>();

                        Iterator<String> keys = objGuid.keys();
                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            JSONObject advertObj = objGuid.optJSONObject(key);

                            if(advertObj != null)
                            {
                                String server = advertObj.optString("server");

                                if(!TextUtils.isEmpty(server))
                                {
                                    AppConfig_Advert advert = new AppConfig_Advert();

                                    if(server.equalsIgnoreCase("url"))
                                    {
                                        advert.mUrlPort = advertObj.optString("meta1");
                                        advert.mLink = advertObj.optString("meta2");
                                    }
                                    else if(server.equalsIgnoreCase("dfp"))
                                    {
                                        advert.mNetwork = advertObj.optString("meta1");
                                        advert.mAdUnit = advertObj.optString("meta2");
                                    }

                                    advert.mFreq = advertObj.optInt("frequency");

                                    advertItems.put(key, advert);
                                }
                            }
                        }

                        adverts.put(guid, advertItems);
                    }
                }

                // Null when the device block had no usable GUID objects.
                if(adverts.size() > 0)
                    return adverts;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Parses each section zone: available sections start inactive, default ones active, and any
     * available section whose id also appears in Default is switched on. The zone is then
     * reordered against its saved copy before it is added. Returns null for a null or empty array
     * or on an exception.
     */
    protected static ArrayList<AppConfig_SectionZone> parseSectionsZones(JSONArray nodeArray)
    {
        if(nodeArray != null)
        {
            try
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    ArrayList<AppConfig_SectionZone> zones = new ArrayList<AppConfig_SectionZone>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject nodeObj = nodeArray.optJSONObject(i);

                        if(nodeObj != null)
                        {
                            AppConfig_SectionZone zone = new AppConfig_SectionZone();
                            zone.mLocale = nodeObj.optString("Locale");
                            zone.mName = nodeObj.optString("Name");

                            JSONArray internalNodeArray = nodeObj.optJSONArray("Available");
                            if(internalNodeArray != null)
                            {
                                ArrayList<AppConfig_SectionConfig> sections = parseSectionConfigs(internalNodeArray, false);
                                if(sections != null)
                                    zone.mAvailableSections = sections;
                            }

                            internalNodeArray = nodeObj.optJSONArray("Default");
                            if(internalNodeArray != null)
                            {
                                ArrayList<AppConfig_SectionConfig> sections = parseSectionConfigs(internalNodeArray, true);
                                if(sections != null)
                                    zone.mDefaultSections = sections;
                            }

                            // Matching uses mSectionId only: Available ids [1,2,3] with Default
                            // ids [3] leave only section 3 active, and default sections not listed
                            // as available change nothing.
                            if(zone.mDefaultSections != null && zone.mAvailableSections != null)
                            {
                                for(AppConfig_SectionConfig defaultSec : zone.mDefaultSections)
                                {
                                    for(AppConfig_SectionConfig availableSec : zone.mAvailableSections)
                                    {
                                        if(defaultSec.mSectionId == availableSec.mSectionId)
                                            availableSec.isActive = true;
                                    }
                                }
                            }

                            // Runs after the default flags are set, so a saved zone's active flags
                            // override them for the sections it knows.
                            updateSectionZoneFromSaved(mContext, zone);

                            zones.add(zone);
                        }
                    }

                    zones.trimToSize();
                    return zones;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Public so a zone can be merged with its saved copy outside parsing. Sections known to both
     * keep the saved order and active flag, sections new in the config follow in config order, and
     * sections only in the saved copy are dropped. Saved [3 off, 1 on] with new [1,2,3] gives [3
     * off, 1 on, 2]. Nothing changes if there is no saved zone or either list is empty.
     */
    public static void updateSectionZoneFromSaved(Context context, AppConfig_SectionZone linkedZone)
    {
        try
        {
            AppConfig_SectionZone oldZone = loadZoneFile(context, linkedZone.mName);

            // instanceof is false for null, so a zone with no saved file is left as parsed.
            if(oldZone instanceof AppConfig_SectionZone)
            {
                if (oldZone.mAvailableSections != null && oldZone.mAvailableSections.size() > 0 &&
                        linkedZone.mAvailableSections != null && linkedZone.mAvailableSections.size() > 0)
                {
                    // Collects ids in final order: first the saved order limited to ids still
                    // available, then the rest appended by the loop below.
                    ArrayList<Integer> orderedSections = new ArrayList<Integer>();

                    for (AppConfig_SectionConfig oldSection : oldZone.mAvailableSections)
                    {
                        for (AppConfig_SectionConfig config : linkedZone.mAvailableSections)
                        {
                            if (oldSection.mSectionId == config.mSectionId)
                            {
                                config.isActive = oldSection.isActive;
                                orderedSections.add(config.mSectionId);
                            }
                        }
                    }

                    // New sections are appended in config order after every saved one.
                    for (AppConfig_SectionConfig config : linkedZone.mAvailableSections)
                    {
                        if (!orderedSections.contains(config.mSectionId))
                            orderedSections.add(config.mSectionId);
                    }

                    orderedSections.trimToSize();

                    // Copied before clear(), because the rebuild below reads from the copy while
                    // refilling the same list object the zone holds.
                    ArrayList<AppConfig_SectionConfig> oldSections = new ArrayList<AppConfig_SectionConfig>(linkedZone.mAvailableSections);
                    linkedZone.mAvailableSections.clear();

                    for (Integer sectionId : orderedSections)
                    {
                        for (AppConfig_SectionConfig config : oldSections)
                        {
                            // The Integer unboxes for this comparison, so ids compare by value.
                            if (sectionId == config.mSectionId)
                                linkedZone.mAvailableSections.add(config);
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

    /**
     * Loads the saved zone stored under zoneFile_ followed by the zone name; anything that is not
     * an AppConfig_SectionZone, or a failed load, gives null.
     */
    protected static AppConfig_SectionZone loadZoneFile(Context context, String zoneName)
    {
        try
        {
            Object oldObj = SavedObjectsIO.loadFile(context, "zoneFile_" + zoneName);

            if(oldObj instanceof AppConfig_SectionZone)
                return (AppConfig_SectionZone)oldObj;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds section configs in array order, each marked with the given active flag. Index,
     * SectionID and Color are read as given, with missing ints becoming 0. Returns null for a null
     * or empty array, otherwise a trimmed list that may be empty.
     */
    protected static ArrayList<AppConfig_SectionConfig> parseSectionConfigs(JSONArray nodeArray, boolean active)
    {
        if(nodeArray != null)
        {
            try
            {
                int arrayCount = nodeArray.length();
                if(arrayCount > 0)
                {
                    ArrayList<AppConfig_SectionConfig> sections = new ArrayList<AppConfig_SectionConfig>();

                    for(int i=0; i < arrayCount; i++)
                    {
                        JSONObject nodeObj = nodeArray.optJSONObject(i);

                        if(nodeObj != null)
                        {
                            AppConfig_SectionConfig config = new AppConfig_SectionConfig();
                            config.mIndex = nodeObj.optInt("Index");
                            config.mName = nodeObj.optString("Name");
                            // SectionID is the key every merge step matches on, so sections
                            // without one all share id 0.
                            config.mSectionId = nodeObj.optInt("SectionID");
                            config.isActive = active;
                            config.mColour = UpdatedStaticUtils.convertRgbToColour(nodeObj.optString("Color"));

                            sections.add(config);

                        }
                    }

                    sections.trimToSize();
                    return sections;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return null;
    }
}
