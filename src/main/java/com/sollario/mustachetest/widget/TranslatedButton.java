/*
 * Button variant that sends every setText through TranslatedTextView's shared static helpers, so
 * the translation and font rules are kept in one place.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose plain-text content is shown through the config translations, with the font at
 * mTypeFaceAssetPath, as TranslatedTextView does.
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
		// Any text the super constructor set from the XML attributes was set before field
		// initialisers ran, while mDoTranslate was still false; setting it again here runs it
		// through translate.
		setText(getText());
	}

	public TranslatedButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setText(getText());
	}

	public void loadTypeface(String assetPath)
	{
		// Only a path whose font loaded is kept, so onAttachedToWindow never retries a failed one.
		mTypeFaceAssetPath = TranslatedTextView.loadTypeface(this, assetPath);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		TranslatedTextView.applyTypeface(this, mTypeFaceAssetPath);
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(TranslatedTextView.translate(mDoTranslate, text), type);
	}
}
