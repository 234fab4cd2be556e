/*
 * Fetches the current weather in two chained HTTP requests on a background AsyncTask. The first
 * resolves a location key, the second fetches its conditions. Listeners are called back on the
 * main thread. init must run first: it creates mListeners and mLocationListener, and until then no
 * listener can be added. mLocationListener is what feeds positions in. Each position it gets is
 * stored in mLastLocation and starts a fresh downloadWeather. At most one task runs at a time, in
 * mDownloadTask. destroy cancels that task and drops all listeners.
 */
package com.sollario.mustachetest.component.helper;

import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.component.OnEventListener;
import com.sollario.mustachetest.object.weather.Accuweather_Temperature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Current weather for the header from the AccuWeather API. First the location key is looked up
 * (by geoposition when LocationHelper reports a location, else by the device's IP address), then
 * the current conditions of that key are read and handed to every listener in mListeners.
 *
 * Addresses: R.string.mustache_urls_accuWeatherRoot + "/locations/v1/cities/geoposition/search?q=LAT,LON",
 * "/locations/v1/cities/ipaddress" and "/currentconditions/v1/KEY", each with apikey=
 * R.string.mustache_accuWeather_apiKey. The location answers are objects with "Key"; the
 * conditions answer is an array whose first object has WeatherIcon, Temperature.Imperial.Value/Unit
 * and MobileLink.
 */
public class AccuWeatherHelper {

    protected MustacheApplication mApplication;
    protected Location mLastLocation;
    protected AsyncTask<Void, Void, Accuweather_Temperature> mDownloadTask;

    /**
     * CopyOnWriteArrayList lets listeners add or remove themselves while onPostExecute is
     * iterating, without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<OnEventListener<Accuweather_Temperature>> mListeners;
    public Listeners.Listener_LocationChanged mLocationListener;

    public AccuWeatherHelper(MustacheApplication application) {
        mApplication = application;
    }

    public void init() {
        try {
            mListeners = new CopyOnWriteArrayList<OnEventListener<Accuweather_Temperature>>();
            mLocationListener = new Listeners.Listener_LocationChanged() {
                @Override
                public void locationChanged(Location locationResult) {
                    try {
                        mLastLocation = locationResult;
                        downloadWeather();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void destroy() {
        try {
            if (mDownloadTask != null) {
                // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so no listener
                // is called after destroy.
                mDownloadTask.cancel(true);
                mDownloadTask = null;
            }
            if (mListeners != null) {
                mListeners.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads the current conditions for the last known location (or the IP address location
     * when there is none); a download still running is replaced.
     */
    public void downloadWeather() {
        try {
            if (mDownloadTask != null) {
                // Cancelling the previous task keeps an older result from arriving after a newer
                // one.
                mDownloadTask.cancel(true);
            }

            // The location is copied into a final local, so a later locationChanged cannot change
            // which place this task asks for.
            final Location location = mLastLocation;
            mDownloadTask = new AsyncTask<Void, Void, Accuweather_Temperature>() {

                // Each task has its own mError, which is passed to onFailure. It is only set when
                // doInBackground threw, the only path that returns null.
                protected Exception mError;

                @Override
                protected Accuweather_Temperature doInBackground(Void... voids) {
                    try {
                        String root = mApplication.getString(R.string.mustache_urls_accuWeatherRoot);
                        String apiKey = URLEncoder.encode(mApplication.getString(R.string.mustache_accuWeather_apiKey), "UTF-8");

                        String locationUrl;
                        if (location != null) {
                            // Coordinates are joined as Java double text, for example 52.37 and
                            // 4.89 give q=52.37,4.89.
                            locationUrl = root + "/locations/v1/cities/geoposition/search?apikey=" + apiKey + "&q="
                                    + location.getLatitude() + "," + location.getLongitude();
                        } else {
                            locationUrl = root + "/locations/v1/cities/ipaddress?apikey=" + apiKey;
                        }

                        // A non-object answer or a missing "Key" throws, so the task reports
                        // failure instead of requesting conditions for an empty key.
                        JSONObject locationObj = new JSONObject(download(locationUrl));
                        String locationKey = locationObj.optString("Key");
                        if (TextUtils.isEmpty(locationKey)) {
                            throw new Exception("No location key");
                        }

                        String conditionsUrl = root + "/currentconditions/v1/" + URLEncoder.encode(locationKey, "UTF-8") + "?apikey=" + apiKey;
                        JSONArray conditions = new JSONArray(download(conditionsUrl));
                        JSONObject current = conditions.optJSONObject(0);
                        if (current == null) {
                            throw new Exception("No current conditions");
                        }
                        return parseTemperature(current);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mError = ex;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Accuweather_Temperature temperature) {
                    try {
                        // mListeners is null when init was never called. The result is then
                        // dropped.
                        if (mListeners == null) {
                            return;
                        }
                        for (OnEventListener<Accuweather_Temperature> listener : mListeners) {
                            if (temperature != null) {
                                listener.onSuccess(temperature);
                            } else {
                                listener.onFailure(mError);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            mDownloadTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected Accuweather_Temperature parseTemperature(JSONObject current) {
        Accuweather_Temperature temperature = new Accuweather_Temperature();
        // Missing fields get the defaults given here: WeatherIcon -1 and MobileLink null.
        temperature.WeatherIcon = current.optInt("WeatherIcon", -1);
        temperature.MobileLink = current.optString("MobileLink", null);

        // Temperature is always set. Imperial stays unset when the answer has no
        // Temperature.Imperial object. A missing Value gives NaN through optDouble, and a missing
        // Unit gives "".
        temperature.Temperature = new Accuweather_Temperature.Temperatures();
        JSONObject temperatureObj = current.optJSONObject("Temperature");
        if (temperatureObj != null) {
            JSONObject imperialObj = temperatureObj.optJSONObject("Imperial");
            if (imperialObj != null) {
                Accuweather_Temperature.Measurement imperial = new Accuweather_Temperature.Measurement();
                imperial.Value = imperialObj.optDouble("Value");
                imperial.Unit = imperialObj.optString("Unit");
                temperature.Temperature.Imperial = imperial;
            }
        }
        return temperature;
    }

    protected String download(String url) throws Exception {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each of the connect and read phases may take up to 15 seconds before it throws, so
            // one weather refresh can take several times that across two requests.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status other than 200 throws with the code and address, and that exception
            // becomes mError.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + code + " for " + url);
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
