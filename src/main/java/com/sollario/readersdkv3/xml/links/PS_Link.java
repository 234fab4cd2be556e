/*
 * Plain holder for one tappable link area on a reader page. Its fields are public and unchecked,
 * and they stay zero, false or null until a parser fills them.
 */
package com.sollario.readersdkv3.xml.links;

/**
 * A link area on a reader page: position and size in page points, the URL it opens and how it is
 * drawn.
 */
public class PS_Link
{
	public float x;
	public float y;
	public float w;
	public float h;
	public String url;
	/**
	 * Fill colour, hex.
	 */
	public String color;
	/**
	 * Border colour, hex.
	 */
	public String borderColor;
	public String desc;
	public boolean form;
	/**
	 * True draws a rectangle, false an ellipse.
	 */
	public boolean isRect;
	public boolean showBorder;
	public int page;
	/**
	 * Opacity from 0 to 1.
	 */
	public double tran;

	public PS_Link()
	{
	}
}
