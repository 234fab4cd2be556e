package com.sollario.readersdkv3.xml.atex;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the Atex object XML of one reader page: the links, images, video and gallery buttons
 * laid over the page.
 *
 * <pre>
 * &lt;atex eid="EDITION-GUID" pnum="1"&gt;
 *     &lt;object type="LINK" xpos="10" ypos="20" width="30" height="25" target="http://www.example.com"
 *             bgcolour="ff0000" bgalpha="0.3" bordercolour="000000" borderalpha="0.6" border="true"/&gt;
 *     &lt;object type="OVIDEO" xpos="50" ypos="60" width="20" height="15" source="images" file="ab12"
 *             fileext="png" target="http://video.example/clip.mp4" advert="true" pubname="App - Name"/&gt;
 * &lt;/atex&gt;
 * </pre>
 * Positions and sizes are percentages of the page, measured from its top left corner. type is one
 * of LINK, IMAGE, OLINK, OVIDEO or OGALLERY; the last four carry an image found at
 * source/f/i/file.fileext (f and i being the first two characters of file). An object element
 * with a pnum attribute is kept only when it names the page this handler was made for.
 */
public class PS_AtexHandler
{
	protected String mEditionGuid;
	protected String mPublicationGuid;
	/**
	 * Compared as text with each object's pnum after trimming both, and parsed into pnum for
	 * objects that give none.
	 */
	protected String mPageId;
	protected String mAppName;

	/**
	 * @param editionGuid edition the page belongs to
	 * @param publicationGuid publication of the edition, may be empty
	 * @param pageId page number the objects are for
	 * @param appName name of the application, the publication name of objects that give none
	 */
	public PS_AtexHandler(String editionGuid, String publicationGuid, String pageId, String appName)
	{
		mEditionGuid = editionGuid;
		mPublicationGuid = publicationGuid;
		mPageId = pageId;
		mAppName = appName;
	}

	/**
	 * Parses the Atex XML into its objects, in document order. Unreadable XML gives the objects
	 * read up to that point.
	 * @param xml
	 * @return
	 */
	public List<AtexObject> parse(String xml)
	{
		List<AtexObject> objects = new ArrayList<AtexObject>();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG && "object".equalsIgnoreCase(parser.getName()))
				{
					String objectPage = parser.getAttributeValue(null, "pnum");
					// An object is kept when it names no page, when the handler has no page id, or
					// when the trimmed values match: with page id "2", pnum=" 2" is kept and
					// pnum="3" dropped. The match is on text, so "02" does not equal "2".
					if (TextUtils.isEmpty(objectPage) || TextUtils.isEmpty(mPageId) || objectPage.trim().equals(mPageId.trim()))
					{
						AtexObject object = new AtexObject();
						// Defaults to an empty string, so objects from parse never have a null
						// type.
						object.type = getAttribute(parser, "type", "");
						// A missing or non-numeric position becomes 0.0 rather than skipping the
						// object.
						object.xpos = parseDouble(getAttribute(parser, "xpos", null));
						object.ypos = parseDouble(getAttribute(parser, "ypos", null));
						object.width = parseDouble(getAttribute(parser, "width", null));
						object.height = parseDouble(getAttribute(parser, "height", null));
						object.target = getAttribute(parser, "target", null);
						object.source = getAttribute(parser, "source", null);
						object.file = getAttribute(parser, "file", null);
						object.fileExt = getAttribute(parser, "fileext", null);
						object.bgColour = getAttribute(parser, "bgcolour", null);
						object.bgAlpha = getAttribute(parser, "bgalpha", null);
						object.borderColour = getAttribute(parser, "bordercolour", null);
						object.borderAlpha = getAttribute(parser, "borderalpha", null);
						// Boolean.parseBoolean is true only for "true" in any case, so "1" or
						// "yes" read as false.
						object.border = Boolean.parseBoolean(getAttribute(parser, "border", "false"));
						object.isAdvert = Boolean.parseBoolean(getAttribute(parser, "advert", "false"));
						object.pubName = getAttribute(parser, "pubname", mAppName);
						// Falls back to the handler's page id; a non-numeric page gives 0.
						object.pnum = parseInt(TextUtils.isEmpty(objectPage) ? mPageId : objectPage);
						objects.add(object);
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return objects;
	}

	protected static String getAttribute(XmlPullParser parser, String name, String defaultValue)
	{
		String value = parser.getAttributeValue(null, name);
		// An attribute that is present but empty gives "", not the default; only an absent one
		// falls back.
		return (value != null) ? value.trim() : defaultValue;
	}

	/**
	 * Does not trim, unlike parseInt; values from getAttribute are already trimmed.
	 */
	protected static double parseDouble(String value)
	{
		try
		{
			if (!TextUtils.isEmpty(value))
				return Double.parseDouble(value);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0.0;
	}

	protected static int parseInt(String value)
	{
		try
		{
			if (!TextUtils.isEmpty(value))
				return Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * One object laid over a page. Its string form is an "atex://object?..." URI that is stored as
	 * the page link's URI, and {@link #fromString(String)} reads it back when the link is tapped.
	 */
	public static class AtexObject
	{
		protected static final String SCHEME = "atex";
		protected static final String AUTHORITY = "object";

		public String type;
		/**
		 * Percent of the page width/height, from the top left corner.
		 */
		public double xpos;
		public double ypos;
		public double width;
		public double height;
		public int pnum;
		/**
		 * What the object opens: a web address, tel:, sms:, an e-mail address or a page number.
		 */
		public String target;
		public String source;
		public String file;
		public String fileExt;
		/**
		 * Local file of the downloaded image, set once it has been fetched.
		 */
		public String bitmapFile;
		/**
		 * Not written by toString, so an object read back by fromString always has readyToRender
		 * false and bitmapFile null.
		 */
		public boolean readyToRender;
		public String bgColour;
		public String bgAlpha;
		public String borderColour;
		public String borderAlpha;
		public boolean border;
		public boolean isAdvert;
		public String pubName;

		public AtexObject()
		{
		}

		@Override
		public String toString()
		{
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(SCHEME);
			builder.authority(AUTHORITY);
			appendParameter(builder, "type", type);
			appendParameter(builder, "target", target);
			// Numbers are always written, in Double.toString form such as 10.0, so a read-back
			// object gets 0.0 only where the source held 0.
			appendParameter(builder, "xpos", Double.toString(xpos));
			appendParameter(builder, "ypos", Double.toString(ypos));
			appendParameter(builder, "width", Double.toString(width));
			appendParameter(builder, "height", Double.toString(height));
			appendParameter(builder, "pnum", Integer.toString(pnum));
			appendParameter(builder, "source", source);
			appendParameter(builder, "file", file);
			appendParameter(builder, "fileext", fileExt);
			appendParameter(builder, "bgcolour", bgColour);
			appendParameter(builder, "bgalpha", bgAlpha);
			appendParameter(builder, "bordercolour", borderColour);
			appendParameter(builder, "borderalpha", borderAlpha);
			appendParameter(builder, "border", Boolean.toString(border));
			appendParameter(builder, "advert", Boolean.toString(isAdvert));
			appendParameter(builder, "pubname", pubName);
			// Uri.Builder percent-encodes each value, so a target holding & or = survives the
			// round trip through getQueryParameter.
			return builder.build().toString();
		}

		protected static void appendParameter(Uri.Builder builder, String name, String value)
		{
			// Null fields are left out, and getQueryParameter then returns null for them, so null
			// stays null after fromString.
			if (value != null)
				builder.appendQueryParameter(name, value);
		}

		/**
		 * Reads an object back from its string form. Returns null for any other string, such as
		 * a plain web address.
		 * @param uriString
		 * @return
		 */
		public static AtexObject fromString(String uriString)
		{
			AtexObject object = null;
			try
			{
				if (uriString != null && uriString.startsWith(SCHEME + "://" + AUTHORITY))
				{
					Uri uri = Uri.parse(uriString);
					object = new AtexObject();
					object.type = uri.getQueryParameter("type");
					object.target = uri.getQueryParameter("target");
					object.xpos = parseDouble(uri.getQueryParameter("xpos"));
					object.ypos = parseDouble(uri.getQueryParameter("ypos"));
					object.width = parseDouble(uri.getQueryParameter("width"));
					object.height = parseDouble(uri.getQueryParameter("height"));
					object.pnum = parseInt(uri.getQueryParameter("pnum"));
					object.source = uri.getQueryParameter("source");
					object.file = uri.getQueryParameter("file");
					object.fileExt = uri.getQueryParameter("fileext");
					object.bgColour = uri.getQueryParameter("bgcolour");
					object.bgAlpha = uri.getQueryParameter("bgalpha");
					object.borderColour = uri.getQueryParameter("bordercolour");
					object.borderAlpha = uri.getQueryParameter("borderalpha");
					// A missing border or advert parameter reads as false.
					object.border = Boolean.parseBoolean(uri.getQueryParameter("border"));
					object.isAdvert = Boolean.parseBoolean(uri.getQueryParameter("advert"));
					object.pubName = uri.getQueryParameter("pubname");
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any failure while reading gives null, as for a string of another kind.
				object = null;
			}
			return object;
		}
	}
}
