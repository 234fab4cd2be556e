/*
 * Stateless static helpers. Most catch their own exceptions and return a fallback (empty string,
 * null, zero, false or an empty collection); copy and readStream declare IOException instead. Both
 * text loaders share readStream. JSON conversion recurses through jsonToMap, jsonToList and
 * jsonValue, so nested data of any depth becomes plain maps and lists. Device, screen and network
 * checks read Android services through the given Context.
 */
package com.sollario.infinity.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollario.infinity.InfinityApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the Infinity screens, downloaders and minions: strings, URLs, files,
 * screen metrics, device and network state.
 */
public class StaticUtils {

    /**
     * Request code of the Play services error dialog; the activity's onActivityResult retries the
     * pending geofence request when it comes back with RESULT_OK.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean isNotEmptyOrNull(String text) {
        // Null and "" give false, while a text of only spaces counts as not empty.
        return text != null && text.length() > 0;
    }

    /**
     * 32 lower-case hex digits of the MD5 of the text's UTF-8 bytes, the same naming the HTTP
     * retriever uses for its cache files.
     */
    public static String makeMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff lifts the signed byte to 0..255, so -1 prints as "ff" and not
                // "ffffffff"; %02x pads 10 to "0a", keeping two digits per byte.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null text also ends here, through the exception thrown by getBytes.
        return "";
    }

    /**
     * The versionName of the installed package, sent as the {VERSIONID} of the server URLs; ""
     * when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                return packageInfo.versionName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static float getScreenDensityScale(Context context) {
        try {
            return context.getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 1 is the density of a baseline screen, so callers that scale by it leave sizes
        // unchanged.
        return 1;
    }

    /**
     * The screen size in pixels for the current orientation: {width, height}.
     */
    public static int[] getScreenSize(Context context) {
        // A failure leaves {0, 0}, so callers that divide by these values must allow for zero.
        int[] size = {0, 0};
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size[0] = metrics.widthPixels;
            size[1] = metrics.heightPixels;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Splits "a=1&b=2" text into its pairs, URL-decoded, in the order they appear (a parameter
     * without '=' maps to ""). A whole URL is split the same way, so the first key keeps the
     * address: "http://host/page.aspx?viewid=7&width=768" gives {"http://host/page.aspx?viewid"
     * = "7", "width" = "768"}, and joining the pairs again with '=' and '&' gives back the URL.
     * The map can be changed by the caller.
     */
    public static Map<String, String> splitQuery(String url) {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        try {
            if (url != null) {
                // Split on '&' before decoding, so an encoded %26 inside a value survives the
                // split and only afterwards becomes '&'.
                String[] pairs = url.split("&");
                for (String pair : pairs) {
                    if (pair.length() == 0) {
                        continue;
                    }
                    // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
                    int index = pair.indexOf('=');
                    String key = index != -1 ? pair.substring(0, index) : pair;
                    String value = index != -1 ? pair.substring(index + 1) : "";
                    // A repeated key keeps its first position but takes the last value: "a=1&a=2"
                    // gives {a=2}.
                    queryPairs.put(decode(key), decode(value));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryPairs;
    }

    protected static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space, so "a+b" decodes to "a b".
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception ex) {
            // A stray '%' is kept as it is
            return text;
        }
    }

    public static String urlEncode(String text) {
        try {
            // URLEncoder writes a space as '+', not as %20.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String loadFileAsString(Context context, String path) {
        try {
            File file = new File(path);
            // A missing path gives null without an exception, and a folder fails in
            // FileInputStream and also gives null.
            if (file.exists()) {
                // readStream closes the stream itself, even when reading fails.
                return readStream(new FileInputStream(file));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A text file from the app's assets, or null when it cannot be read.
     */
    public static String loadAssetTextAsString(Context context, String assetName) {
        try {
            return readStream(context.getAssets().open(assetName));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected static String readStream(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Bytes are always decoded as UTF-8, whatever the platform default is.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } finally {
            // Closing the reader also closes the stream that was passed in, so callers never close
            // it themselves.
            reader.close();
        }
        return builder.toString();
    }

    /**
     * Deletes a file, or a folder with everything inside it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        try {
            // Children go first, because File.delete fails on a folder that is not empty.
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                // listFiles gives null when the folder cannot be listed; the delete below then
                // fails without a report.
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            }
            // The result of delete is ignored, so anything left behind is not reported.
            fileOrDirectory.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies src to dst, replacing dst and creating its folder if needed.
     */
    public static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened before the output, so a missing src throws before dst is created or truncated.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // The nested finally blocks close both streams even when the copy fails halfway,
                // which can leave dst partly written.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The device's ANDROID_ID, or null when it cannot be read.
     */
    public static String getUdid(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * True when Google Play services can be used. When they cannot and the context is an
     * activity, the user is offered Google's fix-up dialog (request 9000) if there is one.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            // Only an Activity can host the dialog; with any other context, or an error the user
            // cannot resolve, the method just returns false.
            if (context instanceof Activity && apiAvailability.isUserResolvableError(resultCode)) {
                Dialog errorDialog = apiAvailability.getErrorDialog((Activity) context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Converts a JSON object to a HashMap: nested objects become HashMaps, arrays become
     * ArrayLists and JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // json.get never gives Java null for a present key: a JSON null arrives as
                    // JSONObject.NULL, which jsonValue turns into null.
                    map.put(key, jsonValue(json.get(key)));
                }
            }
        } catch (Exception ex) {
            // An error partway keeps the keys already converted.
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Called only from jsonValue after an instanceof check, so array is never null here.
     */
    protected static List<Object> jsonToList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<Object>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(jsonValue(array.get(i)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Strings, numbers and booleans pass through unchanged; recursion depth follows the nesting of
     * the JSON.
     */
    protected static Object jsonValue(Object value) {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * True when the text parses as a colour ("#RRGGBB", "#AARRGGBB" or a colour name).
     */
    public static boolean isValidColour(String colour) {
        try {
            if (!TextUtils.isEmpty(colour)) {
                // Only whether it throws matters; the parsed colour value is discarded.
                Color.parseColor(colour);
                return true;
            }
        } catch (IllegalArgumentException ex) {
            // Not a colour
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no network at all getActiveNetworkInfo gives null, and a network that is still
            // connecting also counts as not connected.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Device details appended to a feedback e-mail: app name and version, Android version and the
     * device model.
     */
    public static String getFeedbackBody2(InfinityApplication application) {
        // The blank lines and the rule come first, leaving room for the user's own text above the
        // details.
        StringBuilder body = new StringBuilder("\n\n\n----------\n");
        try {
            body.append("App: ").append(application.getName()).append("\n");
            body.append("App version: ").append(getAppVersion(application)).append("\n");
            body.append("Android version: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            body.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return body.toString();
    }

    /**
     * The time from date1 to date2 in the given unit, truncated: negative when date2 is earlier.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // convert truncates: dates 90 minutes apart give 1 in TimeUnit.HOURS, and a null date
        // throws NullPointerException, which is not caught here.
        long diffInMillis = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The English name of the calendar's day, e.g. "Monday".
     */
    public static String getDayOfWeek(Calendar calendar) {
        try {
            // Locale.ENGLISH keeps the name English in any device language, but the day comes from
            // the formatter's default time zone, not from the calendar's own zone.
            return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
