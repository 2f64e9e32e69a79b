/*
 * Formats the current time, Instants and epoch seconds, by default as "yyyy-MM-dd HH:mm:ss z" in
 * the system locale and zone, and estimates a finish time from the progress made so far.
 */
package fennebex.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class TimeUtil {

	private static DateTimeFormatter defaultFormatter = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss z")
			.withLocale( Locale.getDefault() )
			.withZone( ZoneId.systemDefault() );

	public static String now() {
		return now(defaultFormatter);
	}

	public static String now( DateTimeFormatter formatter ) {
		return formatter.format( Instant.now() );
	}
	
	public static String toString( Instant i ) {
		return toString( i, defaultFormatter );
	}
	
	public static String toString( Instant i, DateTimeFormatter formatter ) {
		return formatter.format(i);
	}

	public static String toString( long epochSecond ) {
		return toString( Instant.ofEpochSecond( epochSecond ), defaultFormatter );
	}

	public static String toString( long epochSecond, DateTimeFormatter formatter ) {
		return toString( Instant.ofEpochSecond( epochSecond ), formatter );
	}
	
	/**
	 * startTime is in epoch seconds: 600 s elapsed at 25 percent gives 2400 s in total, so start
	 * plus 2400. With pctDone 0 the cast gives Long.MAX_VALUE, which Instant.ofEpochSecond rejects
	 * with an exception.
	 */
	public static String estimatedFinish(long startTime, double pctDone) {
		long elapsed = Instant.now().getEpochSecond()-startTime;
		return toString((long) (elapsed/(pctDone/100.0)+startTime));
	}

}
