/*
 * Shared helpers for parsing and formatting "yyyy-MM-dd HH:mm:ss" datetimes, checking for blank
 * strings, escaping a few XML characters, converting dp to pixels, checking email addresses
 * loosely and switching the app locale.
 */
package com.galraro.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String datetimeFormat = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * One formatter created with the default locale is used by both parseDatetime and
	 * formatDatetime.
	 */
	public static SimpleDateFormat datetimeFormatter = new SimpleDateFormat(datetimeFormat);
	
	/**
	 * Returns null for blank input or text that cannot be parsed; the ParseException is only
	 * printed.
	 */
	public static Date parseDatetime(String datetime) {
		Date ret = null;
		
		if (!Utils.isNull(datetime)) {
			try {
				ret = datetimeFormatter.parse(datetime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static String formatDatetime(Date datetime) {
		String ret = null;
		
		if (datetime != null) {
			ret = datetimeFormatter.format(datetime);
		}
		
		return ret;
	}
	
	/**
	 * Control characters are replaced by spaces before trimming, so a string made only of tabs and
	 * newlines counts as null.
	 */
	public static boolean isNull(String value) {
		boolean isNull = true;
		
		if (value!=null) {
			
			value = value.replaceAll("\\p{C}", " ").trim();
			
			if (value.length() != 0) {
				isNull = false;
			}
		}
		
		return isNull;
	}

	public static String encodeXml(String xml) {
		// "%" is escaped first so that the "%" signs added by later replacements are not escaped
		// again.
		xml = xml.replace("%", "%25");
		xml = xml.replace("<", "%3C");
		xml = xml.replace(">", "%3E");
		xml = xml.replace("\"", "%22");
		xml = xml.replace(" ", "%20");
		xml = xml.replace("#", "%23");

		return xml;
	}

	public static float dpiToPixels(Context context, float dpi) {
		float scale = context.getResources().getDisplayMetrics().density;
		// The rounded result is returned as a float. For example, 10 at density 1.5 gives 15.0.
		return Math.round(dpi * scale);
	}

	public static boolean testEmailAddress(String emailAddress) {
		boolean result = false;
		if (!Utils.isNull(emailAddress)) {
			int at = emailAddress.lastIndexOf('@');
			int dot = emailAddress.lastIndexOf('.');
			if (!(emailAddress.length() <= 5) && (at > -1)
					&& (dot > -1) && (dot > at)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Saves the language preference, then sets it as the JVM default locale and as the resources'
	 * locale. Screens already shown keep the old locale until their resources are loaded again.
	 */
	public static void setAppLanguage(Context context, String languageCode) {
		
		PreferenceUtils.setAppLanguage(context, languageCode);

		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
	    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());		

	}
}
