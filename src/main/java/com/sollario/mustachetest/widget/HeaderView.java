/*
 * Turns an AppConfig_Header into views. loadHeader clears the three rows, picks the header,
 * resizes the toolbar and fills each row through fillContainer, which calls createItem for every
 * item. createItem recurses for groups, then gives each item its padding, the metadata tag and the
 * listener hooks. mListener supplies titles and click handlers and hears about every item and row
 * built, so set it before loadHeader. createLogo and createToolbarIcon add views outside the
 * config, and since loadHeader starts with clearViews, anything added before it is removed.
 */
package com.sollario.mustachetest.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_Header;
import com.sollario.mustachetest.object.config.AppConfig_HeaderItem;
import com.sollario.readersdk.widgets.FontCache;

import java.util.ArrayList;

/**
 * The configurable header inside the toolbar. It holds three item rows (left, middle, right) and
 * builds them from the AppConfig_Header of the requested type ("default" when the type has none).
 *
 * Item kinds, by the item's type: "title" shows mListener.getTitle(), "text" and
 * "readerPageCount" show mMeta as text, "logo" shows the configured header image, "weather" shows
 * the weather icon (R.id.ivAccuweather) and temperature (R.id.tvCurrentWeather), "group" lays its
 * children out in a row; any other item shows its image (an asset under config/assets) when it has
 * one, else its text. Each item view carries its config as tag R.id.metaItem and gets the click
 * listener the listener returns for its action.
 */
public class HeaderView extends RelativeLayout
{
	/**
	 * Optional; while null, titles are blank, items get no click listeners and no callbacks are
	 * made.
	 */
	public Listeners.Listener_Header mListener;

	protected LinearLayout mLeftContainer;
	protected LinearLayout mMiddleContainer;
	protected LinearLayout mRightContainer;
	/**
	 * Pixels per dp, used to scale every configured size; for example, at density 2.0 a padding of
	 * 16 dp becomes 32 px.
	 */
	protected float mDensity;

	public HeaderView(Context context)
	{
		super(context);
		init(context);
	}

	public HeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public HeaderView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	protected void init(Context context)
	{
		try
		{
			mDensity = context.getResources().getDisplayMetrics().density;

			// The middle row is centred independently of the side rows, so wide contents can
			// overlap them, and being added last it draws over them.
			mLeftContainer = createContainer(context, RelativeLayout.ALIGN_PARENT_LEFT);
			mMiddleContainer = createContainer(context, RelativeLayout.CENTER_IN_PARENT);
			mRightContainer = createContainer(context, RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected LinearLayout createContainer(Context context, int rule)
	{
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// Each row wraps its content width and fills the header height, and the extra
		// CENTER_VERTICAL rule keeps it vertically centred.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(rule);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(container, params);
		return container;
	}

	/**
	 * Removes every item from the three rows.
	 */
	public void clearViews()
	{
		try
		{
			mLeftContainer.removeAllViews();
			mMiddleContainer.removeAllViews();
			mRightContainer.removeAllViews();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the header of the given type and sets the toolbar to its height.
	 */
	public void loadHeader(String headerType, Activity activity)
	{
		try
		{
			// Cleared first, so a missing config or header leaves the header empty instead of
			// showing the previous one.
			clearViews();

			MustacheApplication application = (MustacheApplication) activity.getApplication();
			if (application.mAppConfigRoot == null || application.mAppConfigRoot.mHeaders == null)
				return;

			// The type is lowercased before the lookup, so config keys must be lowercase to match.
			// An empty type or an unknown key falls back to "default": for example, "Section"
			// finds "section", and "gallery" with no entry uses "default".
			AppConfig_Header header = null;
			if (!TextUtils.isEmpty(headerType))
				header = application.mAppConfigRoot.mHeaders.get(headerType.toLowerCase());
			if (header == null)
				header = application.mAppConfigRoot.mHeaders.get("default");
			if (header == null)
				return;

			// A height of 0 or less leaves the toolbar as it is; otherwise the dp value is
			// converted, so 56 at density 3.0 gives 168 px.
			if (header.mHeight > 0)
			{
				View toolbar = activity.findViewById(R.id.toolbar);
				if (toolbar != null && toolbar.getLayoutParams() != null)
				{
					toolbar.getLayoutParams().height = Math.round(header.mHeight * mDensity);
					toolbar.requestLayout();
				}
			}

			fillContainer(activity, application, mLeftContainer, header.mLeftItems);
			fillContainer(activity, application, mMiddleContainer, header.mMiddleItems);
			fillContainer(activity, application, mRightContainer, header.mRightItems);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void fillContainer(Activity activity, MustacheApplication application, ViewGroup container, ArrayList<AppConfig_HeaderItem> items)
	{
		try
		{
			// A null or empty list leaves the row empty and skips headerContentChanged.
			if (items == null || items.size() == 0)
				return;

			for (AppConfig_HeaderItem item : items)
			{
				View itemView = createItem(activity, application, item);
				if (itemView != null)
					container.addView(itemView);
			}

			// Called once per row after all its items are added, with the config list, which is
			// longer than the row when an item failed to build.
			if (mListener != null)
				mListener.headerContentChanged(container, items);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected View createItem(Activity activity, MustacheApplication application, AppConfig_HeaderItem item)
	{
		View itemView = null;
		try
		{
			// A null type counts as empty, matches no kind and ends in the image or text branch;
			// all comparisons ignore case.
			String type = item.mType != null ? item.mType : "";
			// Item images are files under the cached config assets folder, named by mImage.
			String assetLocation = application.mCacheDir + "/config/assets/";

			if (type.equalsIgnoreCase("group"))
			{
				// Children are built through createItem, so each gets its own padding, tag, click
				// listener and headerItemCreated call, and those calls come before the group's
				// own.
				LinearLayout group = new LinearLayout(activity);
				group.setOrientation(LinearLayout.HORIZONTAL);
				group.setGravity(Gravity.CENTER_VERTICAL);
				if (item.mChildItems != null)
				{
					for (AppConfig_HeaderItem child : item.mChildItems)
					{
						View childView = createItem(activity, application, child);
						if (childView != null)
							group.addView(childView);
					}
				}
				itemView = group;
			}
			else if (type.equalsIgnoreCase("weather"))
			{
				LinearLayout weather = new LinearLayout(activity);
				weather.setOrientation(LinearLayout.HORIZONTAL);
				weather.setGravity(Gravity.CENTER_VERTICAL);

				ImageView icon = new ImageView(activity);
				// The fixed ids make these views findable by id; the icon is 24 dp square and the
				// temperature text starts empty.
				icon.setId(R.id.ivAccuweather);
				int iconSize = Math.round(24 * mDensity);
				weather.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
				if (!TextUtils.isEmpty(item.mImage))
				{
					icon.setTag(assetLocation + item.mImage);
					// Unlike plain image items, the weather icon keeps its tint in night mode.
					MustacheApplication.mImageHandler.loadBitmap(assetLocation + item.mImage, icon, item.mTint);
				}

				TextView temperature = createTextView(activity, application, item, "");
				temperature.setId(R.id.tvCurrentWeather);
				weather.addView(temperature);
				itemView = weather;
			}
			else if (type.equalsIgnoreCase("logo"))
			{
				itemView = createLogoView(activity, application);
			}
			else if (type.equalsIgnoreCase("title"))
			{
				// The title is read once, when the item is built; this class never updates it
				// afterwards.
				String title = mListener != null ? mListener.getTitle() : null;
				itemView = createTextView(activity, application, item, title != null ? title : "");
			}
			else if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("readerPageCount"))
			{
				// mMeta goes through the translation lookup, and a null mMeta shows an empty text.
				itemView = createTextView(activity, application, item, item.mMeta != null ? application.getTranslatedString(item.mMeta) : "");
			}
			else if (!TextUtils.isEmpty(item.mImage))
			{
				ImageView image = new ImageView(activity);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Plain image items are 32 dp square and fitted inside; in night mode -1 is passed
				// instead of mTint.
				int size = Math.round(32 * mDensity);
				image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				image.setTag(assetLocation + item.mImage);
				MustacheApplication.mImageHandler.loadBitmap(assetLocation + item.mImage, image, !application.mIsNightMode ? item.mTint : -1);
				itemView = image;
			}
			else
			{
				// Unknown types with no image fall back to text from mMeta, the same as the text
				// kind.
				itemView = createTextView(activity, application, item, item.mMeta != null ? application.getTranslatedString(item.mMeta) : "");
			}

			if (itemView != null)
			{
				// Configured paddings are in dp; for example, 8 at density 1.5 gives 12 px.
				itemView.setPadding(Math.round(item.mPaddingLeft * mDensity), Math.round(item.mPaddingTop * mDensity),
						Math.round(item.mPaddingRight * mDensity), Math.round(item.mPaddingBottom * mDensity));
				// A keyed tag, so it sits beside the plain tag that image items use for their
				// path.
				itemView.setTag(R.id.metaItem, item);

				if (mListener != null)
				{
					// A click listener is set only when mAction is not empty and the listener
					// returns one for it; headerItemCreated runs for every item either way.
					if (!TextUtils.isEmpty(item.mAction))
					{
						View.OnClickListener clickListener = mListener.getHeaderItemListener(item.mAction);
						if (clickListener != null)
							itemView.setOnClickListener(clickListener);
					}
					mListener.headerItemCreated(itemView, item);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return itemView;
	}

	protected TextView createTextView(Activity activity, MustacheApplication application, AppConfig_HeaderItem item, String text)
	{
		TextView textView = new TextView(activity);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText(text);
		// With a font, a colour of 0 keeps the default text colour, otherwise night mode gives
		// white; a size of 0 or less keeps the default size, and other sizes are in sp.
		if (item.mFont != null)
		{
			if (item.mFont.mColour != 0)
				textView.setTextColor(application.mIsNightMode ? Color.WHITE : item.mFont.mColour);
			if (item.mFont.mSize > 0)
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.mFont.mSize);
			Typeface typeface = getTypeface(application, item.mFont.mName);
			if (typeface != null)
				textView.setTypeface(typeface);
		}
		else
		{
			// Without a font the text is white at night, otherwise mTint, or black when mTint is
			// 0.
			textView.setTextColor(application.mIsNightMode ? Color.WHITE : item.mTint != 0 ? item.mTint : Color.BLACK);
		}
		return textView;
	}

	protected Typeface getTypeface(MustacheApplication application, String fontName)
	{
		try
		{
			// Font names resolve through the fonts helper's map to a file path that FontCache
			// loads; an unknown name or an empty path gives null, and the caller then keeps the
			// default typeface.
			if (!TextUtils.isEmpty(fontName) && application.mFontsHelper != null && application.mFontsHelper.mFontsMap != null)
			{
				String fontPath = application.mFontsHelper.mFontsMap.get(fontName);
				if (!TextUtils.isEmpty(fontPath))
					return FontCache.get(fontPath, application, true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	protected ImageView createLogoView(Activity activity, MustacheApplication application)
	{
		ImageView logo = new ImageView(activity);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Adjusting the view bounds keeps the image's aspect ratio while its height follows the
		// row, so the width grows to match.
		logo.setAdjustViewBounds(true);
		logo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		try
		{
			// With no header image URL, the empty ImageView is still returned and added.
			if (application.mAppConfigRoot != null && application.mAppConfigRoot.mPlaceholders != null
					&& !TextUtils.isEmpty(application.mAppConfigRoot.mPlaceholders.mHeaderImageUrl))
			{
				String url = application.mAppConfigRoot.mPlaceholders.mHeaderImageUrl;
				logo.setTag(url);
				MustacheApplication.mImageHandler.loadImage(logo, url, true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return logo;
	}

	protected ViewGroup getContainer(int gravity)
	{
		// Matches whole gravity values only: RIGHT or END gives the right row, CENTER or
		// CENTER_HORIZONTAL gives the middle row, and anything else gives the left row, so
		// Gravity.RIGHT | Gravity.CENTER_VERTICAL goes to the left.
		if (gravity == Gravity.RIGHT || gravity == Gravity.END)
			return mRightContainer;
		if (gravity == Gravity.CENTER || gravity == Gravity.CENTER_HORIZONTAL)
			return mMiddleContainer;
		return mLeftContainer;
	}

	/**
	 * Adds the configured header image (Placeholders.headerImageURL) at the given side.
	 */
	public void createLogo(Activity activity, int gravity)
	{
		try
		{
			MustacheApplication application = (MustacheApplication) activity.getApplication();
			getContainer(gravity).addView(createLogoView(activity, application));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Adds an icon button on the right.
	 */
	public void createToolbarIcon(Activity activity, int drawableRes, View.OnClickListener clickListener)
	{
		createToolbarIcon(activity, drawableRes, clickListener, Gravity.RIGHT);
	}

	/**
	 * Adds an icon button at the given side, tinted with the header foreground colour.
	 */
	public void createToolbarIcon(Activity activity, int drawableRes, View.OnClickListener clickListener, int gravity)
	{
		try
		{
			MustacheApplication application = (MustacheApplication) activity.getApplication();

			ImageView icon = new ImageView(activity);
			icon.setImageResource(drawableRes);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int size = Math.round(48 * mDensity);
			icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			if (icon.getDrawable() != null)
			{
				// mutate() gives this view its own drawable state, so the filter does not tint
				// other uses of the same resource; the colour is the "default" header's foreground
				// colour, whichever header is loaded.
				icon.getDrawable().mutate().setColorFilter(application.getMixedStyleHandler().getHeaderForegroundColour("default"), PorterDuff.Mode.SRC_ATOP);
			}
			icon.setOnClickListener(clickListener);
			// A later loadHeader clears this icon, so it must be added again after each load.
			getContainer(gravity).addView(icon);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
