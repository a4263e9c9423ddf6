/*
 * Builds a transaction-service bean from a parsed configuration element, returning null when the
 * element is absent or not enabled. The bean class is loaded by name and created reflectively, so
 * this code handles it only as an Object. Each recognised attribute is read, checked, and handed
 * to BeanInspectUtils.transmitProperty under a fixed property name. Numeric attributes are passed
 * on only when they parse as positive ints, and the three log-file attributes go through the
 * shared translator first. Nested property elements are collected into a Properties object and
 * passed to the bean's setProperties method by reflection.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.web.util.BeanInspectUtils;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Converts the "transaction-service" config element in server config 
 * into a TransactionServiceBean object  
 */
public class TransactionServiceBeanConvertUtils {

    /**
     * The bean class is named only as a string and resolved at runtime through this class's
     * loader, so a missing class surfaces as ClassNotFoundException from the conversion call.
     */
    private static final String TRANSACTION_SERVICE_BEAN_CLASS =
            "com.talvazo.enterprise.transaction.TransactionServiceBean";
    /**
     * One translator instance is shared by all calls and is applied only to the log-file-dir,
     * log-file-ext and log-file-name attributes.
     */
    private static SystemPropertyValueTranslator translator =
            SystemPropertyValueTranslator.getInstance();

    /**
     * Returns null when the element is null or not enabled; otherwise returns a new bean with
     * every valid attribute set. Reflection failures, and any exception thrown by setProperties,
     * propagate to the caller.
     */
    public static Object convertToTransactionServiceBean(DomTemplate transactionService)
            throws Exception {
        Object transactionServiceBean = null;
        if (transactionService != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; null or any
            // other text returns null before a bean is created.
            boolean enabled = Boolean.parseBoolean(transactionService.getAttribute("enabled"));
            if (!enabled) {
                return null;
            } else {
                transactionServiceBean = createTransactionServiceBean();
            }
            String defaultTransactionTimeoutSecondsVal =
                  transactionService.getAttribute("default-transaction-timeout-seconds");
            // Numeric attributes follow one pattern: parse, keep only values above zero, and pass
            // the int back as a string. For example "30" is set as "30", "0" or "-5" is skipped,
            // and "abc" or "3000000000" throws NumberFormatException, which is swallowed so the
            // property stays unset.
            if (StringUtils.ok(defaultTransactionTimeoutSecondsVal)) {
                try {
                    int defaultTransactionTimeoutSeconds =
                            Integer.parseInt(defaultTransactionTimeoutSecondsVal);
                    if (defaultTransactionTimeoutSeconds > 0) {
                        // The value is re-rendered from the parsed int, so "+045" reaches the bean
                        // as "45".
                        BeanInspectUtils.transmitProperty(transactionServiceBean,
                              "defaultTransactionTimeoutSeconds",
                              "" + defaultTransactionTimeoutSeconds);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            // Text attributes such as this one are passed through as the raw string, with no check
            // of their content here.
            String txRecovery = transactionService.getAttribute("tx-recovery");
            if (StringUtils.ok(txRecovery)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "txRecovery", txRecovery);
            }

            String tmId = transactionService.getAttribute("tm-id");
            if (StringUtils.ok(tmId)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, "tmId", tmId);
            }
            String bufferClassName =
            transactionService.getAttribute("buffer-class-name");
            if (StringUtils.ok(bufferClassName)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "bufferClassName", bufferClassName);
            }

            String bufferSizeKbVal = transactionService.getAttribute("buffer-size-kb");
            if (StringUtils.ok(bufferSizeKbVal)) {
                try {
                    int bufferSizeKb = Integer.parseInt(bufferSizeKbVal);
                    if (bufferSizeKb > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "bufferSizeKb", "" + bufferSizeKb);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            String checksumEnabled = transactionService.getAttribute("checksum-enabled");
            if (StringUtils.ok(checksumEnabled)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "checksumEnabled", checksumEnabled);
            }

            String adler32Checksum =
                  transactionService.getAttribute("adler32-checksum");
            if (StringUtils.ok(adler32Checksum)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "adler32Checksum", adler32Checksum);
            }

            // The positive parsed value is passed unchanged to the flushSleepTimeMilliseconds
            // property; no unit conversion is applied.
            String flushSleepTimeSecondsVal =
                  transactionService.getAttribute("flush-sleep-time-milliseconds");
            if (StringUtils.ok(flushSleepTimeSecondsVal)) {
                try {
                    int flushSleepTimeSeconds =
                            Integer.parseInt(flushSleepTimeSecondsVal);
                    if (flushSleepTimeSeconds > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "flushSleepTimeMilliseconds",
                            "" + flushSleepTimeSeconds);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            // The translator runs on the raw attribute before the emptiness check, so the
            // translated result is what gets tested and stored.
            String logFileDir =
                  translator.getTranslatedValue(transactionService.getAttribute("log-file-dir"));
            if (StringUtils.ok(logFileDir)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                    "logFileDir", logFileDir);
            }
            String logFileExt = translator.getTranslatedValue(transactionService.getAttribute("log-file-ext"));
            if (StringUtils.ok(logFileExt)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                    "logFileExt", logFileExt);
            }

            String logFileName =
                  translator.getTranslatedValue(transactionService.getAttribute("log-file-name"));
            if (StringUtils.ok(logFileName)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                    "logFileName", logFileName);
            }

            String maxLogFilesVal = transactionService.getAttribute("max-log-files");
            if (StringUtils.ok(maxLogFilesVal)) {
                try {
                    int maxLogFiles = Integer.parseInt(maxLogFilesVal);
                    if (maxLogFiles > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "maxLogFiles", "" + maxLogFiles);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            // The attribute read is "max-blocks-per-files", and its value goes to the
            // maxBlocksPerFile property.
            String maxBlocksPerFileVal =
                    transactionService.getAttribute("max-blocks-per-files");
            if (StringUtils.ok(maxBlocksPerFileVal)) {
                try {
                    int maxBlocksPerFile = Integer.parseInt(maxBlocksPerFileVal);
                    if (maxBlocksPerFile > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "maxBlocksPerFile", "" + maxBlocksPerFile);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            String maxBuffersVal = transactionService.getAttribute("max-buffers");
            if (StringUtils.ok(maxBuffersVal)) {
                try {
                    int maxBuffers = Integer.parseInt(maxBuffersVal);
                    if (maxBuffers > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "maxBuffers", "" + maxBuffers);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            String minBuffersVal = transactionService.getAttribute("min-buffers");
            if (StringUtils.ok(minBuffersVal)) {
                try {
                    int minBuffers = Integer.parseInt(minBuffersVal);
                    if (minBuffers > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "minBuffers", "" + minBuffers);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            String threadsWaitingForceThresholdVal =
                  transactionService.getAttribute("threads-waiting-force-threshold");
            if (StringUtils.ok(threadsWaitingForceThresholdVal)) {
                try {
                    int threadsWaitingForceThreshold =
                            Integer.parseInt(threadsWaitingForceThresholdVal);
                    if (threadsWaitingForceThreshold > 0) {
                        BeanInspectUtils.transmitProperty(transactionServiceBean, 
                            "threadsWaitingForceThreshold",
                            "" + threadsWaitingForceThreshold);
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            String supportMultiXaresources =
                  transactionService.getAttribute("support-multi-xaresources");
            if (StringUtils.ok(supportMultiXaresources)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "supportMultiXaresources", 
                        supportMultiXaresources);
            }

            String supportNoneXaresource =
                  transactionService.getAttribute("support-none-xaresource");
            if (StringUtils.ok(supportNoneXaresource)) {
                BeanInspectUtils.transmitProperty(transactionServiceBean, 
                        "supportNoneXaresource", 
                        supportNoneXaresource);
            }
            // Nested property elements are merged into one Properties object. A repeated name
            // keeps the last value, and because Properties rejects null keys and values, an
            // element lacking name or value throws NullPointerException.
            if (transactionService.getElements("property") != null) {
                Properties properties = new Properties();
                for (DomTemplate property : transactionService.getElements("property")) {
                    properties.put(property.getAttribute("name"), property.getAttribute("value"));
                }

                // When no property elements exist the map stays empty and setProperties is not
                // called, so the bean keeps whatever its constructor set.
                if (properties.size() > 0) {
                    // getDeclaredMethod finds setProperties only if the bean class declares it
                    // itself, not through a superclass. Otherwise NoSuchMethodException is thrown
                    // after all other attributes have been applied.
                    Method setProperties = getSetPropertiesMethod();
                    setProperties.invoke(transactionServiceBean, properties);
                }
            }
        }
        // Null here means only that the element was null, since the disabled case returned
        // earlier.
        return transactionServiceBean;
    }

    /**
     * Each call creates a fresh bean; Class.newInstance needs an accessible no-argument
     * constructor and rethrows any exception that constructor throws.
     */
    private static Object createTransactionServiceBean() throws ClassNotFoundException,
                                                                InstantiationException,
                                                                IllegalAccessException {
        Class transactionServiceBeanClass = getTransactionServiceBeanClass();
        return transactionServiceBeanClass.newInstance();
    }

    /**
     * Both bean creation and the setProperties lookup call this, so the class is resolved by name
     * through this class's loader each time.
     */
    private static Class getTransactionServiceBeanClass() throws ClassNotFoundException {
        ClassLoader loader = TransactionServiceBeanConvertUtils.class.getClassLoader();
        return loader.loadClass(TRANSACTION_SERVICE_BEAN_CLASS);
    }

    /**
     * Looks up setProperties(Properties) on the bean class so the call in the conversion method
     * can pass the collected map reflectively.
     */
    private static Method getSetPropertiesMethod() throws ClassNotFoundException,
                                                          NoSuchMethodException {
        Class transactionServiceBeanClass = getTransactionServiceBeanClass();
        return transactionServiceBeanClass.getDeclaredMethod("setProperties", Properties.class);
    }
}
