/*
 * Sends purchase records to the purchases API and reads back the editions a user owns. The public
 * methods build a form or a query URL and hand it to ApiRequest, an AsyncTask that makes the HTTP
 * call off the main thread. ApiRequest returns the body of a 200 answer, or null. The callback
 * then turns that text into a result, using isSuccess for uploads and parseSinglePurchases for the
 * list, and each maps null or bad JSON to failure. Exceptions thrown while building a request go
 * straight to the listener's failure method.
 */
package com.sollario.subscriptionsdk.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls to the PS purchases API, which keeps the single editions each store user owns.
 * Requests run in the background; listeners are told on the main thread.
 *
 * Adding a purchase: form POST, answer JSON {"success":true|false}.
 * Listing purchases: GET, answer JSON {"purchases":[{"editionguid":"..."}]}.
 */
public class API_Helper {

    private static final String TAG = "API_Helper";

    public static final String API_ROOT = "http://purchases.sdk.example/API/";
    public static final String URL_ADD_GOOGLE_SINGLE = API_ROOT + "add_google_single_purchase.aspx";
    public static final String URL_ADD_AMAZON_SINGLE = API_ROOT + "add_amazon_single_purchase.aspx";
    public static final String URL_GET_SINGLES = API_ROOT + "get_single_purchases.aspx";

    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Hands a Google Play single-edition purchase to the API, which checks the token with the store.
     */
    public static void addGoogleSinglePurchase(Context context, String packageName, String user, String sku, String token, String editionGuid, String orderId, final PS_Misc.APIFinishedListener listener) {
        // The field names are the API's, and LinkedHashMap keeps them in this order in the body.
        // Null values are sent as empty strings.
        try {
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("packagename", packageName);
            form.put("user", user);
            form.put("sku", sku);
            form.put("token", token);
            form.put("editionguid", editionGuid);
            form.put("orderid", orderId);
            postPurchase(URL_ADD_GOOGLE_SINGLE, form, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Hands an Amazon single-edition purchase (its receipt) to the API.
     */
    public static void addAmazonSinglePurchase(Context context, String bundleId, String user, String productId, String token, String editionGuid, final PS_Misc.APIFinishedListener listener) {
        try {
            // The Amazon token goes under the field name receipt, and no order id is sent.
            Map<String, String> form = new LinkedHashMap<String, String>();
            form.put("bundleid", bundleId);
            form.put("user", user);
            form.put("productid", productId);
            form.put("receipt", token);
            form.put("editionguid", editionGuid);
            postPurchase(URL_ADD_AMAZON_SINGLE, form, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Fetches the single editions the API holds for a user of a store platform (0 Google, 1 Amazon).
     */
    public static void getSinglePurchase(Context context, String user, int platform, String packageName, final PS_Misc.GetSinglePurchasesListener listener) {
        try {
            // The parameters go in the query string, encoded by Uri.Builder. The null form passed
            // to ApiRequest makes it send a GET.
            String url = Uri.parse(URL_GET_SINGLES).buildUpon()
                    .appendQueryParameter("user", user)
                    .appendQueryParameter("platform", String.valueOf(platform))
                    .appendQueryParameter("packagename", packageName)
                    .build().toString();
            new ApiRequest(url, null, new ApiRequest.Callback() {
                @Override
                public void onResult(String response) {
                    ArrayList<PS_EditionPurchase> purchases = parseSinglePurchases(response);
                    // A null from parsing means there was no usable answer, while an empty list
                    // still counts as success.
                    if (purchases != null) {
                        listener.onSuccess(purchases);
                    } else {
                        listener.onFail();
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail();
        }
    }

    /**
     * Shared by both uploads. The listener hears finished or failed on the main thread after the
     * request ends.
     */
    private static void postPurchase(String url, Map<String, String> form, final PS_Misc.APIFinishedListener listener) {
        new ApiRequest(url, form, new ApiRequest.Callback() {
            @Override
            public void onResult(String response) {
                if (isSuccess(response)) {
                    listener.finished();
                } else {
                    listener.failed();
                }
            }
        }).execute();
    }

    /**
     * Examples: {"success":true} gives true, while {"success":false}, {}, null, empty text or
     * non-JSON all give false.
     */
    private static boolean isSuccess(String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                return new JSONObject(response).optBoolean("success", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for null, empty or non-JSON text, so the caller reports failure, while a JSON
     * object without purchases gives an empty list. Entries that are not objects, or that lack a
     * non-empty editionguid, are skipped: for example, [{"editionguid":"A"},{},"x"] gives one
     * purchase, A.
     */
    private static ArrayList<PS_EditionPurchase> parseSinglePurchases(String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONArray array = new JSONObject(response).optJSONArray("purchases");
                ArrayList<PS_EditionPurchase> purchases = new ArrayList<PS_EditionPurchase>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            String editionGuid = item.optString("editionguid");
                            if (!TextUtils.isEmpty(editionGuid)) {
                                purchases.add(new PS_EditionPurchase(editionGuid));
                            }
                        }
                    }
                }
                return purchases;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One request to the API: a GET, or a form POST when there is a form. The result is the body of
     * an HTTP 200 answer, null for anything else.
     */
    private static class ApiRequest extends AsyncTask<Void, Void, String> {

        interface Callback {
            void onResult(String response);
        }

        private String mUrl;
        private Map<String, String> mForm;
        private Callback mCallback;

        ApiRequest(String url, Map<String, String> form, Callback callback) {
            mUrl = url;
            mForm = form;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Names the worker thread after this class while the request runs.
            Thread.currentThread().setName(getClass().getSimpleName());
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // With a form, the request becomes a POST; without one, the connection stays a
                // GET.
                if (mForm != null) {
                    Uri.Builder body = new Uri.Builder();
                    // Uri.Builder percent-encodes each key and value, and getEncodedQuery then
                    // gives the body as k1=v1&k2=v2 in the map's order.
                    for (Map.Entry<String, String> entry : mForm.entrySet()) {
                        body.appendQueryParameter(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
                    }
                    byte[] bytes = body.build().getEncodedQuery().getBytes("UTF-8");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The byte count is known in advance, so the body is sent with a fixed
                    // Content-Length rather than buffered by the connection.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }
                int status = connection.getResponseCode();
                // Any status but 200, including other 2xx codes, gives null, which both callers
                // treat as failure.
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "HTTP " + status + " from " + mUrl);
                    return null;
                }
                StringBuilder response = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // readLine drops line endings and each one is re-added as '\n', so a non-empty
                    // body comes back ending in a newline, which the JSON parsing ignores.
                    while ((line = reader.readLine()) != null) {
                        response.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                return response.toString();
            } catch (Exception e) {
                // Network, timeout and encoding errors also end in a null result.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early return for a bad status.
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                mCallback.onResult(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
