/*
 * Builds CoreMetrics tag URLs from the caller's values and passes each one to
 * TaggingHttpClient.send() for queued delivery. startTag() writes the server address and the
 * parameters shared by every tag. Each fire method then adds its own values through append(),
 * which drops empty ones. The client id is looked up from the app's resources again for every tag.
 */
package com.sollario.thirdparty.coremetrics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Random;

/**
 * One CoreMetrics tag. The page ids and categories arrive already upper-cased and URI-encoded by the
 * callers, so they go into the url as they are (the user id is encoded here); the client id is the app's "cm_siteID" string.
 * <p>
 * Page view: tid=1 with pi (page id), cg (category) and cd (user id). Conversion: tid=14 with cid
 * (the conversion's id, here the page id), ccid (category), cat (action type, "1" started or
 * "2" completed), cpt (points) and cd. Every tag also carries ci (client id), st (time of the
 * first tag of this run) and rnd (a random value so no cache answers in the server's place).
 */
public class TaggingRequest {

	/**
	 * Set once, when the class is first initialised, so every tag of the process carries the same
	 * st value.
	 */
	protected static final long SESSION_START = System.currentTimeMillis();
	protected static final Random RANDOM = new Random();

	protected Context mContext;
	protected TaggingHttpClient mClient;

	public TaggingRequest(Context context, TaggingHttpClient client) {
		// Keeps the application context, so the request holds no activity. A null context only
		// loses the ci parameter.
		mContext = context != null ? context.getApplicationContext() : null;
		mClient = client;
	}

	public void firePageview(String pageId, String categoryId, String userId) {
		try {
			// For example, firePageview("HOME", "NEWS", "a b") sends
			// TAG_SERVER_URL?tid=1&ci=…&st=…&rnd=…&pi=HOME&cg=NEWS&cd=a%20b. The ci part is
			// present only if cm_siteID exists.
			StringBuilder tag = startTag("1");
			append(tag, "pi", pageId);
			append(tag, "cg", categoryId);
			// Uri.encode turns a null userId into null, which append() then leaves out.
			append(tag, "cd", Uri.encode(userId));
			mClient.send(tag.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void fireConversionEvent(String pageId, String categoryId, String actionType, String points, String userId) {
		try {
			StringBuilder tag = startTag("14");
			append(tag, "cid", pageId);
			append(tag, "ccid", categoryId);
			append(tag, "cat", actionType);
			append(tag, "cpt", points);
			append(tag, "cd", Uri.encode(userId));
			mClient.send(tag.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected StringBuilder startTag(String tagType) {
		StringBuilder tag = new StringBuilder(TaggingHttpClient.TAG_SERVER_URL);
		tag.append("?tid=").append(tagType);
		String clientId = getClientId();
		if (!TextUtils.isEmpty(clientId)) {
			tag.append("&ci=").append(Uri.encode(clientId));
		}
		tag.append("&st=").append(SESSION_START);
		// nextInt(Integer.MAX_VALUE) yields 0 to 2147483646 and is never negative.
		tag.append("&rnd=").append(RANDOM.nextInt(Integer.MAX_VALUE));
		return tag;
	}

	/**
	 * Adds "&name=value"; a value that is empty is left out.
	 */
	protected void append(StringBuilder tag, String name, String value) {
		// Names and values are written here without encoding, so callers must pass values that are
		// already URI-encoded.
		if (!TextUtils.isEmpty(value)) {
			tag.append("&").append(name).append("=").append(value);
		}
	}

	/**
	 * The site id from the app's resources (string "cm_siteID"), or null when the app has none.
	 */
	protected String getClientId() {
		try {
			if (mContext != null) {
				// getIdentifier() returns 0 when the app defines no such string, which leaves the
				// tag without ci.
				int id = mContext.getResources().getIdentifier("cm_siteID", "string", mContext.getPackageName());
				if (id != 0) {
					return mContext.getString(id);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
