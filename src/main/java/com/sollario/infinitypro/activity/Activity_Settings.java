/*
 * Builds the settings screen: a feedback button that opens an email chooser, buttons leading to
 * section reordering, background refresh and help screens, and a switch for push notifications.
 * setupViews looks up each group's views, and setupComponents attaches the click and switch
 * handlers and hides the groups the configuration excludes. applyTheme then applies the configured
 * typeface and colours to those views. Title and body text views are looked up only when their
 * container exists, and push views only inside the push container. Turning push off clears the
 * registration at once, while turning it on goes through the coordinator's permission check.
 */
package com.sollario.infinitypro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.infinitypro.utils.ProStaticUtils;

public class Activity_Settings extends Activity_BasicTitleToolbar {

    protected TextView mSendFeedbackBody;
    protected TextView mSendFeedBackTitle;
    protected Button mFeedbackButton;
    protected View mFeedbackContainer;
    /**
     * Button that opens section reordering, and its group; the group is hidden in the content
     * edition.
     */
    protected Button mSectionsButton;
    protected View mEditSectionsContainer;
    protected Button mBackgroundRefreshButton;
    protected View mBackgroundRefreshContainer;
    protected Button mHelpButton;
    protected View mHelpContainer;
    protected TextView mHelpBody;
    protected TextView mHelpTitle;
    protected TextView mBackgroundRefreshBody;
    protected TextView mBackgroundRefreshTitle;
    protected TextView mSectionReorderBody;
    protected TextView mSectionReorderTitle;
    /**
     * Each listener field is created in setupComponents and attached straight to its button.
     */
    protected View.OnClickListener mFeedbackClickListener;
    protected View.OnClickListener mSectionsClickListener;
    protected View.OnClickListener mBackgroundRefreshClickListener;
    protected View.OnClickListener mHelpClickListener;
    /**
     * Push group; its child views are found inside this container, and the whole group is hidden
     * when the configuration has no push settings.
     */
    protected View mPushContainer;
    protected TextView mPushTitle;
    protected TextView mPushBody;
    protected SwitchCompat mPushSwitch;
    /**
     * Dividers between the groups. All four are hidden in the content edition, and the fourth is
     * shown again when push settings exist.
     */
    protected View mDivider1;
    protected View mDivider2;
    protected View mDivider3;
    protected View mDivider4;

    @Override
    protected void setupViews() {
        super.setupViews();

        try {
            mFeedbackContainer = findViewById(R.id.settings_sendFeedbackContainer);
            // Title and body views are looked up only when their container is in the layout;
            // otherwise they stay null.
            if(mFeedbackContainer != null){
                mSendFeedBackTitle = (TextView)findViewById(R.id.settings_sendFeedbackTitle);
                mSendFeedbackBody = (TextView)findViewById(R.id.settings_sendFeedbackBody);
            }

            mEditSectionsContainer = findViewById(R.id.settings_sectionReorderContainer);
            if(mEditSectionsContainer != null){
                mSectionReorderTitle = (TextView)findViewById(R.id.settings_sectionReorderTitle);
                mSectionReorderBody = (TextView)findViewById(R.id.settings_sectionReorderBody);
            }

            mBackgroundRefreshContainer = findViewById(R.id.settings_backgroundRefreshContainer);
            if(mBackgroundRefreshContainer != null){
                mBackgroundRefreshTitle = (TextView)findViewById(R.id.settings_backgroundRefreshTitle);
                mBackgroundRefreshBody = (TextView)findViewById(R.id.settings_backgroundRefreshBody);
            }

            mHelpContainer = findViewById(R.id.settings_helpContainer);
            if(mHelpContainer != null){
                mHelpTitle = (TextView)findViewById(R.id.settings_helpTitle);
                mHelpBody = (TextView)findViewById(R.id.settings_helpBody);
            }

            // Buttons are looked up whether or not their containers exist.
            mFeedbackButton = (Button)findViewById(R.id.settings_feedbackButton);
            mSectionsButton = (Button)findViewById(R.id.settings_sectionsReorderButton);
            mBackgroundRefreshButton = (Button)findViewById(R.id.settings_backgroundRefreshButton);
            mHelpButton = (Button)findViewById(R.id.settings_helpButton);

            mPushContainer = findViewById(R.id.settings_pushContainer);
            if(mPushContainer != null){
                // Searching within the container limits these lookups to the push group's own
                // children.
                mPushTitle = (TextView) mPushContainer.findViewById(R.id.settings_pushTitle);
                mPushBody = (TextView) mPushContainer.findViewById(R.id.settings_pushBody);
                mPushSwitch = (SwitchCompat) mPushContainer.findViewById(R.id.settings_pushToggle);
            }

            mDivider1 = findViewById(R.id.settings_divider1);
            mDivider2 = findViewById(R.id.settings_divider2);
            mDivider3 = findViewById(R.id.settings_divider3);
            mDivider4 = findViewById(R.id.settings_divider4);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        try{

            // Builds an ACTION_SEND intent whose single recipient is the feedback address from
            // resources and whose body comes from ProStaticUtils.getFeedbackText. It then shows a
            // chooser, titled with a translated string, so the user picks the app to send with.
            mFeedbackClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {getResources().getString(R.string.settings_feedback_emailAddress)});
                        String appName = getResources().getString(R.string.settings_feedback_subject);
                        // An empty subject resource leaves the subject out instead of sending an
                        // empty one.
                        if(!TextUtils.isEmpty(appName)){
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                        }

                        emailIntent.putExtra(Intent.EXTRA_TEXT, ProStaticUtils.getFeedbackText(proApplication));

                        startActivity(Intent.createChooser(emailIntent, proApplication.getTranslatedString(R.string.feedback_sendEmail)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mFeedbackButton.setOnClickListener(mFeedbackClickListener);

            // Each of the three navigation listeners starts its screen using the clicked view's
            // context.
            mSectionsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent reorderSectionIntent = new Intent(v.getContext(), Activity_Settings_ReorderSections.class);
                        startActivity(reorderSectionIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mSectionsButton.setOnClickListener(mSectionsClickListener);

            mBackgroundRefreshClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent backgroundRefreshIntent = new Intent(v.getContext(), Activity_Settings_BackgroundRefresh.class);
                        startActivity(backgroundRefreshIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mBackgroundRefreshButton.setOnClickListener(mBackgroundRefreshClickListener);

            mHelpClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent helpIntent = new Intent(v.getContext(), Activity_HelpScreen.class);
                        startActivity(helpIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            mHelpButton.setOnClickListener(mHelpClickListener);

            // The content edition hides the section reordering, background refresh and help groups
            // along with every divider; the feedback group stays visible.
            if(proApplication.mIsContentEdition){
                mEditSectionsContainer.setVisibility(View.GONE);
                mBackgroundRefreshContainer.setVisibility(View.GONE);
                mHelpContainer.setVisibility(View.GONE);

                mDivider1.setVisibility(View.GONE);
                mDivider2.setVisibility(View.GONE);
                mDivider3.setVisibility(View.GONE);
                mDivider4.setVisibility(View.GONE);
            }

            // Without an app config or its push settings, the push group is hidden and no switch
            // listener is attached.
            if(proApplication.mAppConfig == null || proApplication.mAppConfig.mPush == null){
                mPushContainer.setVisibility(View.GONE);
            } else {
                // The content-edition branch above may have hidden the fourth divider; it is shown
                // again alongside the push group.
                if(mDivider4.getVisibility() == View.GONE){
                    mDivider4.setVisibility(View.VISIBLE);
                }

                mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try{
                            if(isChecked){
                                boolean pushEnabled = InfinityPushSDK.isDeviceRegistered(buttonView.getContext());

                                if(!pushEnabled){
                                    // Turning the switch on only checks registration here. When
                                    // the device is not registered, the coordinator's permission
                                    // check takes over, with the switch's context cast to an
                                    // Activity.
                                    proApplication.mInfinityCoordinator.checkForPushPermissions((Activity)buttonView.getContext());
                                }
                            } else {
                                // Turning the switch off acts at once: it stores a user preference
                                // of false and clears the registration, using the application
                                // context.
                                InfinityPushSDK.setUserPreference(application,false);
                                InfinityPushSDK.clearRegistration(application);
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });

                // The listener is already attached, so this setChecked calls it whenever the
                // registration state differs from the switch's current state. With a registered
                // device that path finds the registration and does nothing more.
                boolean pushEnabled = InfinityPushSDK.isDeviceRegistered(this);
                mPushSwitch.setChecked(pushEnabled);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        try {
            // The font step and the colour step are independent: fonts change only when an app
            // typeface is set, and colours only when the config has styles.
            Typeface nextBaseTypeface = proApplication.mStyleHandler.mAppTypeface;
            if(nextBaseTypeface != null){
                //Set fonts (if specified)
                mSendFeedBackTitle.setTypeface(nextBaseTypeface);
                mSendFeedbackBody.setTypeface(nextBaseTypeface);
                mSectionReorderTitle.setTypeface(nextBaseTypeface);
                mSectionReorderBody.setTypeface(nextBaseTypeface);
                mBackgroundRefreshTitle.setTypeface(nextBaseTypeface);
                mBackgroundRefreshBody.setTypeface(nextBaseTypeface);
                mHelpTitle.setTypeface(nextBaseTypeface);
                mHelpBody.setTypeface(nextBaseTypeface);
                mFeedbackButton.setTypeface(nextBaseTypeface);
                mSectionsButton.setTypeface(nextBaseTypeface);
                mBackgroundRefreshButton.setTypeface(nextBaseTypeface);
                mHelpButton.setTypeface(nextBaseTypeface);
                mPushTitle.setTypeface(nextBaseTypeface);
                mPushBody.setTypeface(nextBaseTypeface);
            }

            if(proApplication.mAppConfig != null && proApplication.mAppConfig.mStyles != null){
                AppConfig_Styles styleConfig = proApplication.mAppConfig.mStyles;

                // Every title and body, the push ones included, gets the app font colour.
                proApplication.mStyleHandler.applyAppFontColour(mSendFeedBackTitle);
                proApplication.mStyleHandler.applyAppFontColour(mSendFeedbackBody);
                proApplication.mStyleHandler.applyAppFontColour(mSectionReorderTitle);
                proApplication.mStyleHandler.applyAppFontColour(mSectionReorderBody);
                proApplication.mStyleHandler.applyAppFontColour(mHelpTitle);
                proApplication.mStyleHandler.applyAppFontColour(mHelpBody);

                proApplication.mStyleHandler.applyAppFontColour(mBackgroundRefreshTitle);
                proApplication.mStyleHandler.applyAppFontColour(mBackgroundRefreshBody);
                proApplication.mStyleHandler.applyAppFontColour(mPushTitle);
                proApplication.mStyleHandler.applyAppFontColour(mPushBody);

                // Platform id 493 styles the four buttons from the scroller colours in the styles
                // config, and any other id uses the style handler's header colours.
                if(proApplication.mAppConfig.mAppPlatId == 493){
                    proApplication.mStyleHandler.applyBackground(mFeedbackButton, true, false);
                    proApplication.mStyleHandler.applyBackground(mSectionsButton, true, false);
                    proApplication.mStyleHandler.applyBackground(mBackgroundRefreshButton, true, false);
                    proApplication.mStyleHandler.applyBackground(mHelpButton, true, false);
                    mFeedbackButton.setTextColor(proApplication.mStyleHandler.selectorText(styleConfig.mScrollerForeColor, styleConfig.mScrollerBgColor));
                    mSectionsButton.setTextColor(proApplication.mStyleHandler.selectorText(styleConfig.mScrollerForeColor, styleConfig.mScrollerBgColor));
                    mBackgroundRefreshButton.setTextColor(proApplication.mStyleHandler.selectorText(styleConfig.mScrollerForeColor, styleConfig.mScrollerBgColor));
                    mHelpButton.setTextColor(proApplication.mStyleHandler.selectorText(styleConfig.mScrollerForeColor, styleConfig.mScrollerBgColor));
                }  else {
                    int nextBgColour = proApplication.mStyleHandler.mStyles.mHeaderBg;
                    int nextFGColour = proApplication.mStyleHandler.mStyles.mHeaderFore;
                    proApplication.mStyleHandler.applyBackground(mFeedbackButton, nextFGColour, nextBgColour, true);
                    proApplication.mStyleHandler.applyBackground(mSectionsButton, nextFGColour, nextBgColour, true);
                    proApplication.mStyleHandler.applyBackground(mBackgroundRefreshButton, nextFGColour, nextBgColour, true);
                    proApplication.mStyleHandler.applyBackground(mHelpButton, nextFGColour, nextBgColour, true);
                    // Here selectorText gets the background colour first and the foreground
                    // second, the reverse of the order passed to applyBackground above.
                    mSectionsButton.setTextColor(proApplication.mStyleHandler.selectorText(nextBgColour, nextFGColour));
                    mFeedbackButton.setTextColor(proApplication.mStyleHandler.selectorText(nextBgColour, nextFGColour));
                    mBackgroundRefreshButton.setTextColor(proApplication.mStyleHandler.selectorText(nextBgColour, nextFGColour));
                    mHelpButton.setTextColor(proApplication.mStyleHandler.selectorText(nextBgColour, nextFGColour));
                }

                int tintColour = proApplication.mStyleHandler.getTintColour();
                int invertedTintColour = proApplication.mStyleHandler.getInvertedTintColour();

                // Builds a three-entry colour state list from the inverted tint and tint colours
                // for the push switch's thumb.
                ColorStateList switchColour = proApplication.mStyleHandler.selectorText(invertedTintColour, tintColour, tintColour);

                // mutate stops the tint from reaching other switches that share the same thumb
                // drawable, and DrawableCompat.wrap lets tint lists work on older platform
                // versions.
                Drawable drawable = mPushSwitch.getThumbDrawable().mutate();
                Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTintList(wrapDrawable, switchColour);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the base handling runs; this screen has nothing of its own to redo on a
        // configuration change.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void trackPage() {
        // After the base class's own tracking, records the settings view only when tracking is
        // configured.
        super.trackPage();

        try {
            if (proApplication.mTrackingHandler != null) {
                proApplication.mTrackingHandler.trackViewSettings();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        // The buttons and dividers in this layout are dereferenced in setupComponents without null
        // checks, so the layout needs those ids.
        return R.layout.activity_settings;
    }
}
