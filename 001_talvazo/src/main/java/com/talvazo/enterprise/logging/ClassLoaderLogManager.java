package com.talvazo.enterprise.logging;

import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Log manager that keeps one logger tree, one set of properties and one set of handlers per class
 * loader, so each application running in the server can have its own logging configuration. A
 * loader without a configuration of its own shares the root logger of its nearest ancestor.
 * Subclasses decide in {@link #readConfiguration(ClassLoader)} where a loader's configuration comes
 * from.
 */
public class ClassLoaderLogManager extends LogManager {

    /** System property that, when "true", reports configuration lookups on the error stream. */
    public static final String DEBUG_PROPERTY = ClassLoaderLogManager.class.getName() + ".debug";

    /**
     * Set while a loader's local root logger is being added. The root ".handlers" property is only
     * visible then, so the JDK does not attach the root handlers a second time.
     */
    protected static final ThreadLocal<Boolean> addingLocalRootLogger = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Logging state per class loader. */
    protected final Map<ClassLoader, ClassLoaderLogInfo> classLoaderLoggers = new WeakHashMap<>();

    /** Digit prefix ("10app.") of the handler being created, for handlers that read their own properties. */
    protected final ThreadLocal<String> prefix = new ThreadLocal<>();

    @Override
    public synchronized boolean addLogger(final Logger logger) {
        String name = logger.getName();
        ClassLoader classLoader = currentLoader();
        ClassLoaderLogInfo info = getClassLoaderInfo(classLoader);
        if (info.loggers.containsKey(name)) {
            return false;
        }
        info.loggers.put(name, logger);

        String level = getProperty(name + ".level");
        if (level != null) {
            try {
                logger.setLevel(Level.parse(level.trim()));
            } catch (IllegalArgumentException e) {
                // an unknown level name leaves the inherited level
            }
        }

        // the parent logger always exists, so a level given to a package applies to its classes
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            Logger.getLogger(name.substring(0, dot));
        }

        LogNode node = info.rootNode.findNode(name);
        node.logger = logger;
        Logger parent = node.findParentLogger();
        if (parent != null) {
            logger.setParent(parent);
        }
        node.adoptChildren(logger);

        // handlers named for this logger replace those of its parents
        String handlerNames = info.props.getProperty(name + ".handlers");
        if (handlerNames != null) {
            logger.setUseParentHandlers(false);
            for (String handlerName : split(handlerNames)) {
                Handler handler = findHandler(classLoader, handlerName);
                if (handler != null) {
                    logger.addHandler(handler);
                }
            }
        }
        if (Boolean.parseBoolean(getProperty(name + ".useParentHandlers"))) {
            logger.setUseParentHandlers(true);
        }
        return true;
    }

    @Override
    public synchronized Logger getLogger(final String name) {
        return getClassLoaderInfo(currentLoader()).loggers.get(name);
    }

    @Override
    public synchronized Enumeration<String> getLoggerNames() {
        return Collections.enumeration(new ArrayList<>(
                getClassLoaderInfo(currentLoader()).loggers.keySet()));
    }

    /**
     * Returns the property from the current loader's configuration, or from the nearest ancestor's
     * when the current loader has no properties of its own.
     */
    @Override
    public String getProperty(String name) {
        if (".handlers".equals(name) && !addingLocalRootLogger.get()) {
            return null;
        }
        ClassLoader current = currentLoader();
        ClassLoaderLogInfo info = getClassLoaderInfo(current);
        String result = info.props.getProperty(name);
        if (result == null && info.props.isEmpty()) {
            synchronized (this) {
                for (ClassLoader cl = current.getParent(); cl != null; cl = cl.getParent()) {
                    ClassLoaderLogInfo parentInfo = classLoaderLoggers.get(cl);
                    if (parentInfo != null && !parentInfo.props.isEmpty()) {
                        result = parentInfo.props.getProperty(name);
                        break;
                    }
                }
            }
        }
        if (result == null) {
            result = super.getProperty(name);
        }
        return result == null ? null : replace(result);
    }

    @Override
    public void readConfiguration() throws IOException, SecurityException {
        readConfiguration(currentLoader());
    }

    @Override
    public void readConfiguration(InputStream is) throws IOException, SecurityException {
        reset();
        readConfiguration(is, currentLoader());
    }

    /**
     * Closes the handlers of the current loader's loggers. Called from the JDK's shutdown hook it
     * closes every handler, so records still queued or buffered reach their files.
     */
    @Override
    public void reset() throws SecurityException {
        boolean atExit = Thread.currentThread().getClass().getName().startsWith(LogManager.class.getName() + "$");
        List<Handler> toClose = new ArrayList<>();
        synchronized (this) {
            List<ClassLoaderLogInfo> infos = new ArrayList<>();
            if (atExit) {
                infos.addAll(classLoaderLoggers.values());
            } else if (classLoaderLoggers.containsKey(currentLoader())) {
                infos.add(classLoaderLoggers.get(currentLoader()));
            }
            for (ClassLoaderLogInfo info : infos) {
                for (Logger logger : info.loggers.values()) {
                    for (Handler handler : logger.getHandlers()) {
                        logger.removeHandler(handler);
                    }
                }
                toClose.addAll(info.handlers.values());
                info.handlers.clear();
            }
        }
        // closed outside the lock: an asynchronous handler waits for its writer thread, which
        // reads properties from this manager
        for (Handler handler : toClose) {
            try {
                handler.close();
            } catch (Exception e) {
                // keep closing the others
            }
        }
        super.reset();
    }

    /**
     * Returns the logging state of the loader, reading its configuration the first time. The
     * bootstrap loader (null) counts as the system class loader.
     */
    protected synchronized ClassLoaderLogInfo getClassLoaderInfo(ClassLoader classLoader) {
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        ClassLoaderLogInfo info = classLoaderLoggers.get(classLoader);
        if (info == null) {
            try {
                readConfiguration(classLoader);
            } catch (IOException e) {
                // the loader then logs through its parents
            }
            info = classLoaderLoggers.get(classLoader);
            if (info == null) {
                info = new ClassLoaderLogInfo(new LogNode(null, new RootLogger()));
                classLoaderLoggers.put(classLoader, info);
            }
        }
        return info;
    }

    /**
     * Registers an empty configuration for the loader whose local root logger has the nearest
     * configured ancestor's root as parent. Subclasses read a real configuration here.
     */
    protected synchronized void readConfiguration(ClassLoader classLoader) throws IOException {
        Logger localRoot = new RootLogger();
        ClassLoaderLogInfo parentInfo = null;
        for (ClassLoader current = classLoader.getParent(); current != null && parentInfo == null;
                current = current.getParent()) {
            parentInfo = getClassLoaderInfo(current);
        }
        if (parentInfo != null) {
            localRoot.setParent(parentInfo.rootNode.logger);
        }
        classLoaderLoggers.put(classLoader, new ClassLoaderLogInfo(new LogNode(null, localRoot)));
        try {
            addingLocalRootLogger.set(Boolean.TRUE);
            addLogger(localRoot);
        } finally {
            addingLocalRootLogger.set(Boolean.FALSE);
        }
    }

    /**
     * Loads properties into the loader's configuration and creates the handlers its "handlers"
     * property names. A handler name may start with a digit prefix ending in a dot ("1app."), so
     * the same class can be configured twice. When no ".handlers" property is given, every created
     * handler goes to the local root logger.
     */
    protected synchronized void readConfiguration(InputStream is, ClassLoader classLoader) throws IOException {
        ClassLoaderLogInfo info = classLoaderLoggers.get(classLoader);
        try {
            info.props.load(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
        for (String key : info.props.stringPropertyNames()) {
            info.props.setProperty(key, replace(info.props.getProperty(key)));
        }
        String handlerNames = info.props.getProperty("handlers");
        if (handlerNames == null) {
            return;
        }
        boolean toRoot = info.props.getProperty(".handlers") == null;
        for (String handlerName : split(handlerNames)) {
            String className = handlerName;
            String handlerPrefix = "";
            int dot = handlerName.indexOf('.');
            if (Character.isDigit(handlerName.charAt(0)) && dot >= 0) {
                handlerPrefix = handlerName.substring(0, dot + 1);
                className = handlerName.substring(dot + 1);
            }
            try {
                prefix.set(handlerPrefix);
                Handler handler = (Handler) classLoader.loadClass(className).getConstructor().newInstance();
                info.handlers.put(handlerName, handler);
                if (toRoot) {
                    info.rootNode.logger.addHandler(handler);
                }
            } catch (Exception e) {
                System.err.println("Handler error");
                e.printStackTrace();
            } finally {
                prefix.set(null);
            }
        }
    }

    /**
     * Replaces each ${name} in the text with the system property of that name; a reference to an
     * unset property is kept as written.
     */
    protected String replace(final String str) {
        return SystemPropertyValueTranslator.getInstance().getTranslatedValue(str);
    }

    /** The current thread's context class loader, or the system class loader when it has none. */
    private static ClassLoader currentLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    private Handler findHandler(ClassLoader classLoader, String handlerName) {
        for (ClassLoader current = classLoader; current != null; current = current.getParent()) {
            ClassLoaderLogInfo info = classLoaderLoggers.get(current);
            if (info != null && info.handlers.containsKey(handlerName)) {
                return info.handlers.get(handlerName);
            }
        }
        return null;
    }

    private static List<String> split(String names) {
        List<String> result = new ArrayList<>();
        StringTokenizer tok = new StringTokenizer(names, ",");
        while (tok.hasMoreTokens()) {
            String name = tok.nextToken().trim();
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * One node per dotted name segment; a node holds the logger of that name once it exists.
     */
    protected static final class LogNode {
        Logger logger;
        private final LogNode parent;
        private final Map<String, LogNode> children = new HashMap<>();

        LogNode(final LogNode parent, final Logger logger) {
            this.parent = parent;
            this.logger = logger;
        }

        LogNode findNode(String name) {
            LogNode node = this;
            if (name.isEmpty()) {
                return node;
            }
            for (String part : name.split("\\.", -1)) {
                LogNode current = node;
                node = node.children.computeIfAbsent(part, p -> new LogNode(current, null));
            }
            return node;
        }

        Logger findParentLogger() {
            for (LogNode node = parent; node != null; node = node.parent) {
                if (node.logger != null) {
                    return node.logger;
                }
            }
            return null;
        }

        /** Makes the logger the parent of the nearest loggers below this node. */
        void adoptChildren(Logger newParent) {
            for (LogNode child : children.values()) {
                if (child.logger != null) {
                    child.logger.setParent(newParent);
                } else {
                    child.adoptChildren(newParent);
                }
            }
        }
    }

    /** Logging state of one class loader. */
    protected static final class ClassLoaderLogInfo {
        final LogNode rootNode;
        final Map<String, Logger> loggers = new ConcurrentHashMap<>();
        final Map<String, Handler> handlers = new HashMap<>();
        final Properties props = new Properties();

        ClassLoaderLogInfo(final LogNode rootNode) {
            this.rootNode = rootNode;
        }
    }

    /** The root of a class loader's logger tree. */
    protected static class RootLogger extends Logger {
        public RootLogger() {
            super("", null);
        }
    }
}
