/*
 * Formats the current time in one stored pattern and parses feed dates by trying a list of
 * patterns in turn. Every pattern is built fresh in UTC, strict, with US names. A match only
 * counts when it uses the whole text. Relative times for display come from the platform's
 * DateUtils.
 */
package com.mivorio.dev542811.app500881;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and tracks. The app stores "now" in one format that sorts as text in time order,
 * because the database compares the stored strings with &lt; and &gt;=.
 */
public class DateParser
{
	/**
	 * Zero-padded fields, largest unit first, so comparing two stored strings as text orders them
	 * by time.
	 */
	private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	// The stored format, RFC 822 (RSS pubDate), ISO 8601 (Atom, YouTube) and plain dates or years.
	private static final String[] FORMATS = { STORED_FORMAT, "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

	/**
	 * A new instance per call, so callers on different threads share no SimpleDateFormat state; US
	 * locale keeps day and month names in English.
	 */
	private static SimpleDateFormat format(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	public static String getCurrentDateString()
	{
		return formatDate(new Date());
	}

	/** The date in the stored format. */
	public static String formatDate(Date date)
	{
		return format(STORED_FORMAT).format(date);
	}

	/** Returns null when the text is in none of the known formats. */
	public static Date parseDate(String text)
	{
		if (text == null)
			return null;
		text = text.trim();
		// Patterns are tried in array order and the first full match wins, so text already in the
		// stored format is read by the first pattern.
		for (String pattern : FORMATS)
		{
			ParsePosition position = new ParsePosition(0);
			Date date = format(pattern).parse(text, position);
			// A prefix match is rejected: "yyyy-MM-dd" parses only the date part of a longer
			// timestamp, leaves the index short of the end, and the loop moves on.
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		return null;
	}

	public static String getRelativeDate(Date date, Date now)
	{
		// Minute resolution with abbreviated units and months, measured from now.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	}
}
