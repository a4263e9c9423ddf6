/*
 * Formats each record with the standard simple layout, then passes the text through LogUtil.escape
 * before returning it.
 */
package com.talvazo.enterprise.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class ExtendedSimpleFormatter extends SimpleFormatter {

	@Override
	public synchronized String format(LogRecord record) {
		return LogUtil.escape(super.format(record));
	}
}
