/*
 * Builds the splash screen: tints the root view from the "Splash" colour scheme when configured,
 * then fills a Splash object with a formatted date and renders it through the template. The date
 * comes from the stored "Last_Updated" time in private "userPreferences", falling back to now.
 */
package com.sollario.mustachetest.fragment.mustache;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.mustachetest.object.Splash;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Fragment_Splashscreen extends Fragment_Mustache 
{
	//ATTRIBUTES
	protected Splash mSplash;
	//ATTRIBUTES
		
	//LOAD
	public void loadContent() 
	{
		try
		{
			//Set Background Colour
			if(mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null)
			{
				// A missing "Splash" entry leaves the view's background unchanged.
				AppConfig_ColourScheme ClrScheme = mMustacheApplication.mAppConfigRoot.mColourScheme.get("Splash");
				if(ClrScheme != null)
					rootView.setBackgroundColor(ClrScheme.mBackgroundColour);
			}
			
			//Create Object
			mSplash = new Splash();
			
			//HANDLE THE TIME/DATE
			Calendar cal = Calendar.getInstance();
			Locale currentLocale = Locale.getDefault();
	        SharedPreferences prefs = getActivity().getSharedPreferences(
					  "userPreferences", Context.MODE_PRIVATE);

			if(prefs.contains("Last_Updated") == true)
			{
				// A stored 0 counts as no update, so the calendar keeps the current time.
				long lastUpdated = prefs.getLong("Last_Updated", 0);
				if(lastUpdated != 0)
					cal.setTimeInMillis(lastUpdated);        
			}
			// Full day name, two-digit day and full month name in the device locale, e.g. "Monday
			// 05 March".
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM", currentLocale);
			String today = sdf.format(cal.getTime());
			
	        mSplash.TodayDate = today;
	             
	        //Apply to template
			loadTemplate(getTemplateString(), mSplash);								
		}
		catch(Exception ex)
		{
			// Errors are only printed, so a failure before loadTemplate leaves nothing rendered.
			ex.printStackTrace();			
		}
	}
	//LOAD

	
	//TYPE
	protected String getContentType() { return "Splash"; }
	protected String getContentName() { return "Splash"; }
	//TYPE
}
