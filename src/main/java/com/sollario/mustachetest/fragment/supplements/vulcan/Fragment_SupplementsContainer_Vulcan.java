/*
 * Adds a "select publication" prompt text view to the base supplements container, and styles it
 * from the app colour scheme and typeface. onCreateView stores the view from the root view the
 * parent returns, and applyTheme reads that field, so the theme only reaches the prompt once
 * onCreateView has run. Each method prints any exception and carries on, leaving the view unstyled
 * or the field null.
 */
package com.sollario.mustachetest.fragment.supplements.vulcan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.supplements.Fragment_SupplementsContainer;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

public class Fragment_SupplementsContainer_Vulcan extends Fragment_SupplementsContainer {
	/**
	 * Null until onCreateView finds it; it stays null if the lookup fails.
	 */
	protected TextView mSelectPublicationText;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			// A null root view or a view of another type throws here; the catch leaves the field
			// null.
			mSelectPublicationText = (TextView) rootView.findViewById(R.id.supplements_selectionText);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return rootView;
	}

	@Override
	protected void applyTheme() {
		try
		{
			// When the config or its scheme collection is missing, the text colour stays as laid
			// out, but the typeface below is still applied.
			if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
			{
				AppConfig_ColourScheme colourScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
				if(colourScheme != null)
				{
					mSelectPublicationText.setTextColor(colourScheme.mForegroundColour);
				}
			}

			// Runs whatever the colour outcome; a null prompt view makes this throw, and the catch
			// absorbs it.
			mSelectPublicationText.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_supplements_container_vulcan;
	}
}
