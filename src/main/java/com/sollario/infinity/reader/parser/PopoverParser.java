/*
 * Parses popover JSON: parsePopover maps top-level keys onto a Popover, and parseAssetsList
 * collects the non-empty url values from the objects in the assets array. Both print the exception
 * and return null on malformed input.
 */
package com.sollario.infinity.reader.parser;

import android.text.TextUtils;

import com.sollario.infinity.reader.objectified.Popover;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopoverParser {	
	
	public PopoverParser(){
		
	}
	
	public static Popover parsePopover(String jsonData){
		try{
			JSONObject p = new JSONObject(jsonData);
			if (p != null){
				Popover popover = new Popover();
				popover.headline = p.optString("headline");
				popover.author = p.optString("author");
				popover.shareLink = p.optString("sharelink");
				// A missing or non-numeric parentpage becomes 0, and missing string keys become
				// empty strings rather than null.
				popover.parentPage = p.optInt("parentpage");
				popover.body = p.optString("body");
				
				return popover;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static ArrayList<String> parseAssetsList(String jsonData){
		try{
			JSONObject p = new JSONObject(jsonData);
			if (p != null){
				JSONArray assetsList = p.optJSONArray("assets");
				if (assetsList != null){
					int itemsLength = assetsList.length();
					if (itemsLength > 0){
						ArrayList<String> assets = new ArrayList<String>();
						for (int i=0;i<itemsLength;i++){
							JSONObject m = assetsList.optJSONObject(i);
							if ( m != null){
								String asset = m.optString("url");
								// Blank urls are skipped, so a non-empty assets array can still
								// yield an empty list.
								if (!TextUtils.isEmpty(asset)) assets.add(asset);
							}
						}
						
						assets.trimToSize();
						return assets;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Also reached when assets is absent or has no entries.
		return null;
	}

}
