package com.talvazo.enterprise.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Handler appending formatted records to the file <code>directory/prefix + suffix</code>. The
 * constructor calls {@link #configure()} and then {@link #openWriter()}, so a subclass can take
 * the directory, prefix and suffix from its own configuration and rename the file on rotation.
 * Writing holds the read lock of {@link #writerLock}; opening and closing the file hold its write
 * lock.
 */
public class FileHandler extends Handler {

    /** Directory of the log file. */
    protected String directory;
    /** File name before the suffix. */
    protected String prefix;
    /** File name end, such as ".log". */
    protected String suffix;
    /** Whether a subclass renames the file on rotation; the file itself is always opened without a date. */
    protected Boolean rotatable = Boolean.FALSE;
    /** Current writer, null while closed. */
    protected volatile PrintWriter writer;
    /** Bytes buffered before the file is written; zero or less writes and flushes each record. */
    protected Integer bufferSize = Integer.valueOf(-1);
    /** Guards {@link #writer}. */
    protected final ReadWriteLock writerLock = new ReentrantReadWriteLock();

    public FileHandler() {
        this(null, null, null);
    }

    public FileHandler(String directory, String prefix, String suffix) {
        this.directory = directory;
        this.prefix = prefix;
        this.suffix = suffix;
        configure();
        openWriter();
    }

    /**
     * Reads the settings not given to the constructor from the log manager's properties, keyed by
     * the class name and the digit prefix of the handler being created: directory (default "logs"),
     * prefix (default "server."), suffix (default ".log"), bufferSize, encoding, level, filter and
     * formatter (default {@link BESLogFormatter}).
     */
    protected void configure() {
        String key = key();
        if (directory == null) {
            directory = property(key + "directory", "logs");
        }
        if (prefix == null) {
            prefix = property(key + "prefix", "server.");
        }
        if (suffix == null) {
            suffix = property(key + "suffix", ".log");
        }
        rotatable = Boolean.valueOf(property(key + "rotatable", "false"));
        try {
            bufferSize = Integer.valueOf(property(key + "bufferSize", "-1"));
        } catch (NumberFormatException e) {
            bufferSize = Integer.valueOf(-1);
        }
        try {
            setEncoding(property(key + "encoding", null));
        } catch (Exception e) {
            // platform encoding
        }
        setLevel(Level.parse(property(key + "level", "ALL")));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String filterName = property(key + "filter", null);
        if (filterName != null) {
            try {
                setFilter((Filter) loader.loadClass(filterName).getConstructor().newInstance());
            } catch (Exception e) {
                // no filter
            }
        }
        String formatterName = property(key + "formatter", null);
        Formatter formatter = null;
        if (formatterName != null) {
            try {
                formatter = (Formatter) loader.loadClass(formatterName).getConstructor().newInstance();
            } catch (Exception e) {
                // default formatter below
            }
        }
        setFormatter(formatter != null ? formatter : new BESLogFormatter());
        setErrorManager(new ErrorManager());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String text;
        try {
            text = getFormatter().format(record);
        } catch (Exception e) {
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        writerLock.readLock().lock();
        try {
            if (writer == null) {
                reportError("FileHandler is closed or not yet initialized, unable to log [" + text + "]", null,
                        ErrorManager.WRITE_FAILURE);
                return;
            }
            writer.write(text);
            if (bufferSize.intValue() <= 0) {
                writer.flush();
            }
        } catch (Exception e) {
            reportError(null, e, ErrorManager.WRITE_FAILURE);
        } finally {
            writerLock.readLock().unlock();
        }
    }

    @Override
    public void flush() {
        writerLock.readLock().lock();
        try {
            if (writer != null) {
                writer.flush();
            }
        } finally {
            writerLock.readLock().unlock();
        }
    }

    @Override
    public void close() {
        closeWriter();
    }

    /**
     * Opens <code>directory/prefix + suffix</code> for appending, creating the directory if needed.
     */
    protected void openWriter() {
        File dir = new File(directory);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            reportError("Unable to create [" + dir + "]", null, ErrorManager.OPEN_FAILURE);
            writer = null;
            return;
        }
        writerLock.writeLock().lock();
        try {
            File file = new File(dir.getAbsoluteFile(), prefix + suffix);
            OutputStream os = new FileOutputStream(file, true);
            if (bufferSize.intValue() > 0) {
                os = new BufferedOutputStream(os, bufferSize.intValue());
            }
            String encoding = getEncoding();
            writer = new PrintWriter(encoding != null ? new OutputStreamWriter(os, Charset.forName(encoding))
                    : new OutputStreamWriter(os), false);
            if (getFormatter() != null) {
                writer.write(getFormatter().getHead(this));
            }
        } catch (Exception e) {
            reportError(null, e, ErrorManager.OPEN_FAILURE);
            writer = null;
        } finally {
            writerLock.writeLock().unlock();
        }
    }

    /**
     * Writes the formatter's tail and closes the file.
     */
    protected void closeWriter() {
        writerLock.writeLock().lock();
        try {
            if (writer == null) {
                return;
            }
            if (getFormatter() != null) {
                writer.write(getFormatter().getTail(this));
            }
            writer.flush();
            writer.close();
            writer = null;
        } catch (Exception e) {
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        } finally {
            writerLock.writeLock().unlock();
        }
    }

    private String key() {
        String handlerPrefix = null;
        LogManager manager = LogManager.getLogManager();
        if (manager instanceof ClassLoaderLogManager) {
            handlerPrefix = ((ClassLoaderLogManager) manager).prefix.get();
        }
        return (handlerPrefix == null ? "" : handlerPrefix) + getClass().getName() + ".";
    }

    private static String property(String name, String defaultValue) {
        String value = LogManager.getLogManager().getProperty(name);
        return value == null ? defaultValue : value.trim();
    }
}
