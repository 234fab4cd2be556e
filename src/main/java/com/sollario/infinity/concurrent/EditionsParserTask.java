/*
 * Turns a JSON string holding a "Data" array of edition records into PS_Edition objects on a
 * background thread. The list is handed to editionsListener from inside doInBackground, so the
 * listener runs on the worker thread.
 */
package com.sollario.infinity.concurrent;

import android.os.AsyncTask;

import com.sollario.infinity.components.Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Parses a JSON list of editions in a separate thread
 *
 */
public class EditionsParserTask extends AsyncTask<String, Void, ArrayList<PS_Edition>> {
	
	/**
	 * Listener to notify on completion - result is the list of parsed editions
	 */
	public Listeners.EditionsListener editionsListener;


	/**
	 * A missing or empty "Data" array still yields an empty list reported through complete().
	 * Missing fields become empty strings through optString. Any exception, including one thrown
	 * by complete() itself, calls failed() and returns null.
	 */
	@Override
	protected ArrayList<PS_Edition> doInBackground(String... params) {
		try{
			Thread.currentThread().setName(this.getClass().getSimpleName());
			JSONObject parentJSON = new JSONObject(params[0]);
			ArrayList<PS_Edition> editions = new ArrayList<PS_Edition>();
			JSONArray data = parentJSON.optJSONArray("Data");
			if(data != null){
				int length = data.length();
				if(length > 0){
					for(int i = 0; i < length; i++){
						JSONObject editionJSON = data.getJSONObject(i);
						PS_Edition edition = new PS_Edition();
						edition.date = editionJSON.optString("editiondate");
						edition.editionguid = editionJSON.optString("editionguid");
						edition.name = editionJSON.optString("editionname");
						edition.pages = editionJSON.optString("pagecount");
						edition.pubguid = editionJSON.optString("publicationguid");
						edition.pubName = editionJSON.optString("publicationname");
						edition.url = editionJSON.optString("imageurl");
						editions.add(edition);
					}
				}
			}
			if(editionsListener != null){
				editionsListener.complete(editions);
			}
			return editions;
		}catch(Exception e){
			e.printStackTrace();
			if(editionsListener != null){
				editionsListener.failed();
			}
		}
		return null;
	}
}
