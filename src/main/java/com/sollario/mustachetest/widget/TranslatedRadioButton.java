/*
 * RadioButton variant that hands text and font handling to TranslatedTextView's shared static
 * helpers, so it behaves like the other translated widgets.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button whose plain-text content is shown through the config translations, with the font at
 * mTypeFaceAssetPath, as TranslatedTextView does.
 */
public class TranslatedRadioButton extends RadioButton
{
	public boolean mDoTranslate = true;
	public String mTypeFaceAssetPath;

	public TranslatedRadioButton(Context context)
	{
		super(context);
	}

	public TranslatedRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Layout text is set inside the super constructor before mDoTranslate is initialised to
		// true, so it skipped translation; passing it through setText again translates it now.
		setText(getText());
	}

	public TranslatedRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setText(getText());
	}

	public void loadTypeface(String assetPath)
	{
		// A null result from the helper clears any earlier path as well.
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
