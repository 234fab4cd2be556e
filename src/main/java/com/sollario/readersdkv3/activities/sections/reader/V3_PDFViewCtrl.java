/*
 * Subclass of the pdftron PDFViewCtrl that only passes each constructor through, giving the
 * reader's layouts a type of their own to name and cast to.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Context;
import android.util.AttributeSet;

import pdftron.PDF.PDFViewCtrl;

/**
 * The reader's PDF page view, used in layouts as
 * com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl.
 */
public class V3_PDFViewCtrl extends PDFViewCtrl
{
	public V3_PDFViewCtrl(Context context)
	{
		super(context);
	}

	public V3_PDFViewCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public V3_PDFViewCtrl(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
