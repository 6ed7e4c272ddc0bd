/*
 * Renders each log record on one line: day, month, year, hour, minute, second and milliseconds,
 * then thread ID, level name and message, followed by the stack trace if one is attached.
 */
package com.dortevan.et.bootstrap.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
	/**
	 * One Date is reused for every record, which is why format is synchronized.
	 */
	private final Date timestamp = Calendar.getInstance(Locale.US).getTime();

	@Override
	public synchronized String format(LogRecord record) {
		timestamp.setTime(record.getMillis());
		String source = "";

		if (record.getSourceClassName() != null) {
			source = record.getSourceClassName();

			if (record.getSourceMethodName() != null) {
				source += "." + record.getSourceMethodName();
			}
		} else {
			source = record.getLoggerName();
		}

		final String message = formatMessage(record);
		String throwable = "";

		if (record.getThrown() != null) {
			final StringWriter stringWriter = new StringWriter();
			final PrintWriter writer = new PrintWriter(stringWriter);

			// The leading newline makes the stack trace start below the message line.
			writer.println();
			record.getThrown().printStackTrace(writer);
			writer.close();
			throwable = stringWriter.toString();
		}
		// Index 1 repeats the timestamp for each date and time field, and %tk prints the 24-hour
		// hour without a leading zero.
		return String.format("%1$td %1$tb %1$tY, %1$tk:%1$tM:%1$tS:%1$tL | (%5$s) - %2$s: %3$s%4$s%n", timestamp,
				record.getLevel().getLocalizedName(), message, throwable, record.getThreadID());
	}
}
