/*
 * Stateless helper: the single static method turns the deep-link feed text into a flat string map,
 * and all failures end as null.
 */
package com.sollario.mustachetest.component.download.feed.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a deep link article feed: one JSON object (or an array whose first entry is that object)
 * whose "Description" holds the HTML and whose other keys fill its {{key}} placeholders.
 */
public class Parser_DeepLinkArticle
{
	/**
	 * Flattens the article's top-level keys into a map; nested objects and arrays are kept as their
	 * JSON text and JSON null becomes "".
	 *
	 * @return the key/value map, or null when the text holds no JSON object
	 */
	public static HashMap<String, String> parseDeepLinkArticle(String jsonString)
	{
		try
		{
			if (TextUtils.isEmpty(jsonString))
				return null;

			// Trimming lets leading whitespace or a newline still be recognised as an array start.
			String trimmed = jsonString.trim();
			JSONObject articleObj = null;
			if (trimmed.startsWith("["))
			{
				JSONArray nodeArray = new JSONArray(trimmed);
				// An empty array, or one whose first entry is not an object, leaves articleObj
				// null, so the method returns null.
				if (nodeArray.length() > 0)
					articleObj = nodeArray.optJSONObject(0);
			}
			else
			{
				articleObj = new JSONObject(trimmed);
			}

			if (articleObj != null)
			{
				HashMap<String, String> result = new HashMap<String, String>();

				Iterator<String> keys = articleObj.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					if (articleObj.isNull(key))
						result.put(key, "");
					else
						result.put(key, String.valueOf(articleObj.opt(key)));
				}

				return result;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}
}
