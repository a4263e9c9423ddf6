package com.talvazo.enterprise.logging;

import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * File handler that rotates its log file by elapsed time or by bytes written, and keeps a bounded
 * number of dated backup files in the log directory.
 */
public class FileHandlerEx extends FileHandler {

	// log config
	private DomTemplate logService;

	// 日志时间后缀
	private SimpleDateFormat fileDateFormatter;
	// 已经生成的备份文件
	private List<String> rotationDates;
	// 上一次写日志的时间
	private volatile String lastDate;
	// 已经写入的字节数
	private AtomicInteger writtenBytes;
	// 日志文件路径
	private String logFilePath;

	// 日志轮替条件 时间 或 大小
	private int roationTime;
	private int rotationSize;

	/**
	 * Default constructor. Directory, prefix and suffix are taken from the log
	 * service configuration in {@link #configure()}.
	 */
	public FileHandlerEx() {
		this(null, null, null);
	}

	/**
	 * Creates a handler with the given directory, prefix and suffix.
	 * 
	 * @param directory the directory of the log file
	 * @param prefix    the FIRST part of the log filename
	 * @param suffix    the LAST part of the log filename, such as '.log'
	 */
	public FileHandlerEx(String directory, String prefix, String suffix) {
		super(directory, prefix, suffix);
	}

	@Override
	public void configure() {
		// construct log service config
		boolean useDefaultServerLog = Boolean.getBoolean("com.talvazo.enterprise.serverConfig.useDefaultLogConfig");
		if (useDefaultServerLog) {
			logService = BESLogManager.getDefaultServerLogConfig();
		} else {

			logService = (DomTemplate) ConfigProviderGlobals.getGlobalItem("logServiceConfig");
			if (logService == null) {
				throw new RuntimeException("Log service configuration is not provided!");
			}
		}

		fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);

		// get fileDateFormatter from the first "fileDateFormat" property with a value
		if (null != logService.getElements("property")) {
			for (Object element : logService.getElements("property")) {
				DomTemplate property = (DomTemplate) element;
				if ("fileDateFormat".equals(property.getAttribute("name"))
						&& property.getAttribute("value") != null
						&& !property.getAttribute("value").isEmpty()) {
					fileDateFormatter = new SimpleDateFormat(property.getAttribute("value"), Locale.US);
					break;
				}
			}
		}

		lastDate = fileDateFormatter.format(System.currentTimeMillis());
		logFilePath = SystemPropertyValueTranslator.getInstance()
				.getTranslatedValue(logService.getAttribute("log-file"));

		// init log settings
		setLevel(Level.ALL);
		if (logService.getAttribute("log-filter") != null) {
			try {
				setFilter(
						(Filter) this.getClass().getClassLoader().loadClass(logService.getAttribute("log-filter"))
								.newInstance());
			} catch (Exception e) {
				reportError("Unable to load log filter [" + logService.getAttribute("log-filter") + "]", e,
						ErrorManager.GENERIC_FAILURE);
			}
		}

		setFormatter(new BESLogFormatter());
		setErrorManager(new ErrorManager());
		rotatable = Boolean.parseBoolean(logService.getAttribute("rotation-enabled"));

		// Both values must be integers; parseInt throws on a missing or non-numeric attribute. A
		// rotation time of 0 selects size-based rotation.
		roationTime = Integer.parseInt(logService.getAttribute("rotation-time"));
		rotationSize = Integer.parseInt(logService.getAttribute("rotation-size"));

		File dir = new File(logFilePath);
		if (!dir.isAbsolute()) {
			// Relative paths resolve under the instance root's logs directory.
			logFilePath = System.getProperty(ServerLayoutConstants.INSTANCE_ROOT_PROPERTY) + "/logs/" + logFilePath;
			dir = new File(logFilePath);
		}
		// Starts the byte count from the existing file size so size rotation accounts for what is
		// already on disk; a file over 2 GB overflows the int cast.
		writtenBytes = new AtomicInteger((int) dir.length());

		// init directory prefix suffix
		this.directory = dir.getParent();
		String fileName = dir.getName();
		if (fileName.contains(".")) {
			// Splits at the last dot, so "server.2.log" gives prefix "server.2" and suffix ".log".
			this.prefix = fileName.substring(0, fileName.lastIndexOf("."));
			this.suffix = fileName.substring(fileName.lastIndexOf("."));
		} else {
			this.prefix = fileName;
			this.suffix = "";
		}
	}

	@Override
	protected void openWriter() {
		// check maxRotationFiles
		if (rotatable) {
			handleMaxRotationFiles();

			if (lastDate == null || lastDate.isEmpty()) {
				lastDate = fileDateFormatter.format(System.currentTimeMillis());
			} else {
				// 之前不可回滚备份，并且现在可以备份，则先添加之前的文件
				if (!rotationDates.contains(lastDate)) {
					rotationDates.add(lastDate);
				}
			}
		}
		// open writer
		super.openWriter();
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}

		// format and log
		String result = null;
		try {
			result = getFormatter().format(record);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		// Counts bytes in the platform default charset, which may differ from the writer's
		// encoding.
		int logLength = result.getBytes().length;

		// writing holds the read lock; rotation upgrades to the write lock
		writerLock.readLock().lock();

		try {

			// 判断时间备份或大小
			if (rotatable) {
				long lastTime = 0;
				long nowTime = 0;
				String seenDate = lastDate;
				try {
					synchronized (fileDateFormatter) {
						lastTime = fileDateFormatter.parse(seenDate).getTime();
						// Formatting then parsing truncates the current time to the formatter's
						// precision, so both times compare at the same granularity.
						nowTime = fileDateFormatter.parse(fileDateFormatter.format(System.currentTimeMillis())).getTime();
					}
				} catch (Exception e) {
					reportError(null, e, ErrorManager.WRITE_FAILURE);
					return;
				}

				// Minutes are converted to milliseconds in long arithmetic; for example, 60 gives
				// 3,600,000.
				if (roationTime != 0 && (nowTime - lastTime >= roationTime * 1000L * 60)
						|| (roationTime == 0 && writtenBytes.intValue() >= rotationSize)) {
					// The read lock cannot be upgraded in place, so it is released before the
					// write lock is taken. The condition is tested again under the write lock
					// because another thread may have rotated in between.
					writerLock.readLock().unlock();
					writerLock.writeLock().lock();
					try {

						// test again
						if (roationTime != 0 && seenDate.equals(lastDate) && nowTime - lastTime >= roationTime * 1000L * 60
								|| (roationTime == 0 && writtenBytes.intValue() >= rotationSize)) {
							close(true, lastDate);
							writtenBytes.set(0);
							openWriter();

							// change lastDate
							lastDate = fileDateFormatter.format(nowTime);
						}
					} finally {
						// Takes the read lock back before releasing the write lock, which is a
						// permitted downgrade, so the write below and the final unlock stay
						// balanced.
						writerLock.readLock().lock();
						writerLock.writeLock().unlock();
					}
				}
			}

			// write result to OutputStreamWriter
			try {
				if (writer != null) {
					writer.write(result);
					writtenBytes.addAndGet(logLength);
					if (bufferSize.intValue() < 0) {
						writer.flush();
					}
				} else {
					reportError("FileHandler is closed or not yet initialized, unable to log [" + result + "]", null,
							ErrorManager.WRITE_FAILURE);
				}
			} catch (Exception ex) {
				reportError(null, ex, ErrorManager.WRITE_FAILURE);
				return;
			}
		} finally {
			writerLock.readLock().unlock();
		}
	}

	/**
	 * Closes the writer and optionally renames the log file to its rotation
	 * name.
	 * 
	 * Called while the writerLock write lock is held.
	 * 
	 * @param rename rename the file after closing
	 * @param date   the last rotation date
	 */
	private void close(boolean rename, String date) {
		super.closeWriter();
		// rename file
		if (rename) {
			File dir = new File(directory);
			// make sure the directory exists
			if (!dir.mkdirs() && !dir.isDirectory()) {
				reportError("Unable to create [" + dir + "]", null, ErrorManager.OPEN_FAILURE);
				return;
			}

			// the dest
			File newLogFile = new File(dir.getAbsoluteFile(), prefix + (rotatable ? date : "") + suffix);

			File parent = newLogFile.getParentFile();
			if (!parent.mkdirs() && !parent.isDirectory()) {
				reportError("Unable to create [" + parent + "]", null, ErrorManager.OPEN_FAILURE);
				return;
			}

			// An existing backup with the same name is never overwritten; the rename is skipped
			// and an error is reported.
			if (!newLogFile.exists()) {
				try {
					File oldLogFile = new File(logFilePath);
					if (!oldLogFile.renameTo(newLogFile)) {
						reportError("Unable to rename [" + newLogFile.getName() + "]", null, ErrorManager.OPEN_FAILURE);
					}
				} catch (Exception ex) {
					reportError("Unable to rename [" + newLogFile.getName() + "]", ex, ErrorManager.OPEN_FAILURE);
				}
			} else {
				reportError("Unable to rename [" + newLogFile.getName() + "]", null, ErrorManager.OPEN_FAILURE);
			}
		}
	}

	// to get the full qualified file name -> absolute matter
	private static String absoluteConfigFile(String configFile) {
		File file = new File(configFile);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("com.talvazo.instanceRoot"), configFile);
		}
		return file.getAbsolutePath();
	}

	private String getRotationDate(String fileName) {

		if (fileName.startsWith(prefix) && fileName.endsWith(suffix)) {

			String date = fileName.substring(prefix.length());

			if (suffix.length() > 0) {
				// With a suffix, the date is the text between the prefix and the first occurrence
				// of the suffix.
				date = fileName.substring(prefix.length(), fileName.indexOf(suffix));
			}

			try {
				// Strict parsing rejects dates such as month 13. The length check below also
				// rejects names that parse from a prefix but carry extra text.
				fileDateFormatter.setLenient(false);
				fileDateFormatter.parse(date);
			} catch (ParseException ex) {
				return null;
			}

			// pattern must equal to date
			if (date.length() != fileDateFormatter.toPattern().length()) {
				return null;
			}
			return date;
		}
		return null;
	}

	/**
	 * Deletes the earliest backup files until fewer than the configured
	 * maximum remain.
	 */
	private void handleMaxRotationFiles() {
		initRotationFiles();

		int maxFiles = Integer.parseInt(logService.getAttribute("max-history-files"));
		// The current date is already in the list, so the limit is raised by one to allow for it.
		if (lastDate == null || rotationDates.contains(lastDate)) {
			maxFiles++;
		}

		// remove the earliest backups
		while (rotationDates.size() >= maxFiles) {
			String earliest = rotationDates.remove(0);
			File file = getRotationFile(earliest);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void initRotationFiles() {
		// The directory is scanned only once; after that the list changes only through openWriter
		// and this class.
		if (rotationDates != null) {
			return;
		}

		rotationDates = new ArrayList<String>();

		File parent = new File(directory);
		if (parent == null || !parent.exists()) {
			return;
		}

		File[] files = parent.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			String date = getRotationDate(file.getName());
			if (date != null) {
				rotationDates.add(date);
			}
		}

		Collections.sort(rotationDates, new Comparator<String>() {

			@Override
			public int compare(String first, String second) {
				Date date1 = null;
				Date date2 = null;
				try {
					date1 = fileDateFormatter.parse(first);
					date2 = fileDateFormatter.parse(second);
				} catch (ParseException e) {
					// no op
				}
				// Every entry passed getRotationDate, so each one parses with this formatter.
				return date1.compareTo(date2);
			}

		});
	}

	public File getRotationFile(String date) {
		// When rotation is disabled the name has no date, so it is the live log file's name.
		return new File(directory, prefix + (rotatable ? date : "") + suffix);
	}
}
