package com.sollario.readersdk.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by the reader and the apps on top of it: connectivity, screen
 * class, hashing, file reading and date formatting.
 */
public class StaticUtils {

    /**
     * Format of the dates in the feeds when the caller gives none, e.g. "2024-03-05T14:30:00".
     */
    public static final String DEFAULT_FEED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isConnectedWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Phones are the small and normal screen classes; large and xlarge screens count as tablets.
     */
    public static boolean isPhone(Context context) {
        try {
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static boolean isXLargeTablet(Context context) {
        try {
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static float getScreenDensityScale(Context context) {
        try {
            return context.getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1.0f;
    }

    /**
     * Readable name of a DownloadManager status, for logging.
     */
    public static String getStatus(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "STATUS_PENDING";
            case DownloadManager.STATUS_RUNNING:
                return "STATUS_RUNNING";
            case DownloadManager.STATUS_PAUSED:
                return "STATUS_PAUSED";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "STATUS_SUCCESSFUL";
            case DownloadManager.STATUS_FAILED:
                return "STATUS_FAILED";
            default:
                return "STATUS_UNKNOWN(" + status + ")";
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters; "" when the input is null.
     */
    public static String makeMd5(String input) {
        try {
            if (input == null) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a whole file as UTF-8; null when it is missing or unreadable.
     */
    public static String loadFileAsString(Context context, String path) {
        InputStream in = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reformats a feed date. With relative set, the result reads like "5 minutes ago"; otherwise it
     * is written in outputFormat. The input is read with inputFormat, or the default feed format
     * when that is empty. A value that cannot be read comes back unchanged.
     */
    public static String convertLastUpdated(String lastUpdated, boolean relative, String inputFormat, String outputFormat) {
        try {
            Date date = parseDate(lastUpdated, inputFormat);
            if (date != null) {
                if (relative) {
                    return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                }
                if (!TextUtils.isEmpty(outputFormat)) {
                    return new SimpleDateFormat(outputFormat, Locale.getDefault()).format(date);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastUpdated;
    }

    /**
     * Writes a feed date (in the default feed format) in the long format; unchanged when it cannot
     * be read or no format is given.
     */
    public static String convertLongLastUpdated(String lastUpdated, String longFormat) {
        try {
            Date date = parseDate(lastUpdated, null);
            if (date != null && !TextUtils.isEmpty(longFormat)) {
                return new SimpleDateFormat(longFormat, Locale.getDefault()).format(date);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastUpdated;
    }

    protected static Date parseDate(String value, String format) {
        try {
            if (!TextUtils.isEmpty(value)) {
                String pattern = TextUtils.isEmpty(format) ? DEFAULT_FEED_DATE_FORMAT : format;
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
