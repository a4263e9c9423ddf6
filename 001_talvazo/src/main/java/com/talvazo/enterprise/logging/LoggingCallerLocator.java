package com.talvazo.enterprise.logging;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Walks the current stack to find the frame that called the logging API, so a log record can
 * report its source location.
 */
public class LoggingCallerLocator {
	private static final Class<Logger> JDK_LOGGER_CLASS = Logger.class;
	private static final Class<PrintStream> DEFAULT_SYSTEM_OUT_CLASS = PrintStream.class;

	private static final Set<String> JDK_LOGGING_LOCATION_METHODS = new HashSet<String>(2);

	private static final String BES_LOGGER_CLASS_NAME = "com.talvazo.enterprise.logger.Logger";
	private static final Set<String> BES_LOGGING_METHODS = new HashSet<String>(5);

	private static final AtomicBoolean isDetected = new AtomicBoolean(false);
	private static Boolean isNotRedirect = false;
	static {
		// logging.Logger used
		JDK_LOGGING_LOCATION_METHODS.add("logp");
		JDK_LOGGING_LOCATION_METHODS.add("logrb");

		// com.talvazo.enterprise.logger.Logger used
		BES_LOGGING_METHODS.add("debug");
		BES_LOGGING_METHODS.add("info");
		BES_LOGGING_METHODS.add("warning");
		BES_LOGGING_METHODS.add("fatal");
		BES_LOGGING_METHODS.add("error");
	}

	public static StackTraceElement getLocationInfo(String logRecordClassName) {
		Throwable dummyException = new Throwable();
		StackTraceElement[] locationInfos = dummyException.getStackTrace();
		// Frame 0 is getLocationInfo and frame 1 is its caller, so fewer than three frames leaves
		// no caller to report.
		if (null == locationInfos || locationInfos.length < 3) {
			return null;
		}

		return getLoggerCallerLocation(locationInfos);
	}

	/**
	 * system out or err might be overwritten
	 * 
	 * @return true if overwritten
	 */
	private static boolean redirectDetect() {
		// access once, actually even more than twice still ok
		if (!isDetected.get()) {
			isNotRedirect = DEFAULT_SYSTEM_OUT_CLASS.getName().equals(System.out.getClass().getName())
					&& DEFAULT_SYSTEM_OUT_CLASS.getClassLoader() == System.out.getClass().getClassLoader();
			isDetected.set(true);
		}

		return !isNotRedirect;
	}

	/**
	 * if the named class can be loaded and is assignable to the given class,
	 * return true
	 * 
	 * @param clazz     the expected type
	 * @param clazzName the name of the class to check
	 * @return true if the named class is an implementation of clazz
	 */
	private static boolean isClassImpl(Class<?> clazz, String clazzName) {
		try {
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			Class<?> loadClass = contextClassLoader.loadClass(clazzName);
			return clazz.isAssignableFrom(loadClass);
		} catch (Throwable e) {
			return false;
		}
	}

	private static boolean includedJDKLocationInfo(StackTraceElement locationInfo) {
		return JDK_LOGGER_CLASS.getName().equals(locationInfo.getClassName())
				&& JDK_LOGGING_LOCATION_METHODS.contains(locationInfo.getMethodName());
	}

	private static StackTraceElement getLoggerCallerLocation(StackTraceElement[] locationInfos) {
		// A JDK logp or logrb call at frame 3 already carries explicit source information, so no
		// location is computed.
		if ((locationInfos.length > 3) && includedJDKLocationInfo(locationInfos[3])) {
			return null;
		}

		int index = 2;
		// Skips frames whose class is Logger or a subclass. The last frame is never passed, so the
		// array index below always stays in range.
		while (index < locationInfos.length - 1 // last one will not be
												// considered
				&& isClassImpl(JDK_LOGGER_CLASS, locationInfos[index].getClassName())) {
			index++;
		}

		if (BES_LOGGER_CLASS_NAME.equals(locationInfos[index].getClassName())
				&& BES_LOGGING_METHODS.contains(locationInfos[index].getMethodName())) {
			// skip an intermediate "log" frame
			if ("log".equals(locationInfos[index + 1].getMethodName())) {
				index++;
			}

			// Reads index + 1 without a bounds check, so this assumes a frame exists below the
			// logger method.
			return locationInfos[index + 1];
		}

		if (redirectDetect()) {
			// When System.out has been replaced, skips the PrintStream frames so the location
			// points at the code that printed.
			while (index < locationInfos.length - 1 // last one will not be
													// considered
					&& isClassImpl(DEFAULT_SYSTEM_OUT_CLASS, locationInfos[index].getClassName())) {
				index++;
				if (index < locationInfos.length - 1 && "log".equals(locationInfos[index].getMethodName())) {
					index++;
				}
				// Each pass advances one frame, and one more when it meets a "log" frame that is not
				// the last frame, so the index stays within the array.
			}
		}

		return locationInfos[index];

	}
}
