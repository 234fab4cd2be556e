/*
 * Turns the config JSON into an AppConfig with one static helper per section; each helper is given
 * the section's object or array and returns null for a missing one, and parseAppConfig only wires
 * them together. Text values pass through optText and colours through optColour, so empty text
 * becomes null while colour conversion is left to ProStaticUtils. Nothing is kept between calls.
 */
package com.sollario.infinitypro.component.feed.parser;

import android.text.TextUtils;

import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinitypro.object.AppConfig;
import com.sollario.infinitypro.object.config.AppConfig_Advert;
import com.sollario.infinitypro.object.config.AppConfig_Adverts;
import com.sollario.infinitypro.object.config.AppConfig_Content;
import com.sollario.infinitypro.object.config.AppConfig_Font;
import com.sollario.infinitypro.object.config.AppConfig_Menu;
import com.sollario.infinitypro.object.config.AppConfig_Payments;
import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.infinitypro.object.config.AppConfig_Reader;
import com.sollario.infinitypro.object.config.AppConfig_Readeritems;
import com.sollario.infinitypro.object.config.AppConfig_Splashscreen;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.infinitypro.object.config.AppConfig_Template;
import com.sollario.infinitypro.object.config.AppConfig_TextView;
import com.sollario.infinitypro.utils.ProStaticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the pro app's config into an AppConfig. Every part is optional and is left null when its
 * key is missing; colours are "R,G,B" or "#RRGGBB" strings. The keys:
 * <pre>
 * {"AppPlatformID":1, "Feed":true, "Publication":false, "IsHalo":false, "LoginProvider":"",
 *  "BackgroundImagePortrait":"", "BackgroundImageLandscape":"",
 *  "Push":{"PushSuiteAppID":"","PushSuiteKey":"","PushSuiteSecret":""},
 *  "Template":{"Name":"Vulcan","IsPhone":true,"TableViewUsesDropShadows":true},
 *  "Splashscreen":{"PhoneImage":"","TabletPortraitImage":"","TabletLandscapeImage":"","BackgroundColor":"","SpinnerColor":""},
 *  "Styles":{"AppBackgroundColor":"","AppForeColor":"","HeaderBackgroundColor":"","HeaderForeColor":"",
 *            "ScrollerBackgroundColor":"","ScrollerForeColor":"","HeaderImageURL":"",
 *            "AppFont":{"name":"","url":"","color":"","inAssets":true},"HeadlineFont":{..},"BodyFont":{..}},
 *  "Menu":{"BackgroundColor":"","ForeColor":"","ForeColorTablet":""},
 *  "Reader":{"TopNavItems":[{"action":"","text":"","type":"EDITIONS"}]},
 *  "Content":{"Popup":true,"Publications":[{"GUID":"","Name":""}]},
 *  "Adverts":{"MPU":{"network":"","adUnit":"","code":"","frequency":0,"link":"","urlPortrait":"","urlLandscape":""}},
 *  "Payments":{"HasAppSubscriptions":false,"HasAppSinglePayments":false},
 *  "TextViews":[{"key":"","text":""}]}
 * </pre>
 */
public class Parser_AppConfig {

    /**
     * Null when the text is not a config object.
     */
    public static AppConfig parseAppConfig(String json) {
        try {
            // Text that is not a JSON object throws here and gives null, never a half-filled
            // config.
            JSONObject root = new JSONObject(json);
            AppConfig config = new AppConfig();

            // Missing numbers read as 0 and missing flags as false.
            config.mAppPlatId = root.optInt("AppPlatformID");
            config.mFeed = root.optBoolean("Feed");
            config.mPublication = root.optBoolean("Publication");
            config.mIsHalo = root.optBoolean("IsHalo");
            config.mLoginProvider = optText(root, "LoginProvider");
            config.mBackgroundImgPort = optText(root, "BackgroundImagePortrait");
            config.getmBackgroundImgLand = optText(root, "BackgroundImageLandscape");

            // optJSONObject also gives null when the key holds something other than an object, so
            // a wrong type reads the same as a missing section.
            config.mPush = parsePush(root.optJSONObject("Push"));
            config.mTemplate = parseTemplate(root.optJSONObject("Template"));
            config.mSplashscreen = parseSplashscreen(root.optJSONObject("Splashscreen"));
            config.mStyles = parseStyles(root.optJSONObject("Styles"));
            config.mMenu = parseMenu(root.optJSONObject("Menu"));
            config.mReaderConfigs = parseReader(root.optJSONObject("Reader"));
            config.mContent = parseContent(root.optJSONObject("Content"));
            config.mAdverts = parseAdverts(root.optJSONObject("Adverts"));
            config.mPaymentConfig = parsePayments(root.optJSONObject("Payments"));
            // TextViews is an array, not an object, so it is read with optJSONArray; a non-array
            // value reads as missing.
            config.mAppConfigTextViews = parseTextViews(root.optJSONArray("TextViews"));

            // Sections that were missing stay null in the returned config, so readers of AppConfig
            // must check each one.
            return config;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The string under the key, or null when it is missing, empty or "null".
     */
    protected static String optText(JSONObject node, String key) {
        // The null fallback makes a missing key give null rather than an empty string.
        String value = node.optString(key, null);
        // A JSON null value reads back as the text "null", so it ends as null here, as does
        // "NULL"; only exact emptiness counts, so " " is kept.
        if (TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    protected static int optColour(JSONObject node, String key) {
        // A missing key hands the converter an empty string rather than null.
        return ProStaticUtils.convertRgbToColour(node.optString(key));
    }

    protected static PushSuiteConfig parsePush(JSONObject node) {
        // Like every section parser here, a null node gives a null section, so the caller can pass
        // optJSONObject's result straight in.
        if (node == null) {
            return null;
        }
        PushSuiteConfig push = new PushSuiteConfig();
        // Each of the three values is null when missing or empty; the object itself exists
        // whenever a Push object does.
        push.mAppId = optText(node, "PushSuiteAppID");
        push.mKey = optText(node, "PushSuiteKey");
        push.mSecret = optText(node, "PushSuiteSecret");
        return push;
    }

    protected static AppConfig_Template parseTemplate(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Template template = new AppConfig_Template();
        template.mName = optText(node, "Name");
        // A missing IsPhone counts as a phone template, while a missing TableViewUsesDropShadows
        // counts as false.
        template.isPhone = node.optBoolean("IsPhone", true);
        template.mTableViewusesdropShadows = node.optBoolean("TableViewUsesDropShadows");
        return template;
    }

    protected static AppConfig_Splashscreen parseSplashscreen(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Splashscreen splashscreen = new AppConfig_Splashscreen();
        splashscreen.mPhoneImage = optText(node, "PhoneImage");
        splashscreen.mTabletPortraitImage = optText(node, "TabletPortraitImage");
        splashscreen.mTabletLandscapeImage = optText(node, "TabletLandscapeImage");
        splashscreen.mBgColour = optColour(node, "BackgroundColor");
        splashscreen.mSpinnerColour = optColour(node, "SpinnerColor");
        return splashscreen;
    }

    protected static AppConfig_Styles parseStyles(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Styles styles = new AppConfig_Styles();
        styles.mAppBgColor = optColour(node, "AppBackgroundColor");
        styles.mAppForeColor = optColour(node, "AppForeColor");
        styles.mHeaderBg = optColour(node, "HeaderBackgroundColor");
        styles.mHeaderFore = optColour(node, "HeaderForeColor");
        styles.mScrollerBgColor = optColour(node, "ScrollerBackgroundColor");
        styles.mScrollerForeColor = optColour(node, "ScrollerForeColor");
        // The header image is text, not a colour, so it goes through optText.
        styles.mHeaderImageUrl = optText(node, "HeaderImageURL");
        // Each font is parsed on its own; a missing font key leaves only that font null.
        styles.mAppFont = parseFont(node.optJSONObject("AppFont"));
        styles.mHeadlineFont = parseFont(node.optJSONObject("HeadlineFont"));
        styles.mBodyFont = parseFont(node.optJSONObject("BodyFont"));
        return styles;
    }

    protected static AppConfig_Font parseFont(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Font font = new AppConfig_Font();
        font.mFontName = optText(node, "name");
        font.mFontUrl = optText(node, "url");
        font.mFontColor = optColour(node, "color");
        // Without an inAssets key the font is marked as in assets.
        font.mFontInAssets = node.optBoolean("inAssets", true);
        return font;
    }

    protected static AppConfig_Menu parseMenu(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Menu menu = new AppConfig_Menu();
        menu.mBgColor = optColour(node, "BackgroundColor");
        menu.mForeColor = optColour(node, "ForeColor");
        menu.mForeColourTablet1 = optColour(node, "ForeColorTablet");
        return menu;
    }

    protected static AppConfig_Reader parseReader(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Reader reader = new AppConfig_Reader();
        JSONArray items = node.optJSONArray("TopNavItems");
        // A missing or empty TopNavItems leaves topNavLeftItems unset, whereas parseContent makes
        // an empty list for an empty Publications array.
        if (items != null && items.length() > 0) {
            reader.topNavLeftItems = new ArrayList<AppConfig_Readeritems>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemObj = items.optJSONObject(i);
                // Entries that are not objects are skipped; an item is added even when all its
                // texts are null, e.g. [{"type":"EDITIONS"}] gives one item with null action and
                // text.
                if (itemObj != null) {
                    AppConfig_Readeritems item = new AppConfig_Readeritems();
                    item.action = optText(itemObj, "action");
                    item.text = optText(itemObj, "text");
                    item.type = optText(itemObj, "type");
                    reader.topNavLeftItems.add(item);
                }
            }
        }
        return reader;
    }

    protected static AppConfig_Content parseContent(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Content content = new AppConfig_Content();
        content.mPopup = node.optBoolean("Popup");
        JSONArray publications = node.optJSONArray("Publications");
        if (publications != null) {
            // An array with no usable entries still gives an empty list.
            content.mPublications = new ArrayList<AppConfig_Publication>();
            for (int i = 0; i < publications.length(); i++) {
                JSONObject publicationObj = publications.optJSONObject(i);
                // A publication needs a non-empty GUID: [{"GUID":"a","Name":"A"},{"Name":"B"}]
                // gives a single publication, "a".
                if (publicationObj != null && optText(publicationObj, "GUID") != null) {
                    AppConfig_Publication publication = new AppConfig_Publication();
                    publication.mPublicationGuid = optText(publicationObj, "GUID");
                    publication.mPublicationName = optText(publicationObj, "Name");
                    content.mPublications.add(publication);
                }
            }
        }
        return content;
    }

    protected static AppConfig_Adverts parseAdverts(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Adverts adverts = new AppConfig_Adverts();
        // The Adverts object is returned even without an MPU, with mMpu left unset; only the MPU
        // key is read.
        JSONObject mpu = node.optJSONObject("MPU");
        if (mpu != null) {
            AppConfig_Advert advert = new AppConfig_Advert();
            advert.mNetwork = optText(mpu, "network");
            advert.mAdUnit = optText(mpu, "adUnit");
            advert.mCode = optText(mpu, "code");
            // A missing frequency reads as 0.
            advert.mFreq = mpu.optInt("frequency");
            advert.mLink = optText(mpu, "link");
            advert.mUrlPort = optText(mpu, "urlPortrait");
            advert.mUrlLand = optText(mpu, "urlLandscape");
            adverts.mMpu = advert;
        }
        return adverts;
    }

    protected static AppConfig_Payments parsePayments(JSONObject node) {
        if (node == null) {
            return null;
        }
        AppConfig_Payments payments = new AppConfig_Payments();
        payments.hasAppSubscriptions = node.optBoolean("HasAppSubscriptions");
        payments.hasAppSinglePayments = node.optBoolean("HasAppSinglePayments");
        return payments;
    }

    protected static ArrayList<AppConfig_TextView> parseTextViews(JSONArray array) {
        // A missing TextViews array gives null, an empty one an empty list.
        if (array == null) {
            return null;
        }
        ArrayList<AppConfig_TextView> textViews = new ArrayList<AppConfig_TextView>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject textObj = array.optJSONObject(i);
            // A text needs a non-empty key; entries keep their order and a repeated key is added
            // again, not replaced.
            if (textObj != null && optText(textObj, "key") != null) {
                AppConfig_TextView textView = new AppConfig_TextView();
                textView.mKey = optText(textObj, "key");
                // Unlike the other texts, a missing text becomes an empty string here rather than
                // null.
                textView.mText = textObj.optString("text");
                textViews.add(textView);
            }
        }
        return textViews;
    }
}
