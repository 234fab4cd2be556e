/*
 * Immutable result of FontFileReader. The name is fixed in the constructor and only read
 * afterwards.
 */
package com.sollario.mustachetest.component.fonts;

/**
 * What FontFileReader read out of a TrueType/OpenType font: the names of its "name" table that
 * the app needs.
 */
public class TTFFile
{
	/**
	 * May be null when the name table has no matching entry.
	 */
	protected String mPostScriptName;

	public TTFFile(String postScriptName)
	{
		mPostScriptName = postScriptName;
	}

	/**
	 * The PostScript name (name id 6), e.g. "LiberationSans-Bold"; null when the font has none.
	 */
	public String getPostScriptName()
	{
		return mPostScriptName;
	}
}
