/*
 * Gathers the stateless helpers that the downloaders share: network checks read from
 * ConnectivityManager, the URL normalisation that fixes cache file names, and the body reading and
 * Content-Type charset parsing used for every response. The network checks and normalizeUrl catch
 * their own failures and fall back to false or the input URL. readStream lets read errors reach
 * its caller.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Static helpers shared by the downloaders: connection state and the URL form used as a cache key.
 */
public class PS_HttpUtils {

	/**
	 * True when the device has an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any exception here, such as a missing network-state permission, is treated as no
		// network.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				return activeNetwork != null && activeNetwork.isConnected();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * True only when the active network is a connected Wi-Fi network.
	 */
	public static boolean isConnectedWifi(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				return activeNetwork != null && activeNetwork.isConnected()
						&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Brings a URL to one form, so that the same address always gives the same cache name: scheme
	 * and host in lower case, the default port dropped, "." and ".." path segments resolved, an
	 * empty path made "/", the fragment dropped and the query parameters sorted. For example
	 * "HTTP://Host.example:80/a/../feed?b=2&a=1#top" becomes "http://host.example/feed?a=1&b=2".
	 * A URL that does not parse is returned as it was.
	 */
	public static String normalizeUrl(String url) {
		String result = url;
		try {
			// normalize() resolves "." and ".." segments before the parts are read, and trimming
			// first keeps surrounding spaces from failing the parse.
			URI uri = new URI(url.trim()).normalize();
			String scheme = uri.getScheme();
			String host = uri.getHost();
			// A relative URL, or an opaque one such as "mailto:x", has no host and keeps its
			// original text.
			if (scheme == null || host == null) {
				return result;
			}
			scheme = scheme.toLowerCase(Locale.US);
			host = host.toLowerCase(Locale.US);

			int port = uri.getPort();
			if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) {
				port = -1;
			}

			// The raw, still percent-encoded parts are used, so the rebuilt string keeps the
			// original escapes.
			String path = uri.getRawPath();
			if (TextUtils.isEmpty(path)) {
				path = "/";
			}

			StringBuilder builder = new StringBuilder();
			builder.append(scheme).append("://");
			// User info stays in the key, so the same address with other credentials maps to a
			// different cache name.
			if (uri.getRawUserInfo() != null) {
				builder.append(uri.getRawUserInfo()).append("@");
			}
			builder.append(host);
			if (port != -1) {
				builder.append(":").append(port);
			}
			builder.append(path);

			String query = uri.getRawQuery();
			if (!TextUtils.isEmpty(query)) {
				ArrayList<String> params = new ArrayList<String>();
				// Split on "&" only, and each "name=value" is kept as one raw string. Empty
				// pieces, as in "a=1&&b=2", are dropped.
				for (String param : query.split("&")) {
					if (!TextUtils.isEmpty(param)) {
						params.add(param);
					}
				}
				// Sorting compares whole "name=value" strings, so repeated names are ordered by
				// value, e.g. "b=2&a=1&a=0" gives "a=0&a=1&b=2".
				Collections.sort(params);
				if (params.size() > 0) {
					builder.append("?").append(TextUtils.join("&", params));
				}
			}

			result = builder.toString();
		} catch (URISyntaxException use) {
			// Not a well-formed URI (spaces, braces...): it is its own cache key
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the whole stream and decodes it with the given charset (UTF-8 when null). The stream is
	 * closed afterwards.
	 */
	static String readStream(InputStream input, String charsetName) throws Exception {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Reads 8 KB at a time until -1, so the whole body is in memory before it is decoded.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			Charset charset = Charset.forName("UTF-8");
			if (!TextUtils.isEmpty(charsetName)) {
				try {
					charset = Charset.forName(charsetName);
				} catch (Exception ex) {
					// An unknown or illegal charset name leaves the UTF-8 default in place.
					ex.printStackTrace();
				}
			}
			return new String(output.toByteArray(), charset);
		} finally {
			// Closed even when reading fails, so callers never close the stream themselves.
			input.close();
		}
	}

	/**
	 * The charset named in a Content-Type header ("text/html; charset=ISO-8859-1"), or null.
	 */
	static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase(Locale.US).startsWith("charset=")) {
					// Quotes are stripped, so charset="utf-8" gives utf-8. The prefix is matched
					// ignoring case, but the value is returned as written.
					return part.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		return null;
	}
}
