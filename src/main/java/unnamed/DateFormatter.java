/*
 * Formats and parses dates with three SimpleDateFormat patterns (date, 12-hour time, and both
 * together), all bound to one time zone chosen by id. It also stores the given integer offset,
 * which getOffset returns.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter
{
	private int timeOffset;
	private String timeZoneId;
	private TimeZone timeZone;
	/**
	 * SimpleDateFormat instances hold mutable state, so one DateFormatter must not be used by
	 * several threads at once without outside locking.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateTimeFormat;
	
	public DateFormatter(final int timeOffset, final String timeZoneId) {
		super();
		this.timeOffset = 0;
		this.timeZoneId = "GMT";
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.timeFormat = new SimpleDateFormat("hh:mm:ss a");
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
		this.timeOffset = timeOffset;
		this.timeZoneId = timeZoneId;
		// TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown id
		// formats as GMT.
		this.timeZone = TimeZone.getTimeZone(this.timeZoneId);
		this.dateTimeFormat.setTimeZone(this.timeZone);
		this.dateFormat.setTimeZone(this.timeZone);
		this.timeFormat.setTimeZone(this.timeZone);
	}
	
	public final TimeZone getTimeZone() {
		return this.timeZone;
	}
	
	public final String getTimeZoneId() {
		return this.timeZoneId;
	}
	
	public final int getOffset() {
		return this.timeOffset;
	}
	
	/**
	 * Never throws: a string that does not fit the date-time pattern, or null, gives the current
	 * time.
	 */
	public final long parseDateTime(final String source) {
		long time = 0L;
		try {
			time = this.dateTimeFormat.parse(source).getTime();
		}
		catch (Exception ex) {
			time = System.currentTimeMillis();
		}
		return time;
	}
	
	public final String formatDateTime(final Date date) {
		return this.dateTimeFormat.format(date);
	}
	
	public final String formatDate(final Date date) {
		return this.dateFormat.format(date);
	}
}
