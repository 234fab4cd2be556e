/*
 * Extends the base style handler with app-specific colours: font colours that switch to white in
 * night mode, header colours read from the application's config, and button and archive-bar
 * styling. The constructor registers a night-mode listener with the application and applies the
 * current mode at once, so the font colour fields are set before first use and refreshed on every
 * change. Header and button colours follow a precedence: a matching config entry first, then the
 * base mStyles, then a fixed default. The button methods read through the application's
 * mStyleHandler rather than this instance's own fields.
 */
package com.sollario.mustachetest.component.helper;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.infinitypro.component.helper.StyleHandler;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Header;

public class MixedStyleHandler extends StyleHandler {

    /**
     * Kept in a field so that this same instance is the one added to
     * mApplication.mNightModeListeners.
     */
    public Listeners.Listener_NightMode mNightModeListener;
    /**
     * Resource default returned by getTintColour when mStyles is null.
     */
    public int mTintColour;
    protected MustacheApplication mApplication;

    public MixedStyleHandler(MustacheApplication _application){
        super(_application);
        try {
            // Must be assigned before updateNightMode runs below, because that method reads
            // mApplication.
            mApplication = _application;
            mNightModeListener = new Listeners.Listener_NightMode() {
                @Override
                public void nightModeChanged() {
                    try {
                        updateNightMode();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mTintColour = mApplication.getResources().getColor(R.color.defaults_tintColour);
            // Registration makes every later mode change re-run updateNightMode; the direct call
            // that follows applies the current mode.
            mApplication.mNightModeListeners.add(mNightModeListener);
            updateNightMode();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the header foreground from mStyles once styles are loaded, otherwise the resource
     * default; a thrown exception also falls back to the default.
     */
    @Override
    public int getTintColour() {
        try{
            if(mStyles!=null){
                return mStyles.mHeaderFore;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return mTintColour;
    }

    /**
     * Overwrites the base class's app, headline and body font colours: all white in night mode,
     * the matching colour resources otherwise.
     */
    protected void updateNightMode(){
        try{
            if(mApplication.mIsNightMode){
                mAppFontColour = Color.WHITE;
                mHeadlineFontColour = Color.WHITE;
                mBodyFontColour = Color.WHITE;
            }else{
                mAppFontColour = mApplication.getResources().getColor(R.color.AppForeColor);
                mHeadlineFontColour = mApplication.getResources().getColor(R.color.HeadlineForeColor);
                mBodyFontColour = mApplication.getResources().getColor(R.color.BodyForeColor);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The lookup key is headerType lower-cased, so "Article" and "article" find the same entry,
     * and a missing entry falls back to the "default" key. The config is consulted only when the
     * headers map is non-empty. Otherwise, or when neither key exists, mStyles.mHeaderBg is used,
     * and white when styles are missing or a call throws.
     */
    public int getHeaderBackgroundColour(String headerType){
        try{
            if(mApplication.mAppConfigRoot!=null &&
                    mApplication.mAppConfigRoot.mHeaders!=null &&
                    mApplication.mAppConfigRoot.mHeaders.size()>0){
                AppConfig_Header header = mApplication.mAppConfigRoot.mHeaders.get(headerType.toLowerCase());
                if(header==null){
                    header = mApplication.mAppConfigRoot.mHeaders.get("Default".toLowerCase());
                }
                if(header!=null){
                    return header.mBackgroundColour;
                }
            }

            if(mStyles!=null){
                return mStyles.mHeaderBg;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return Color.WHITE;
    }

    /**
     * Same lookup as getHeaderBackgroundColour, but the foreground is the inversion of the
     * header's background colour, not a stored foreground; the fallbacks are mStyles.mHeaderFore
     * and then black.
     */
    public int getHeaderForegroundColour(String headerType){
        try{
            if(mApplication.mAppConfigRoot!=null &&
                    mApplication.mAppConfigRoot.mHeaders!=null &&
                    mApplication.mAppConfigRoot.mHeaders.size()>0){
                AppConfig_Header header = mApplication.mAppConfigRoot.mHeaders.get(headerType.toLowerCase());
                if(header==null){
                    header = mApplication.mAppConfigRoot.mHeaders.get("Default".toLowerCase());
                }
                if(header!=null){
                    return getInvertedColour(header.mBackgroundColour);
                }
            }

            if(mStyles!=null){
                return mStyles.mHeaderFore;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return Color.BLACK;
    }

    /**
     * Builds four colours for a tab: header background and foreground, a bleached variant of the
     * background and a darker variant of the foreground. If bleaching leaves the background
     * unchanged, its inversion is used instead, so the two states still differ.
     */
    public void applyTabColoursForHeader(TextView target, String headerType){
        try{
            int bright = getHeaderBackgroundColour(headerType);
            int real = getHeaderForegroundColour(headerType);
            int darker = super.bleach(bright, 4.f);
            int darker2 = super.getDarkerColour(real);

            if(darker==bright){
                darker = super.getInvertedColour(bright);
            }
            //Ensure all set
            if(bright!=0 && real!=0 && darker != 0 && darker2!=0){
                applyTabColour(target, darker, bright, darker2,real);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Colours come from the "App" colour scheme's read-now pair if present, else mStyles' header
     * background and foreground, else the tint colour and its inverted tint; the first is the
     * background, the second the text.
     */
    public void modifyButtonStyleToRead(TextView button){
        try{
            int navTint1 = mApplication.mStyleHandler.getTintColour();
            int navTint2 = mApplication.mStyleHandler.getInvertedTintColour();
            boolean mFetchedStyles = false;
            if(mApplication.mAppConfigRoot!=null &&
                    mApplication.mAppConfigRoot.mColourScheme!=null &&
                    mApplication.mAppConfigRoot.mColourScheme.size()>0 &&
                    mApplication.mAppConfigRoot.mColourScheme.containsKey("App")){
                AppConfig_ColourScheme colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");
                if(colourScheme!=null){
                    navTint1 = colourScheme.mReadNowBackgroundColor;
                    navTint2 = colourScheme.mReadNowForeColor;
                    mFetchedStyles = true;
                }
            }

            if(!mFetchedStyles && mApplication.mStyleHandler.mStyles!=null){
                navTint1 = mApplication.mStyleHandler.mStyles.mHeaderBg;
                navTint2 = mApplication.mStyleHandler.mStyles.mHeaderFore;
            }
            modifyButtonStyleToGeneric(button, navTint1, navTint2);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same precedence as modifyButtonStyleToRead, but using the scheme's download colours.
     */
    public void modifyButtonStyleToDownload(TextView button){
        try{
            int navTint1 = mApplication.mStyleHandler.getTintColour();
            int navTint2 = mApplication.mStyleHandler.getInvertedTintColour();
            boolean mFetchedStyles = false;
            if(mApplication.mAppConfigRoot!=null &&
                    mApplication.mAppConfigRoot.mColourScheme!=null &&
                    mApplication.mAppConfigRoot.mColourScheme.size()>0 &&
                    mApplication.mAppConfigRoot.mColourScheme.containsKey("App")){
                AppConfig_ColourScheme colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");
                if(colourScheme!=null){
                    navTint1 = colourScheme.mDownloadBackgroundColor;
                    navTint2 = colourScheme.mDownloadForeColor;
                    mFetchedStyles = true;
                }
            }

            if(!mFetchedStyles && mApplication.mStyleHandler.mStyles!=null){
                navTint1 = mApplication.mStyleHandler.mStyles.mHeaderBg;
                navTint2 = mApplication.mStyleHandler.mStyles.mHeaderFore;
            }

            modifyButtonStyleToGeneric(button, navTint1, navTint2);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void modifyButtonStyleToGeneric(TextView button, int navTint1, int navTint2){
        try{
            Typeface appFace = mApplication.mStyleHandler.mAppTypeface;
            // navTint2 is passed for all three states, so the text colour stays the same in every
            // state.
            ColorStateList tabForeState = mApplication.mStyleHandler.selectorTextDisabled(navTint2, navTint2, navTint2);

            //5dp corner radius
            float radius = 5 * button.getContext().getResources().getDisplayMetrics().density;
            // The corner radius is 5dp converted to pixels, e.g. 10px at density 2.0; navTint1 is
            // used for every state of the background.
            Drawable bg = mApplication.mStyleHandler.selectorBackgroundColor(navTint1, navTint1, navTint1, false, radius);

            //Apply API Specific Background
            if (Build.VERSION.SDK_INT < 16) {
                // setBackground exists only from API 16, so older versions use the deprecated
                // setBackgroundDrawable.
                button.setBackgroundDrawable(bg);
            } else {
                button.setBackground(bg);
            }

            // Clearing the transformation method shows the text as set, without e.g. a theme's
            // all-caps transformation.
            button.setTransformationMethod(null);
            button.setGravity(Gravity.CENTER);

            button.setTypeface(appFace);
            button.setTextColor(tabForeState);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same precedence as the button methods, using the scheme's archive colours. The layout gets a
     * flat background, and only its direct children are tinted: image drawables through a SRC_ATOP
     * colour filter, and text views with the app typeface and text colour. Other child types are
     * left unchanged.
     */
    public void modifyArchieveBtnStyle(LinearLayout archiveButton){
        try{
            int navTint1 = mApplication.mStyleHandler.getTintColour();
            int navTint2 = mApplication.mStyleHandler.getInvertedTintColour();
            boolean mFetchedStyles = false;
            if(mApplication.mAppConfigRoot!=null &&
                    mApplication.mAppConfigRoot.mColourScheme!=null &&
                    mApplication.mAppConfigRoot.mColourScheme.size()>0 &&
                    mApplication.mAppConfigRoot.mColourScheme.containsKey("App")){
                AppConfig_ColourScheme colourScheme = mApplication.mAppConfigRoot.mColourScheme.get("App");
                if(colourScheme!=null){
                    navTint1 = colourScheme.mBtnArchiveBackgroundColor;
                    navTint2 = colourScheme.mBtnArchiveForeColor;
                    mFetchedStyles = true;
                }
            }

            if(!mFetchedStyles && mApplication.mStyleHandler.mStyles!=null){
                navTint1 = mApplication.mStyleHandler.mStyles.mHeaderBg;
                navTint2 = mApplication.mStyleHandler.mStyles.mHeaderFore;
            }

            archiveButton.setBackgroundColor(navTint1);

            //Tint the child views
            if(archiveButton.getChildCount()>0){
                int listL1=archiveButton.getChildCount();
                for(int x=0;x<listL1;x++){

                    View element = archiveButton.getChildAt(x);
                    if(element instanceof ImageView){
                        ImageView imageView = (ImageView)element;
                        imageView.getDrawable().setColorFilter(navTint2, PorterDuff.Mode.SRC_ATOP);
                    } else if(element instanceof TextView){
                        TextView textView = (TextView)element;
                        Typeface appFace = mApplication.mStyleHandler.mAppTypeface;
                        textView.setTypeface(appFace);
                        textView.setTextColor(navTint2);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
