/*
 * Holds the translation and font rules shared by all translated widgets as package-level static
 * helpers, and uses them itself. Every setText passes through translate. A font arrives in one of
 * two ways: loadTypeface applies it at once, while a path written straight into mTypeFaceAssetPath
 * is applied by applyTypeface when the view is attached. Every step catches its own exceptions, so
 * a failing font or translation leaves the view with its default font or its untranslated text.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.readersdk.widgets.FontCache;

/**
 * A text view whose plain-text content is shown through the config translations
 * (TranslationsHelper.getTranslation) while mDoTranslate is set. mTypeFaceAssetPath is the asset
 * path of its font; setting the field applies the font when the view is attached, loadTypeface
 * applies it at once and only keeps the path when the font could be read.
 */
public class TranslatedTextView extends TextView
{
	public boolean mDoTranslate = true;
	public String mTypeFaceAssetPath;

	public TranslatedTextView(Context context)
	{
		super(context);
	}

	public TranslatedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The super constructor sets layout text before field initialisers run, while mDoTranslate
		// is still false, so that text is sent through setText again to be translated.
		setText(getText());
	}

	public TranslatedTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setText(getText());
	}

	/**
	 * Applies the font at the asset path; on failure mTypeFaceAssetPath is cleared.
	 */
	public void loadTypeface(String assetPath)
	{
		mTypeFaceAssetPath = loadTypeface(this, assetPath);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		applyTypeface(this, mTypeFaceAssetPath);
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(translate(mDoTranslate, text), type);
	}

	/**
	 * Applies the font at the asset path to the view; returns the path, or null when the font
	 * could not be read. Shared by the translated widgets.
	 */
	static String loadTypeface(TextView view, String assetPath)
	{
		try
		{
			Typeface typeface = FontCache.get(assetPath, view.getContext(), true);
			if (typeface != null)
			{
				view.setTypeface(typeface);
				return assetPath;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * A font given through the field alone is applied when the view is attached, unless one is
	 * set already.
	 */
	static void applyTypeface(TextView view, String assetPath)
	{
		try
		{
			// An empty path does nothing, and any typeface other than none or Typeface.DEFAULT
			// already on the view is kept. So a font applied earlier by loadTypeface is not loaded
			// a second time on attach.
			if (!TextUtils.isEmpty(assetPath) && (view.getTypeface() == null || view.getTypeface() == Typeface.DEFAULT))
			{
				Typeface typeface = FontCache.get(assetPath, view.getContext(), true);
				// A null typeface from the cache leaves the current one in place.
				if (typeface != null)
					view.setTypeface(typeface);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only plain strings are translated; styled text is shown as given.
	 */
	static CharSequence translate(boolean doTranslate, CharSequence text)
	{
		try
		{
			// The text is returned unchanged when translation is off, when the text is empty, when
			// the application or its helper does not exist yet, or when getTranslation throws.
			if (doTranslate && text instanceof String && !TextUtils.isEmpty(text))
			{
				MustacheApplication application = MustacheApplication.getInstance();
				if (application != null && application.mTranslationsHelper != null)
				{
					return application.mTranslationsHelper.getTranslation((String) text);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return text;
	}
}
