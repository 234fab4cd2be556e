package com.sollario.mustachetest.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.readersdk.widgets.FontCache;

/**
 * A button whose plain-text content is shown through the config translations
 * (TranslationsHelper.getTranslation) while mDoTranslate is set. mTypeFaceAssetPath is the asset
 * path of its font; setting the field applies the font when the view is attached, loadTypeface
 * applies it at once and only keeps the path when the font could be read.
 */
public class TranslatedButton extends Button
{
	public boolean mDoTranslate = true;
	public String mTypeFaceAssetPath;

	public TranslatedButton(Context context)
	{
		super(context);
	}

	public TranslatedButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TranslatedButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Applies the font at the asset path; on failure mTypeFaceAssetPath is cleared.
	 */
	public void loadTypeface(String assetPath)
	{
		try
		{
			Typeface typeface = FontCache.get(assetPath, getContext(), true);
			if (typeface != null)
			{
				mTypeFaceAssetPath = assetPath;
				setTypeface(typeface);
			}
			else
			{
				mTypeFaceAssetPath = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		try
		{
			// A font given through the field alone is applied here, unless one is set already.
			if (!TextUtils.isEmpty(mTypeFaceAssetPath) && (getTypeface() == null || getTypeface() == Typeface.DEFAULT))
			{
				Typeface typeface = FontCache.get(mTypeFaceAssetPath, getContext(), true);
				if (typeface != null)
					setTypeface(typeface);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(translate(text), type);
	}

	/**
	 * Only plain strings are translated; styled text is shown as given.
	 */
	protected CharSequence translate(CharSequence text)
	{
		try
		{
			if (mDoTranslate && text instanceof String && !TextUtils.isEmpty(text))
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
