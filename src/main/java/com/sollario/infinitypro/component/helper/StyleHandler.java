/*
 * Builds colour and font styling for views and applies it: state-list backgrounds, colour state
 * lists for text, tints, tab underlines and a colour scale for progress. The constructor loads
 * default font colours from resources. setStyles then overrides them and loads typefaces from the
 * supplied style configuration; until it is called, tint lookups fall back to cyan and the
 * typeface setters do nothing. Most entry points derive colours through getTintColour and
 * getInvertedTintColour, build drawables through the selectorBackgroundColor overloads and
 * getDrawable, and hand them to a view. Most methods catch their own exceptions, print the trace
 * and return null, the input colour or a fallback instead of throwing.
 */
package com.sollario.infinitypro.component.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sollario.infinity.widgets.CircularProgressBar;
import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.config.AppConfig_Styles;
import com.sollario.readersdk.widgets.FontCache;

/**
 * Holds the current style configuration along with the colours and typefaces resolved from it. The
 * application object passed in supplies the resources and the context used for font loading.
 */
public class StyleHandler {

    protected InfinityProApplication mApplication;
    /**
     * Null until setStyles is called with a non-null value; getTintColour, applyTabColour and the
     * font-name getters check it and fall back when it is null.
     */
    public AppConfig_Styles mStyles;
    /**
     * These three start as resource colours and are replaced, one font group at a time, in
     * setStyles. The apply*Colour methods read them at call time, so views styled before setStyles
     * keep the old colours.
     */
    public int mAppFontColour;
    public int mHeadlineFontColour;
    public int mBodyFontColour;

    /**
     * Stay null until setStyles finds the matching font group; applyAppFont and applyBodyFont skip
     * the view while their typeface is null.
     */
    public Typeface mAppTypeface;
    public Typeface mHeadlineTypeface;
    public Typeface mBodyTypeface;

    /**
     * Only colours are read here; the typefaces and mStyles stay null. If reading a resource
     * throws, the trace is printed and the colours not yet read keep the int default of 0, which
     * is fully transparent.
     */
    public StyleHandler(InfinityProApplication _application)
    {
        try {
            mApplication = _application;
            mAppFontColour = mApplication.getResources().getColor(R.color.AppForeColor);
            mHeadlineFontColour = mApplication.getResources().getColor(R.color.HeadlineForeColor);
            mBodyFontColour = mApplication.getResources().getColor(R.color.BodyForeColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each font group is optional: a missing group leaves that colour and typeface as they were,
     * either from the constructor or from an earlier call. The groups run in the order app,
     * headline, body under one try, so if loading the app typeface throws, the headline and body
     * groups are not applied on that call. mStyles is stored first, so it is kept even when a
     * later step fails.
     */
    public void setStyles(AppConfig_Styles _styles)
    {
        try {
            mStyles = _styles;
            if (mStyles != null) {
                if (mStyles.mAppFont != null)
                {
                    mAppFontColour = mStyles.mAppFont.mFontColor;
                    // Font names are relative to the fonts asset folder: for example a name of
                    // Serif.ttf is loaded from fonts/Serif.ttf through FontCache, with the
                    // application as context.
                    mAppTypeface = FontCache.get(convertTypefaceNameToAssetPath(mStyles.mAppFont.mFontName), mApplication, true);
                }
                if (mStyles.mHeadlineFont != null)
                {
                    mHeadlineFontColour = mStyles.mHeadlineFont.mFontColor;
                    mHeadlineTypeface = FontCache.get(convertTypefaceNameToAssetPath(mStyles.mHeadlineFont.mFontName), mApplication, true);
                }
                if (mStyles.mBodyFont != null)
                {
                    mBodyFontColour = mStyles.mBodyFont.mFontColor;
                    mBodyTypeface = FontCache.get(convertTypefaceNameToAssetPath(mStyles.mBodyFont.mFontName), mApplication, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Basic state list selector for the pressed and default states.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press)
    {
        return selectorBackgroundColor(_normal, _press, false);
    }

    /**
     * A _rounded value of -1f means square corners; see getDrawable.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, boolean _border)
    {
        return selectorBackgroundColor(_normal, _press, _border, -1f);
    }
    /**
     * The pressed and default drawables are built with the two colours swapped. Pressed fills with
     * _press and, when bordered, strokes in _normal; the default fills with _normal and strokes in
     * _press. StateListDrawable takes the first entry whose states match, and the empty state set
     * matches every state, so it must be added last or it would hide the pressed entry. On failure
     * null is returned, and passing that to setBackground removes the background.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, boolean _border, float _rounded)
    {
        StateListDrawable returnObj = null;
        try {
            returnObj = new StateListDrawable();
            returnObj.addState(new int[]{android.R.attr.state_pressed}, getDrawable(_press, _normal, _border, _rounded));
            returnObj.addState(new int[] { }, getDrawable(_normal, _press, _border, _rounded));

        } catch (Exception e) {
            e.printStackTrace();
            returnObj = null;
        }

        return returnObj;
    }

    /**
     * Same as the four-argument form without _disabled, but adds a disabled entry and uses square
     * corners.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, int _disabled, boolean _border) {
        return selectorBackgroundColor(_normal, _press, _disabled, _border, -1f);
    }
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, int _disabled, boolean _border, float _rounded)
    {
        StateListDrawable returnObj = null;
        try {
            returnObj = new StateListDrawable();
            returnObj.addState(new int[] { android.R.attr.state_pressed }, getDrawable(_press, _normal, _border, _rounded));
            // The disabled entry uses _disabled for both fill and border, so a bordered disabled
            // view shows no contrasting outline. The negated attribute matches views whose
            // state_enabled is absent.
            returnObj.addState(new int[] { -android.R.attr.state_enabled }, getDrawable(_disabled, _disabled, _border, _rounded));
            returnObj.addState(new int[] { }, getDrawable(_normal, _press, _border, _rounded));

        } catch (Exception e) {
            e.printStackTrace();
            returnObj = null;
        }

        return returnObj;
    }

    /**
     * With a border the result is always a GradientDrawable, and it has square corners when
     * _rounded is the -1f sentinel. Without a border a GradientDrawable is used only for rounding;
     * otherwise the result is a plain ColorDrawable. For example getDrawable(red, blue, true, 8f)
     * gives a red fill, 8px corners and a blue outline.
     */
    public Drawable getDrawable(int _normal, int _press, boolean _border, float _rounded) {
        Drawable d = null;
        try {
            if (_border) {
                GradientDrawable g = new GradientDrawable();
                g.setColor(_normal);
                if (_rounded != -1f) {
                    g.setCornerRadius(_rounded);
                } else {
                    g.setCornerRadius(0);
                }
                // 1px border in the second colour
                g.setStroke(1, _press);
                d = (Drawable) g;
            }
            else
            {
                if (_rounded != -1f) {
                    GradientDrawable g = new GradientDrawable();
                    g.setColor(_normal);
                    g.setCornerRadius(_rounded);

                    d = g;
                }
                else
                {
                    d = new ColorDrawable(_normal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            d = null;
        }
        return d;
    }

    /**
     * Wraps the checked colour in a ColorDrawable and delegates to the Drawable overload.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, int _selected)
    {
        return selectorBackgroundColor(_normal, _press, new ColorDrawable(_selected));
    }
    /**
     * Checked is listed before pressed, so a checked view keeps _selected while pressed; _press
     * shows only on unchecked views.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, Drawable _selected)
    {
        StateListDrawable returnObj = null;
        try {

            returnObj = new StateListDrawable();
            returnObj.addState(new int[]{android.R.attr.state_checked}, _selected);
            returnObj.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_press));
            returnObj.addState(new int[]{}, new ColorDrawable(_normal));
        } catch (Exception e) {
            e.printStackTrace();
            returnObj = null;
        }

        return returnObj;
    }

    /**
     * Order decides precedence: state_selected wins over checked, which wins over pressed. The
     * drawable made from _pressedSelected is shown for state_selected whether or not the view is
     * pressed.
     */
    public StateListDrawable selectorBackgroundColor(int _normal, int _press, int _selected, int _pressedSelected)
    {
        StateListDrawable returnObj = null;
        try {

            returnObj = new StateListDrawable();
            returnObj.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_pressedSelected));
            returnObj.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(_selected));
            returnObj.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_press));
            returnObj.addState(new int[]{}, new ColorDrawable(_normal));
        } catch (Exception e) {
            e.printStackTrace();
            returnObj = null;
        }

        return returnObj;
    }

    /**
     * Defaults to text in the inverted tint that turns to the tint colour while pressed.
     */
    public ColorStateList selectorText()
    {
        return selectorText(getInvertedTintColour(), getTintColour());
    }
    public ColorStateList selectorText(int _normal, int _press)
    {
        ColorStateList returnCSL = null;
        try {

            // ColorStateList matches rows in order and the empty row matches anything, so the
            // default row must stay last. States and colors are paired by index and must have the
            // same length.
            final int[][] states = new int[][] {
                    // Pushed
                    new int[]{android.R.attr.state_pressed},
                    // Default
                    new int[]{}
            };

            final int[] colors = new int[] {
                    // Pressed
                    _press,
                    //Default
                    _normal
            };

            returnCSL = new ColorStateList(states, colors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCSL;
    }

    public ColorStateList selectorText(int _normal, int _press, int _selected)
    {
        ColorStateList returnCSL = null;
        try {

            // Checked precedes pressed, so a checked view keeps _selected while pressed.
            final int[][] states = new int[][] {
                    new int[]{android.R.attr.state_checked},
                    // Pushed
                    new int[]{android.R.attr.state_pressed},
                    // Default
                    new int[]{}
            };

            // Colours

            final int[] colors = new int[] {
                    //Checked, Pressed
                    _selected, _press,
                    //Default
                    _normal
            };

            returnCSL = new ColorStateList(states, colors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCSL;
    }
    public ColorStateList selectorText(int _normal, int _press, int _selected, int _pressedSelected)
    {
        ColorStateList returnCSL = null;
        try {

            // Same precedence as the four-colour background selector: selected, then checked, then
            // pressed, then default.
            final int[][] states = new int[][] {
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed},
                    // Default
                    new int[]{}
            };

            // Colours

            final int[] colors = new int[] {
                    _pressedSelected, _selected, _press,
                    //Default
                    _normal,
            };

            returnCSL = new ColorStateList(states, colors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCSL;
    }
    public ColorStateList selectorTextDisabled(int _normal, int _press, int _disabled)
    {
        ColorStateList returnCSL = null;
        try {

            // Disabled is matched first, so a disabled view shows _disabled even if it also
            // reports pressed.
            final int[][] states = new int[][] {
                    // Disabled
                    new int[]{-android.R.attr.state_enabled},
                    // Pushed
                    new int[]{android.R.attr.state_pressed},
                    // Default
                    new int[]{}
            };

            final int[] colors = new int[] {
                    //Disabled
                    _disabled,
                    //Pressed
                    _press,
                    //Default
                    _normal
            };

            returnCSL = new ColorStateList(states, colors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCSL;
    }
    /**
     * With _invertColours the view rests on the tint colour and flips to its inverse when pressed.
     * Otherwise it rests on white or transparent and shows the tint only when pressed. Neither
     * path adds a border or rounding.
     */
    public void applyBackground(View _target, boolean _invertColours, boolean _primaryTextIsWhiteElseInvertTint)
    {
        try {
            if (_target != null) {
                StateListDrawable bgSld = null;
                if (_invertColours) {
                    bgSld = selectorBackgroundColor(getTintColour(), getInvertedTintColour());
                } else {
                    bgSld = selectorBackgroundColor(_primaryTextIsWhiteElseInvertTint ? Color.WHITE : Color.TRANSPARENT, getTintColour());
                }

                // setBackground exists from API 16 (Jelly Bean); older versions only offer
                // setBackgroundDrawable for the same job.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    _target.setBackground(bgSld);
                } else {
                    _target.setBackgroundDrawable(bgSld);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyBackground(View _target, int _bgColour, int _borderColour, boolean _setBorder)
    {
        applyBackground(_target, _bgColour, _borderColour, _setBorder, -1f);
    }
    public void applyBackground(View _target, int _bgColour, int _borderColour, boolean _setBorder, float _rounded)
    {
        if (_target != null) {
            try {
                // _borderColour also serves as the pressed fill. Pressed shows _borderColour with
                // a _bgColour outline, the reverse of the resting look, and the pressed fill
                // changes even when _setBorder is false.
                StateListDrawable bgSld = selectorBackgroundColor(_bgColour, _borderColour, _setBorder, _rounded);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    _target.setBackground(bgSld);
                } else {
                    _target.setBackgroundDrawable(bgSld);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the current tint for the pressed, checked and selected states.
     */
    public void applyBackgroundSelected(View _target, boolean _isWhite)
    {
        if (_target != null) {
            try {
                int tinttingColour = getTintColour();
                applyBackgroundSelected(_target, tinttingColour, _isWhite);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    public void applyBackgroundSelected(View _target, int _tintingColour, boolean _isWhite)
    {
        try {
            if (_target != null) {
                // The same tint is passed for pressed, checked and selected, so all three look
                // alike and only the resting state differs: white when _isWhite, otherwise
                // transparent so the parent shows through.
                StateListDrawable bgSld = selectorBackgroundColor(_isWhite ? Color.WHITE : Color.TRANSPARENT, _tintingColour, _tintingColour, _tintingColour);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    _target.setBackground(bgSld);
                } else {
                    _target.setBackgroundDrawable(bgSld);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints with getTintColour, which is cyan while no styles are set.
     */
    public void applyTint(Drawable _drawable) {
        try {
            int tinttingColour = getTintColour();
            applyTint(_drawable, tinttingColour);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inverted tint becomes the underline colour shown under a checked tab.
     */
    public void applyTabColour(TextView _target)
    {
        applyTabColour(_target, getInvertedTintColour());
    }

    /**
     * The tab background is the tint colour. Text colours come from the inverse of the tint:
     * unchecked text is that colour darkened by getDarkerColour, and checked text is the colour
     * itself.
     */
    public void applyTabColour(TextView _target, int _tintColour) {
        try {
            int tintColour = getTintColour();
            int selectedNormalColour = getDarkerColour(getInvertedTintColour());
            int selectedColour = getInvertedTintColour();
            if (mStyles != null) {
                // When styles are set, the scroller foreground colour replaces the inverted tint
                // for the text only; the background still uses the tint.
                selectedNormalColour = getDarkerColour(mStyles.mScrollerForeColor);
                selectedColour = mStyles.mScrollerForeColor;
            }

            applyTabColour(_target, _tintColour, tintColour, selectedNormalColour, selectedColour);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the checked state gets the underline layer; pressed and default both show the flat
     * _tabBG. _tabTextNormal is passed for both default and pressed, so pressing a tab does not
     * change its text colour. A null _target throws inside the try, and the exception is only
     * printed.
     */
    public void applyTabColour(TextView _target, int _tintColour, int _tabBG, int _tabTextNormal, int _tabTextSelected) {
        try {

            StateListDrawable bgSld = selectorBackgroundColor(_tabBG, _tabBG, createLayerList(_tabBG, _tintColour));
            ColorStateList csl = selectorText(_tabTextNormal, _tabTextNormal, _tabTextSelected);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                _target.setBackground(bgSld);
            } else {
                _target.setBackgroundDrawable(bgSld);
            }

            _target.setTextColor(csl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stacks two colour layers. Layer 0 fills the whole bounds with _top, and layer 1 is drawn
     * over it with _bottom from a top inset of tab_strip minus tab_hairlineHeight down to the
     * bottom edge. For example with a 48px tab strip and a 2px hairline, layer 1 starts 46px down,
     * so in a 48px-tall view only the last 2px show _bottom.
     */
    public Drawable createLayerList(int _top, int _bottom)
    {
        LayerDrawable layerBG = null;

        try {
            ColorDrawable top = new ColorDrawable(_top);
            ColorDrawable bottom = new ColorDrawable(_bottom);
            Drawable[] underlineDrawables = { top, bottom };
            layerBG = new LayerDrawable(underlineDrawables);
            // Both dimensions come from the application's resources as whole pixels, so
            // mApplication must be set.
            final int underlineHeight = mApplication.getResources().getDimensionPixelSize(R.dimen.tab_strip);
            final int underlineMinus = mApplication.getResources().getDimensionPixelSize(R.dimen.tab_hairlineHeight);

            // Layer 0 has no inset, so it covers the full view behind the underline.
            layerBG.setLayerInset(0, 0, 0, 0, 0);
            layerBG.setLayerInset(1, 0, underlineHeight - underlineMinus, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            layerBG = null;
        }

        return layerBG;
    }

    /**
     * SRC_ATOP keeps the drawable's own alpha and replaces its colour wherever it has pixels, so
     * an icon keeps its shape but takes on the tint. A null drawable is skipped.
     */
    public void applyTint(Drawable _drawable, int _tintingColour) {
        try {
            if (_drawable != null) {
                _drawable.setColorFilter(_tintingColour, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app font colour from the last setStyles call, or the resource default.
     */
    public void applyAppFontColour(TextView _target)
    {
        try {
            if (_target != null) {
                _target.setTextColor(mAppFontColour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyHeadlineColour(TextView _target)
    {
        try {
            if (_target != null) {
                _target.setTextColor(mHeadlineFontColour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void applyBodyColour(TextView _target)
    {
        try {
            if (_target != null) {
                _target.setTextColor(mBodyFontColour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while mAppTypeface is null, leaving the view's current typeface in place.
     */
    public void applyAppFont(TextView _target)
    {
        try {
            if (_target != null && mAppTypeface != null) {
                _target.setTypeface(mAppTypeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void applyBodyFont(TextView _target)
    {
        try {
            if (_target != null && mBodyTypeface != null) {
                _target.setTypeface(mBodyTypeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the asset path of the headline font without loading it. Returns null when styles,
     * the headline group or its name are missing, or when the name is empty.
     */
    public String getHeadlineFont() {
        String name = null;
        try {
            if (mStyles != null) {
                if (mStyles.mHeadlineFont != null)
                {
                    if (!TextUtils.isEmpty(mStyles.mHeadlineFont.mFontName)) {
                        name = convertTypefaceNameToAssetPath(mStyles.mHeadlineFont.mFontName);
                        if (!TextUtils.isEmpty(name)) {
                            return name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getHeadlineFont, but for the body font group.
     */
    public String getBodyFont() {
        String name = null;
        try {
            if (mStyles != null) {
                if (mStyles.mBodyFont != null)
                {
                    if (!TextUtils.isEmpty(mStyles.mBodyFont.mFontName)) {
                        name = convertTypefaceNameToAssetPath(mStyles.mBodyFont.mFontName);
                        if (!TextUtils.isEmpty(name)) {
                            return name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The tint is the styles' header foreground colour. Without styles it is Color.CYAN, and every
     * tint-derived colour in this class follows from that.
     */
    public int getTintColour() {

        try {
            if (mStyles != null)
            {
                return mStyles.mHeaderFore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.CYAN;
    }

    /**
     * Magenta is returned only if computing the inverse throws.
     */
    public int getInvertedTintColour() {
        try {
            return getInvertedColour(getTintColour());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.MAGENTA;
    }

    /**
     * Subtracting from 0xFFFFFF turns each RGB channel c into 255 minus c, and the OR forces alpha
     * to 255 whatever the input alpha was. For example, 0xFF336699 gives 0x01CC9966 after the
     * subtraction in 32-bit arithmetic, and 0xFFCC9966 after the OR.
     */
    public int getInvertedColour(int _colour) {
        return (0xFFFFFF - _colour) | (0xFF << 24);
    }

    /**
     * Converts to HSV and keeps 80% of the value (brightness), while hue and saturation stay the
     * same. For pure red, value 1.0 becomes 0.8, giving about 204, 0, 0. HSVToColor without an
     * alpha argument returns an opaque colour, so any input alpha is lost.
     */
    public int getDarkerColour(int _colour)
    {
        try {
            int toReturn = _colour;

            float[] hsv = new float[3];
            Color.colorToHSV(_colour, hsv);
            hsv[2] *= 0.8f; // value component
            toReturn = Color.HSVToColor(hsv);

            return toReturn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _colour;
    }

    /**
     * Moves each RGB channel toward 255 by factor, which works out to c times (1 minus factor)
     * plus 255 times factor; alpha is unchanged. For example red 100 with factor 0.5 gives 50 plus
     * 127.5, truncated to 177. A factor of 0 keeps the colour and a factor of 1 gives white.
     */
    public int bleach(int color, float factor) {
        try {
            int alpha = Color.alpha(color);
            int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
            int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
            int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
            return Color.argb(alpha, red, green, blue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Scales the existing alpha rather than replacing it: alpha 200 with _alpha 0.5 becomes 100,
     * and an opaque colour at 0.5 becomes round(127.5) = 128.
     */
    public int getAlphaColour(int _color, float _alpha)
    {
        try {
            int alpha = Math.round(Color.alpha(_color) * _alpha);
            int red = Color.red(_color);
            int green = Color.green(_color);
            int blue = Color.blue(_color);

            int returnColor = Color.argb(alpha, red, green, blue);
            return returnColor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _color;
    }

    /**
     * Adds the fonts asset folder in front of the name. A null name yields the text fonts/null,
     * since Java string concatenation writes null that way, so the result is never null or empty.
     */
    public String convertTypefaceNameToAssetPath(String _name)
    {
        String path = null;
        try {
            path = "fonts/" + _name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * A progress of -1 leaves the bar unchanged. Other values fall into five 20-point bands tested
     * in ascending order with no bounds: values below 20, including negatives, get the first
     * colour, and 80 or more, including values above 100, get the last. For example 45 fails the
     * first two checks and passes the check for below 60, giving rgb(255, 238, 54).
     */
    public void setProgressColor(CircularProgressBar _progressBar, int _progress) {
        try {

            if (_progressBar != null && _progress != -1) {
                int red, green, blue;
                if (_progress < 20)
                {

                    red = 255;
                    green = 144;
                    blue = 54;
                }
                else if (_progress < 40)
                {

                    red = 255;
                    green = 208;
                    blue = 54;
                }
                else if (_progress < 60)
                {

                    red = 255;
                    green = 238;
                    blue = 54;
                }
                else if (_progress < 80)
                {

                    red = 181;
                    green = 240;
                    blue = 55;
                }
                else
                {

                    red = 120;
                    green = 210;
                    blue = 255;
                }
                _progressBar.setColor(Color.rgb(red, green, blue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the current tint as the colour.
     */
    public Drawable createDrawable(Context _context) {
        return createDrawable(_context, getTintColour());
    }
    /**
     * Returns a two-layer drawable, with a ClipDrawable filled in the tint underneath and the top
     * ShapeDrawable over it, or null if building throws.
     */
    public Drawable createDrawable(Context _context, int _tintColour) {
        LayerDrawable layerBG = null;

        try {
            ShapeDrawable top = new ShapeDrawable();
            top.getPaint().setStyle(Paint.Style.FILL);
            top.getPaint().setColor(_context.getResources().getColor(R.color.transparent));

            top.getPaint().setStyle(Paint.Style.STROKE);
            top.getPaint().setStrokeWidth(4f); // set the border thickness here
            top.getPaint().setColor(_tintColour);

            ShapeDrawable bottomClipped = new ShapeDrawable();
            top.getPaint().setStyle(Paint.Style.FILL);
            top.getPaint().setColor(manipulateColor(_tintColour, 1f));

            bottomClipped.getPaint().setStyle(Paint.Style.FILL);
            bottomClipped.getPaint().setColor(_tintColour);
            // ClipDrawable reveals its shape from the left edge in proportion to its level, from 0
            // (nothing shown) to 10000 (fully shown). The caller must set a level on it, or on the
            // returned LayerDrawable, which passes the level to its layers, before any fill
            // appears.
            ClipDrawable progressDrawable = new ClipDrawable(bottomClipped, Gravity.LEFT, ClipDrawable.HORIZONTAL);

            // The first array entry is drawn first, so the top shape paints over the clipped fill.
            Drawable[] underlineDrawables = { progressDrawable, top};
            layerBG = new LayerDrawable(underlineDrawables);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return layerBG;
    }

    /**
     * Manipulates the color; "tintColor" of colors
     *
     * @param color the color to manipulate.
     * @param factor the factor by which to tint the colors.
     *
     * @return the manipulated color.
     */
    public int manipulateColor(final int color, final float factor) {
        try {
            // Alpha is reduced to 40%, the colour channels are scaled by the factor
            int alpha = Color.alpha(color);
            alpha = Math.round(alpha * 0.4f);
            // With factor 1f, as createDrawable uses, the channels are unchanged and only alpha
            // drops: 255 becomes round(102.0) = 102. The Math.min calls cap channels pushed past
            // 255 by a factor above 1; for example 200 times 1.5 is 300, capped to 255.
            int r = Math.round(Color.red(color) * factor);
            int g = Math.round(Color.green(color) * factor);
            int b = Math.round(Color.blue(color) * factor);
            return Color.argb(Math.min(alpha, 255),
                    Math.min(r, 255),
                    Math.min(g, 255),
                    Math.min(b, 255));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }
}
