/*
 * Fetches and parses the product-unlock feed. setFeedUrl builds the address from string resources.
 * The base class downloads it and hands the text to parseResult. parseResult turns it into an
 * AppConfig_ProductsUnlock through the static parseProductsUnlock and parseProducts, saves it to a
 * file, and reports to the listener. The parse methods are static and keep no state, so other code
 * can reuse them on a saved or cached string.
 */
package com.sollario.mustachetest.component.download.feed;

import android.text.TextUtils;

import com.sollario.infinitypro.component.feed.Downloader_Feed;
import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.subscriptionservice.subscription.component.helper.PaymentsHelper;
import com.sollario.subscriptionservice.subscription.component.io.SavedObjectsIO;
import com.sollario.subscriptionservice.subscription.object.ProductUnlock;
import com.sollario.subscriptionservice.subscription.object.config.AppConfig_ProductsUnlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the product unlock list: which store products unlock the app, the reader and single
 * editions, and which editions are free. The list is saved under
 * PaymentsHelper.COMPLETEPRODUCTSLIST so it can be used offline.
 *
 * Feed form (all keys optional):
 * {"App":[{"sku":"...","subscription":true}], "Reader":[...],
 *  "Editions":{"<edition guid>":[{"sku":"...","subscription":false}]}, "FreeEditions":["<edition guid>"]}
 */
public class Downloader_ProductUnlock extends Downloader_Feed
{
	/**
	 * Built like the config zip address: urls_root + the products path, with {APP_ID} and
	 * {PLATFORM_ID} filled in.
	 */
	@Override
	protected void setFeedUrl()
	{
		// If a resource is missing, the exception is printed and mFeedUrl keeps whatever value it
		// had before.
		try
		{
			MustacheApplication application = MustacheApplication.getInstance();
			String feedUrl = application.getString(R.string.urls_root) + application.getString(R.string.mustache_urls_productsUnlock);
			// Plain text replacement: each {APP_ID} in root plus path is replaced by the
			// config_applicationId string, and {PLATFORM_ID} by config_platformId. A path without
			// those tokens is used unchanged.
			feedUrl = feedUrl.replace("{APP_ID}", application.getString(R.string.config_applicationId));
			feedUrl = feedUrl.replace("{PLATFORM_ID}", application.getString(R.string.config_platformId));
			mFeedUrl = feedUrl;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the list and hands it to a Listener_ProductUnlock; an unreadable list is reported as
	 * a failure.
	 */
	@Override
	protected void parseResult(String result)
	{
		try
		{
			AppConfig_ProductsUnlock productsUnlock = parseProductsUnlock(result);

			// Only a Listener_ProductUnlock is told the outcome. With any other listener type,
			// nothing is saved and nobody is notified.
			if (downloadListener instanceof Listeners.Listener_ProductUnlock)
			{
				Listeners.Listener_ProductUnlock listener = (Listeners.Listener_ProductUnlock) downloadListener;

				if (productsUnlock != null)
				{
					// The list is saved before downloadWasOk and downloadComplete run, so code
					// reacting to the callback can already read it from the file.
					SavedObjectsIO.saveToFile(MustacheApplication.getInstance(), productsUnlock, PaymentsHelper.COMPLETEPRODUCTSLIST);
					downloadWasOk();
					listener.downloadComplete(productsUnlock);
				}
				else
				{
					listener.downloadFailed();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static AppConfig_ProductsUnlock parseProductsUnlock(String jsonString)
	{
		try
		{
			// Null or empty text gives null without an exception. Text that is not a JSON object
			// throws inside the try and also ends as null.
			if (TextUtils.isEmpty(jsonString))
				return null;

			JSONObject rootObj = new JSONObject(jsonString);
			AppConfig_ProductsUnlock productsUnlock = new AppConfig_ProductsUnlock();

			// A missing, empty or all-invalid array gives null here, so mApp or mReader is null
			// rather than an empty list.
			productsUnlock.mApp = parseProducts(rootObj.optJSONArray("App"));
			productsUnlock.mReader = parseProducts(rootObj.optJSONArray("Reader"));

			JSONObject editionsObj = rootObj.optJSONObject("Editions");
			if (editionsObj != null)
			{
				// The map is created whenever "Editions" is an object. It can stay empty when no
				// edition has a product with a sku, because such editions are not put at all.
				productsUnlock.mEditionProductList = new HashMap<String, ArrayList<ProductUnlock>>();
				Iterator<String> keys = editionsObj.keys();
				while (keys.hasNext())
				{
					String editionGuid = keys.next();
					ArrayList<ProductUnlock> products = parseProducts(editionsObj.optJSONArray(editionGuid));
					if (products != null)
						productsUnlock.mEditionProductList.put(editionGuid, products);
				}
			}

			JSONArray freeArray = rootObj.optJSONArray("FreeEditions");
			if (freeArray != null)
			{
				productsUnlock.mFreeEditions = new ArrayList<String>();
				for (int i = 0; i < freeArray.length(); i++)
				{
					// optString gives the text form of non-string entries and "" for JSON null, so
					// empty guids are skipped.
					String editionGuid = freeArray.optString(i);
					if (!TextUtils.isEmpty(editionGuid))
						productsUnlock.mFreeEditions.add(editionGuid);
				}
			}

			return productsUnlock;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * @return the products with a sku, or null for a missing or empty array
	 */
	protected static ArrayList<ProductUnlock> parseProducts(JSONArray nodeArray)
	{
		// Null stands for "no products" everywhere, never an empty list. For example,
		// [{"sku":"a"},{"subscription":true},5] yields one product "a" with isSubscription false:
		// the second entry has no sku and the third is not an object.
		if (nodeArray == null || nodeArray.length() == 0)
			return null;

		ArrayList<ProductUnlock> products = new ArrayList<ProductUnlock>();
		for (int i = 0; i < nodeArray.length(); i++)
		{
			JSONObject nodeObj = nodeArray.optJSONObject(i);
			if (nodeObj != null)
			{
				ProductUnlock product = new ProductUnlock();
				product.productSku = nodeObj.optString("sku");
				product.isSubscription = nodeObj.optBoolean("subscription");
				if (!TextUtils.isEmpty(product.productSku))
					products.add(product);
			}
		}
		products.trimToSize();
		return products.size() > 0 ? products : null;
	}
}
