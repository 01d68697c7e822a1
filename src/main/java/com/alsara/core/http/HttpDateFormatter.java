package com.alsara.core.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Caches the formatted HTTP date per thread, because SimpleDateFormat is not thread-safe and
 * formatting on every call would be repeated work.
 */
final class HttpDateFormatter
{
	private static int refreshIntervalMillis = 1000;
	private static final ThreadLocal instances = new DateFormatterThreadLocal();

	/**
	 * Returns the current date in HTTP format, using the thread local instance
	 * of {@link HttpDateFormatter}; the cached text is refreshed at most once
	 * per refresh interval.
	 */
	public static String currentDate()
	{
		HttpDateFormatter local = ((HttpDateFormatter) instances.get());

		long now = System.currentTimeMillis();
		// lastUpdate starts at 0, so the first call on a thread always formats. Later calls
		// reformat only after more than 1000 ms have passed.
		if ((now - local.lastUpdate) > refreshIntervalMillis)
		{
			local.lastUpdate = now;
			local.cached = local.formatter.format(new Date(now));
		}
		return local.cached;
	}

	private final SimpleDateFormat formatter = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); 
	private long lastUpdate;
	private String cached;

	HttpDateFormatter()
	{
		super();
		// HTTP dates are given in GMT.
		this.formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

}
