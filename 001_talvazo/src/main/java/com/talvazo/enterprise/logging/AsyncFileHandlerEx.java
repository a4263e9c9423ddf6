/*
 * Writes formatted log records to a file whose location, date pattern, filter and rotation
 * settings come from a shared DOM configuration, and rotates that file by elapsed time or by bytes
 * written. configure() must run before anything else: it picks the date pattern, resolves the
 * path, splits it into directory, prefix and suffix, and seeds the byte counter. publishInternal
 * formats each record and checks for rotation under the read lock, switching to the write lock to
 * close, rename and reopen the file. openWriter prunes the oldest dated archives before the
 * superclass opens the file, and archives are named prefix + date + suffix.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AsyncFileHandlerEx extends AsyncFileHandler {

	private DomTemplate logService;
	private SimpleDateFormat fileDateFormatter;
	/**
	 * Dates of archived files, sorted oldest first when the directory is first scanned; null until
	 * openWriter first runs with rotation enabled.
	 */
	private List<String> rotationDates;
	/**
	 * Formatted start of the current file period; it becomes the date part of the archive name
	 * when the file rotates.
	 */
	private volatile String lastDate;
	/**
	 * Bytes in the current file, including what was on disk at configure time; reset to zero on
	 * each rotation.
	 */
	private AtomicLong writtenBytes;
	
	private String logFilePath; 

	public AsyncFileHandlerEx() {
		this(null, null, null);
	}

	public AsyncFileHandlerEx(String directory, String prefix, String suffix) {
		super(directory, prefix, suffix);
	}
	
	@Override
	public void configure() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		boolean useDefaultServerLog = Boolean.getBoolean("com.talvazo.enterprise.serverConfig.useDefaultLogConfig");
		if (useDefaultServerLog) {
			logService = BESLogManager.getDefaultServerLogConfig();
		} else {
			// Read shared configuration from config provider
			logService = (DomTemplate) ConfigProviderGlobals.getGlobalItem("logServiceConfig");
			if(logService == null){
				throw new RuntimeException("Log service configuration is not provided!");
			}
		}
		
		// The first property named fileDateFormat with a non-empty value replaces this default,
		// and the break ignores any later ones.
		fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",Locale.US);
		
		if (logService.getElements("property") != null) {
			Iterator<DomTemplate> properties = logService.getElements(
					"property").iterator();
			while (properties.hasNext()) {
				DomTemplate property = properties.next();
				if ("fileDateFormat".equals(property.getAttribute("name"))) {
					if (property.getAttribute("value") != null
							&& !property.getAttribute("value").isEmpty()) {
						fileDateFormatter = new SimpleDateFormat(property
								.getAttribute("value"),Locale.US);
						break;
					}
				}
			}
		}
		lastDate = fileDateFormatter.format(System.currentTimeMillis());
		logFilePath = SystemPropertyValueTranslator.getInstance().getTranslatedValue(logService.getAttribute("log-file"));
		
		setLevel(Level.ALL);
		
		if (logService.getAttribute("log-filter") != null) {
			try {
				Filter filter = (Filter) getClass().getClassLoader()
						.loadClass(logService.getAttribute("log-filter"))
						.newInstance();
				setFilter(filter);
			} catch (Exception e) {
				reportError("Unable to load log filter [" + logService.getAttribute("log-filter") + "]", e,
						ErrorManager.GENERIC_FAILURE);
			}
		}

		setFormatter(new BESLogFormatter());

		setErrorManager(new ErrorManager());
		
		this.rotatable = Boolean.parseBoolean(logService.getAttribute("rotation-enabled"));
		
		File logFileObj = new File(logFilePath);
		// A relative path goes under the instance root, e.g. "server.log" with root /opt/inst
		// becomes /opt/inst/logs/server.log.
		if(!logFileObj.isAbsolute()){
			logFilePath = System.getProperty(ServerLayoutConstants.INSTANCE_ROOT_PROPERTY) + "/logs/" + logFilePath;
			logFileObj = new File(logFilePath);
		}
		// Size is seeded from the existing file so size-based rotation counts bytes already on disk.
		writtenBytes = new AtomicLong(logFileObj.length());
		this.directory=logFileObj.getParent();
		String temp = logFileObj.getName();
		// Splits at the last dot, so "app.1.log" gives prefix "app.1" and suffix ".log".
		if(temp.contains(".")){
			this.prefix=temp.substring(0, temp.lastIndexOf("."));
			this.suffix=temp.substring(temp.lastIndexOf("."));
		}else{
			this.prefix=temp;
			this.suffix="";
		}
	}

	@Override
    protected void openWriter() {
		if(rotatable.booleanValue()){
			handleMaxRotationFiles();
			
			if(lastDate == null || lastDate.isEmpty()){
				lastDate = fileDateFormatter.format(System.currentTimeMillis());
			}else if(!rotationDates.contains(lastDate)){
				rotationDates.add(lastDate);
			}
		}
        super.openWriter();
    }
	
	
	@Override
	protected void publishInternal(final LogRecord rec) {
		if (!isLoggable(rec)) {
			return;
		}
		String s = null;
		try {
			s = getFormatter().format(rec);
		} catch (Exception ex) {
			// We don't want to throw an exception here, but we
			// report the exception to any registered ErrorManager.
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}

		int logLength = s.getBytes().length;
		
		// A rotation-time that is not zero selects time-based rotation, e.g. 60 rotates once the
		// current period reaches 3,600,000 ms; zero selects size-based rotation against
		// rotation-size. Both values are parsed for every record, and a missing or non-numeric
		// value throws here.
		int roationTime = Integer.parseInt(logService.getAttribute("rotation-time")); // in minutes units
		int rotationSize = Integer.parseInt(logService.getAttribute("rotation-size")); // in bytes units

		writerLock.readLock().lock();
		try{
			if(this.rotatable.booleanValue()){
				long lastTime = 0;
				long nowTime = 0;
				try{
					// SimpleDateFormat is not thread-safe, so parses on the shared formatter are
					// serialized. Formatting and reparsing now truncates it to the pattern's
					// precision, e.g. seconds for the default.
					synchronized (fileDateFormatter) {
						lastTime = fileDateFormatter.parse(lastDate).getTime();
						nowTime = fileDateFormatter.parse(fileDateFormatter.format(System.currentTimeMillis())).getTime();
					}
				}catch(Exception e){
					reportError(null, e, ErrorManager.WRITE_FAILURE);
					return;
				}
				if((roationTime != 0 && nowTime - lastTime >= (roationTime*1000L*60)) || (roationTime == 0 && writtenBytes.longValue() >= rotationSize) ){ // needs to rotate
					// The read lock is released before the write lock is taken, and another thread
					// may rotate in that gap, so the condition is checked again below with
					// lastDate read afresh.
					writerLock.readLock().unlock();
					writerLock.writeLock().lock();
					try{
						try{
							lastTime = fileDateFormatter.parse(lastDate).getTime();
						}catch(ParseException e){
							reportError(null, e, ErrorManager.WRITE_FAILURE);
							return;
						}
						if((roationTime != 0 && nowTime - lastTime >= (roationTime*1000L*60)) || (roationTime == 0 && writtenBytes.longValue() >= rotationSize)){
							// Archives the file under lastDate before the counter is reset;
							// openWriter then adds that date to rotationDates, and only after that
							// does lastDate move on to nowTime.
							close(true, lastDate);
							writtenBytes.set(0);
							openWriter();
							lastDate=fileDateFormatter.format(nowTime);
						}
					}finally{
						// Taking the read lock back before releasing the write lock keeps the
						// writer from being swapped before the write below; the return above also
						// passes through here, so the outer finally always has a read lock to
						// release.
						writerLock.readLock().lock();
						writerLock.writeLock().unlock();
					}
				}
			}
			
			try {
				if (writer != null) {
					writer.write(s);
					writtenBytes.addAndGet(logLength);
					// only flush for normal buffering, auto-flush otherwise.
					if (bufferSize.intValue() < 0) {
						writer.flush();
					}
				} else {
					reportError("FileHandler is closed or not yet initialized, unable to log ["
							+ s + "]", null, ErrorManager.WRITE_FAILURE);
				}
			} catch (Exception ex) {
				reportError(null, ex, ErrorManager.WRITE_FAILURE);
				return;
			}
		}finally{
			writerLock.readLock().unlock();
		}
	}

	/**
	 * Closes the writer and, when rename is set, moves the live file to
	 * directory/prefix+date+suffix. If the target already exists, the rename is not attempted and
	 * the failure is reported.
	 */
	private void close(boolean rename, String date) {

		super.closeWriter();
		
		// used by rotate
		if(rename){
			File dir = new File(this.directory);
			// mkdirs returns false for a directory that already exists, so isDirectory tells that
			// case apart from a real failure.
			if (!dir.mkdirs() && !dir.isDirectory()) {
				reportError("Unable to create [" + dir + "]", null,
						ErrorManager.OPEN_FAILURE);
				return;
			}
			File newLogFile = new File(dir.getAbsoluteFile(),this.prefix +(this.rotatable.booleanValue()?date:"")+ (this.suffix));
			File parent = newLogFile.getParentFile();
			if (!parent.mkdirs() && !parent.isDirectory()) {
				reportError("Unable to create [" + parent + "]", null,
						ErrorManager.OPEN_FAILURE);
				return;
			}
			if(!newLogFile.exists()){
				try{
					if(!new File(this.logFilePath).renameTo(newLogFile)){
						reportError("Unable to rename [" + newLogFile.getName() + "]", null,
								ErrorManager.OPEN_FAILURE);
					}
				}catch(Exception e){
					reportError("Unable to rename [" + newLogFile.getName() + "]", e,
							ErrorManager.OPEN_FAILURE);
				}
			}else{
				// if file exists already and we cannot do the renaming
				reportError("Unable to rename [" + newLogFile.getName() + "]", null,
						ErrorManager.OPEN_FAILURE);
			}
		}
	}


    private static String absoluteConfigFile(String configFile) {
		File file = new File(configFile);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("com.talvazo.instanceRoot"), configFile);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns the text between prefix and suffix only if it parses strictly with the date pattern
	 * and has the pattern's length. With "yyyy-MM-dd HH-mm-ss" that is 19 characters; the length
	 * check rejects extra trailing text, which parse ignores because it reads only the leading
	 * part.
	 */
	private String getRotationDate(String fileName) {
		if (!fileName.startsWith(this.prefix) || !fileName.endsWith(this.suffix)) {
			return null;
		}
		String date = fileName.substring(this.prefix.length());
		if(this.suffix.length() > 0){
			date = fileName.substring(this.prefix.length(),fileName.indexOf(this.suffix));
		}
		try {
			// Strict parsing stays set on the shared formatter for all later parses.
			fileDateFormatter.setLenient(false);
			fileDateFormatter.parse(date);
		} catch (ParseException e) {
			return null;
		}
		
		if(date.length()==fileDateFormatter.toPattern().length()){
			return date;
		}
		
		return null;
	}

	/**
	 * Deletes archives oldest first while their count is at least max-history-files. When lastDate
	 * is in the list the limit is raised by one, e.g. a limit of 5 becomes 6, so 6 dates shrink to
	 * 5.
	 */
	private void handleMaxRotationFiles() {
		initRotationFiles();
		int maxFiles = Integer.parseInt(logService.getAttribute("max-history-files"));
		
		if(this.lastDate == null || rotationDates.contains(this.lastDate)){
			maxFiles++;	// we should not count in the file that is always being written into
		}
		
		while (rotationDates.size() >= maxFiles) {
			String earliest = rotationDates.remove(0);
			File file = getRotationFile(earliest);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Scans only once, because later calls find the list non-null; a missing directory leaves the
	 * list empty.
	 */
	private void initRotationFiles() {
		if (rotationDates != null) {
			return;
		}
		rotationDates = new ArrayList<String>();
		File parent = new File(this.directory);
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

		// Sorting by parsed date lets remove(0) in handleMaxRotationFiles drop the earliest
		// archive.
		Collections.sort(rotationDates, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				Date date1 = null;
				Date date2 = null;
				try {
					date1 = fileDateFormatter.parse(o1);
					date2 = fileDateFormatter.parse(o2);
				} catch (ParseException e) {
				}
				return date1.compareTo(date2);
			}

		});

	}
	
	/**
	 * With rotation disabled the name is just prefix + suffix, the live file's own name.
	 */
	public File getRotationFile(String date){
		return new File(this.directory, this.prefix +(this.rotatable.booleanValue()?date:"")+ (this.suffix));
	}
}
