/*
 * Collects stateless helpers used across the app. Most of them catch their own exceptions and
 * return a neutral value (0, false, null or the input) instead of throwing. The colour helpers
 * build on each other: convertRgbToColour parses config strings, its two-argument form rescales
 * alpha, and clamp bounds every channel to 0-255. shouldUseWhite, getInvertedColour and bleach
 * then derive related colours from the result.
 */
package com.sollario.mustachetest.component.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Calendar;

/**
 * Static helpers of the mustache app: config colour strings, contrast decisions, drawables and
 * small text/date utilities.
 */
public class UpdatedStaticUtils
{
	/**
	 * Folder under assets holding the weather icons, named by AccuWeather icon number ("1.png").
	 */
	public static final String WEATHER_ICON_FOLDER = "weathericons/";

	/**
	 * Converts a config colour string to a colour int. Accepted forms: "R,G,B" or "R,G,B,A" with
	 * 0-255 components (optionally wrapped as "rgb(...)" / "rgba(...)"), and "#RRGGBB" /
	 * "#AARRGGBB". Empty, "null" or unreadable strings give 0 (transparent), which callers treat
	 * as "not set".
	 */
	public static int convertRgbToColour(String colourString)
	{
		try
		{
			if (TextUtils.isEmpty(colourString) || colourString.equalsIgnoreCase("null"))
				return 0;

			String value = colourString.trim();
			// Hex forms go straight to Color.parseColor. A malformed hex string throws and ends as
			// 0.
			if (value.startsWith("#"))
				return Color.parseColor(value);

			String lower = value.toLowerCase();
			if (lower.startsWith("rgb"))
			{
				int open = value.indexOf('(');
				int close = value.lastIndexOf(')');
				if (open > -1 && close > open)
					value = value.substring(open + 1, close);
			}

			String[] parts = value.split(",");
			// Fewer than three parts, such as a bare word, falls through to 0. A valid black such
			// as "0,0,0" gives 0xFF000000, so only failures produce 0.
			if (parts.length >= 3)
			{
				// Components may be decimals; they are rounded and then clamped, so "12.6" gives
				// 13 and "300" gives 255.
				int red = clamp(Math.round(Float.parseFloat(parts[0].trim())));
				int green = clamp(Math.round(Float.parseFloat(parts[1].trim())));
				int blue = clamp(Math.round(Float.parseFloat(parts[2].trim())));
				int alpha = 255;
				if (parts.length >= 4)
				{
					float alphaValue = Float.parseFloat(parts[3].trim());
					// CSS style alpha (0-1) or a 0-255 byte.
					alpha = alphaValue <= 1f ? clamp(Math.round(alphaValue * 255)) : clamp(Math.round(alphaValue));
				}
				// Example: "rgba(255, 0, 0, 0.5)" gives alpha round(127.5) = 128, so 0x80FF0000.
				// An alpha of exactly 1 counts as full CSS opacity, which is 255.
				return Color.argb(alpha, red, green, blue);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * As convertRgbToColour(String), then applies an opacity given in percent (0-100). An empty
	 * opacity keeps the colour's own alpha.
	 */
	public static int convertRgbToColour(String colourString, String opacity)
	{
		int colour = convertRgbToColour(colourString);
		try
		{
			if (!TextUtils.isEmpty(opacity) && !opacity.equalsIgnoreCase("null"))
			{
				float percent = Float.parseFloat(opacity.trim());
				// The percent scales the existing alpha. An opaque colour at "50" gets round(255 x
				// 0.5) = 128, and values over 100 are clamped at 255. An unreadable opacity keeps
				// the colour as parsed.
				int alpha = clamp(Math.round(Color.alpha(colour) * (percent / 100f)));
				colour = Color.argb(alpha, Color.red(colour), Color.green(colour), Color.blue(colour));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return colour;
	}

	protected static int clamp(int value)
	{
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * True when white text reads better than black on the colour (perceived brightness under 150
	 * of 255).
	 */
	public static boolean shouldUseWhite(int colour)
	{
		try
		{
			// Alpha is ignored. Mid grey (128,128,128) scores 128 and gets white, while yellow
			// (255,255,0) scores about 226 and gets black.
			double brightness = (Color.red(colour) * 0.299) + (Color.green(colour) * 0.587) + (Color.blue(colour) * 0.114);
			return brightness < 150;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Flips every RGB channel and makes the result opaque.
	 */
	public static int getInvertedColour(int colour)
	{
		// Subtracting from 0xFFFFFF never borrows out of the low 24 bits, so the OR only has to
		// force the alpha byte. For example, 0xFF123456 becomes 0xFFEDCBA9.
		return (0xFFFFFF - colour) | (0xFF << 24);
	}

	/**
	 * Moves each channel toward white by factor (0 keeps the colour, 1 gives white); alpha is kept.
	 */
	public static int bleach(int colour, float factor)
	{
		try
		{
			// Results are truncated, so red 100 at factor 0.5 gives 177. Factors outside 0-1
			// overshoot and are then clamped.
			int red = (int) (Color.red(colour) + ((255 - Color.red(colour)) * factor));
			int green = (int) (Color.green(colour) + ((255 - Color.green(colour)) * factor));
			int blue = (int) (Color.blue(colour) + ((255 - Color.blue(colour)) * factor));
			return Color.argb(Color.alpha(colour), clamp(red), clamp(green), clamp(blue));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return colour;
	}

	/**
	 * A progress drawable for a horizontal ProgressBar: a transparent track and a progress layer of
	 * the colour, clipped from the left by the progress level.
	 */
	public static Drawable createDrawable(Context context, int colour)
	{
		try
		{
			ClipDrawable progress = new ClipDrawable(new ColorDrawable(colour), Gravity.LEFT, ClipDrawable.HORIZONTAL);
			LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), progress});
			// These ids let ProgressBar find its track and progress layers. The ClipDrawable shows
			// a share of its width set by the level ProgressBar gives it.
			layers.setId(0, android.R.id.background);
			layers.setId(1, android.R.id.progress);
			return layers;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * True when both calendars fall on the same calendar day.
	 */
	public static boolean isSameDay(Calendar first, Calendar second)
	{
		if (first == null || second == null)
			return false;

		// Each calendar is read in its own time zone. ERA is compared too, so equal year numbers
		// in different eras do not match.
		return first.get(Calendar.ERA) == second.get(Calendar.ERA)
				&& first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Amazon devices (Kindle Fire) report Amazon as the manufacturer.
	 */
	public static boolean isKindle()
	{
		try
		{
			return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads weathericons/<iconId>.png from the assets.
	 *
	 * @return the icon, or null when there is no such asset
	 */
	public static Drawable loadWeatherIcon(AssetManager assets, String iconId)
	{
		InputStream stream = null;
		try
		{
			// An iconId of "1" opens weathericons/1.png. A missing asset throws and gives null.
			stream = assets.open(WEATHER_ICON_FOLDER + iconId + ".png");
			return Drawable.createFromStream(stream, iconId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				// The stream is closed whether or not decoding worked.
				if (stream != null)
					stream.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Shows the HTML in the text view with every link handled by the given span instead of opening
	 * its URL directly.
	 */
	@SuppressWarnings("deprecation")
	public static void setTextViewHTML(TextView textView, String html, final ClickableSpan clickableSpan)
	{
		try
		{
			Spanned sequence;
			// From Android N the flagged form is used in legacy mode, matching the output of the
			// older call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			else
				sequence = Html.fromHtml(html);

			SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
			// Each link span is swapped for a wrapper at the same range and with the same flags.
			// The wrapper forwards only the view, so clickableSpan is not told which URL was
			// tapped.
			URLSpan[] urls = builder.getSpans(0, sequence.length(), URLSpan.class);
			for (URLSpan span : urls)
			{
				int start = builder.getSpanStart(span);
				int end = builder.getSpanEnd(span);
				int flags = builder.getSpanFlags(span);
				builder.removeSpan(span);
				builder.setSpan(new ClickableSpan()
				{
					@Override
					public void onClick(View widget)
					{
						clickableSpan.onClick(widget);
					}

					@Override
					public void updateDrawState(TextPaint ds)
					{
						clickableSpan.updateDrawState(ds);
					}
				}, start, end, flags);
			}

			textView.setText(builder);
			// LinkMovementMethod is what routes taps in a TextView to its ClickableSpans.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
