package nl.dralevan.wgs.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;

/**
 * Set of utilities for time calculations
 */

public class TimeStamper implements ConfiguratorStrings
{
	/** constant values for time calculations */
	public static final long ONE_SECOND = 1000L;
	public static final long ONE_MINUTE = 60000L;
	public static final long ONE_BLOCK = 600000L;
	public static final long ONE_HOUR = 3600000L;
	public static final long ONE_DAY = 86400000L;
	public static final long ONE_WEEK = 604800000L;
/**
 * Returns the current time in milliseconds.
 */

    public static long getTimeStamp() {
    	return System.currentTimeMillis();
	}
	/**
	 * GMT until initializeDefaultTimeZone(Configurator) replaces it.
	 */
	private static TimeZone timeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Shared static formatters and Date; SimpleDateFormat is not thread-safe, so the methods
	 * that use them synchronize on the class.
	 */
	private static SimpleDateFormat msFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss.SSS");

	private static SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
	private static SimpleDateFormat standardFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
	private static Date formatterDate = new Date();

	/**
	 * Returns a millisecond timestamp, rounded to seconds, in String format
	 * @return String format of the timestamp
	 */
	public static synchronized String toString(long ts) {
		formatter.setTimeZone(timeZone);
		// Rounds to the nearest second, for example 1500 gives 2000 and 1499 gives 1000.
		formatterDate.setTime(1000 * Math.round((double)ts / 1000d));
		return formatter.format(formatterDate);
	}

    public static synchronized String toLongString(long ts) {
		standardFormatter.setTimeZone(timeZone);
		formatterDate.setTime(1000 * Math.round((double)ts / 1000d));
		return standardFormatter.format(formatterDate);
	}
    
	/**
	 *
	 * @param config Configurator containing the timezone
	 */
	public static void initializeDefaultTimeZone(Configurator config) {
		// Falls back to GMT when the property is missing. Also changes the JVM-wide default zone,
		// which affects every later Calendar and Date formatting.
		timeZone = TimeZone.getTimeZone(config.getProperty("TimeZone","GMT"));
		TimeZone.setDefault(timeZone);
	}

	/**
	 * Sets the default time zone to the current time zone.
	 */
	public static void initializeDefaultTimeZone()
	{
		TimeZone.setDefault(timeZone);
	}

	public static TimeZone getTimeZone()
	{
		return timeZone;
	}

	public static void sleep(int seconds)
	{
		try
		{
			sleep(seconds, 0);
		}catch (Exception e) {}  //eat any exception
	}

	public static void sleep(int seconds, int millis)
	{
        try
        {
            // Converts with long arithmetic, so large second counts do not overflow int; a
            // negative total throws, and that exception is swallowed.
            Thread.sleep(seconds * 1000L + millis);
        } catch (Exception ex){}  //eat any exception
	}
}
