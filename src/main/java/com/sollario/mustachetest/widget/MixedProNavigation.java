/*
 * Extends the base page navigation with the pageNavigation_toggleDps image button, which init
 * looks up in the layout, and tints that button's drawable each time setTintColour is called.
 */
package com.sollario.mustachetest.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sollario.infinitypro.widget.ProPageNavigation;
import com.sollario.mustachetest.R;

public class MixedProNavigation extends ProPageNavigation
{
	public ImageButton mToggleDpsButton;
	
	public MixedProNavigation(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public MixedProNavigation(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MixedProNavigation(Context context) 
	{
		super(context);
	}
	
    public MixedProNavigation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
	    super(context, attrs, defStyleAttr, defStyleRes);
    }

	@Override
    protected void init(Context context)
	{
	    super.init(context);
	    
	    try
	    {
	    	// Null if the layout lacks this id, and setTintColour checks for that.
	    	mToggleDpsButton = (ImageButton)findViewById(R.id.pageNavigation_toggleDps);	    	
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	@Override
	public void setTintColour(int tintColour)
	{
		super.setTintColour(tintColour);
		
		try
    	{
	    	// A tint of 0 leaves the button untinted; SRC_ATOP recolours only the drawable's
	    	// opaque pixels, so its shape is kept.
	    	if(mTintColour != 0 && mToggleDpsButton != null )
	    	{
	    		mToggleDpsButton.getDrawable().setColorFilter(mTintColour, PorterDuff.Mode.SRC_ATOP);
	    	}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
	}
}
