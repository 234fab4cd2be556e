/*
 * Reads the popovers array from JSON into stubs holding a URL and parent page number, keeping only
 * entries whose url is non-empty.
 */
package com.sollario.infinity.reader.parser;

import android.text.TextUtils;

import com.sollario.infinity.reader.objectified.PopoverStub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopoverListParser {
	
	public static final String TAG = PopoverListParser.class.getName();
	
	public PopoverListParser(){
		
	}
	
	public static ArrayList<PopoverStub> parsePopoverList(String jsonData){
		try{
			JSONObject p = new JSONObject(jsonData);
			if (p != null){
				JSONArray popoverList = p.optJSONArray("popovers");
				if (popoverList != null){
					int itemsLength = popoverList.length();
					if (itemsLength > 0){
						ArrayList<PopoverStub> popups = new ArrayList<PopoverStub>();
						for (int i=0;i<itemsLength;i++){
							JSONObject m = popoverList.optJSONObject(i);
							if ( m != null){
								PopoverStub stub = new PopoverStub();
								stub.url = m.optString("url");
								// optInt gives 0 when parentpage is missing or not numeric.
								stub.parentPageNumber = m.optInt("parentpage");
								// Stubs without a url are dropped, so the list can be empty even
								// when the array is not.
								if (!TextUtils.isEmpty(stub.url)) popups.add(stub);
							}
						}
						
						popups.trimToSize();
						return popups;
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Null on a parse error, a missing popovers key or an empty array.
		return null;
	}

}
