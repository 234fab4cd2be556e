/*
 * Data holder only. All four collections start null, so readers must check each one before use.
 * Its serialVersionUID must stay fixed for saved copies to load. Every element type
 * (ProductUnlock, String) is itself Serializable, which Java serialization of the lists and map
 * requires.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import com.sollario.subscriptionservice.subscription.object.ProductUnlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container for the complete products list: which products unlock the app, the reader and single editions.
 * Serializable, it is kept on file (PaymentsHelper.COMPLETEPRODUCTSLIST) for offline use.
 */
public class AppConfig_ProductsUnlock implements Serializable
{
	private static final long serialVersionUID = -5523067718809217436L;

	/**
	 * Products unlocking the whole app
	 */
	public ArrayList<ProductUnlock> mApp;

	/**
	 * Products unlocking the reader
	 */
	public ArrayList<ProductUnlock> mReader;

	/**
	 * Products unlocking a single edition, keyed by edition GUID
	 */
	public HashMap<String, ArrayList<ProductUnlock>> mEditionProductList;

	/**
	 * GUIDs of the editions that need no purchase
	 */
	public ArrayList<String> mFreeEditions;
}
