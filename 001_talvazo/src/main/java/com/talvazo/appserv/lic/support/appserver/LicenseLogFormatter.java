/*
 * Formats a log record as its localized, parameter-substituted message plus a newline, with no
 * level, time or logger name; LicenseInfo.toDisplayText installs it on its console handler.
 */
package com.talvazo.appserv.lic.support.appserver;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Log formatter used when reporting license problems.
 */
final class LicenseLogFormatter extends Formatter {

    private LicenseInfo license;

    LicenseLogFormatter(LicenseInfo license) {
        this.license = license;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        builder.append(formatMessage(record)).append("\n");
        return builder.toString();
    }
}
