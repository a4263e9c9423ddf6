/*
 * Converts hand-built transaction-service DomTemplate elements into TransactionServiceBean
 * objects. It checks typed attribute values, ${...} expansion, nested properties, fallbacks for
 * invalid numbers, and that a disabled service yields no bean.
 */
package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.transaction.TransactionServiceBean;

import org.junit.jupiter.api.Test;

class TransactionServiceBeanConvertUtilsTest {

    /**
     * Attributes come as name, value pairs, so the count must be even; an odd count makes
     * attributes[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static DomTemplate transactionService(String... attributes) {
        DomTemplate element = new DomTemplate();
        element.setTagName("transaction-service");
        for (int i = 0; i < attributes.length; i += 2) {
            element.setAttribute(attributes[i], attributes[i + 1]);
        }
        return element;
    }

    @Test
    void attributesBecomeTypedProperties() throws Exception {
        // max-blocks-per-files is expected to feed getMaxBlocksPerFile. ${java.io.tmpdir} is
        // expected to expand from the system property, e.g. /tmp/txlog.
        DomTemplate element = transactionService("enabled", "true",
                "default-transaction-timeout-seconds", "120", "tx-recovery", "true", "tm-id", "TM7",
                "checksum-enabled", "false", "max-blocks-per-files", "64",
                "log-file-dir", "${java.io.tmpdir}/txlog", "support-multi-xaresources", "false");
        // A nested property child with name and value should become an entry in the bean's
        // Properties.
        DomTemplate property = new DomTemplate();
        property.setAttribute("name", "key");
        property.setAttribute("value", "value");
        element.addElement("property", property);

        TransactionServiceBean bean = (TransactionServiceBean)
                TransactionServiceBeanConvertUtils.convertToTransactionServiceBean(element);

        assertEquals(120, bean.getDefaultTransactionTimeoutSeconds());
        assertTrue(bean.isTxRecovery());
        assertEquals("TM7", bean.getTmId());
        assertFalse(bean.isChecksumEnabled());
        assertEquals(64, bean.getMaxBlocksPerFile());
        assertEquals(System.getProperty("java.io.tmpdir") + "/txlog", bean.getLogFileDir());
        assertFalse(bean.isSupportMultiXaresources());
        assertEquals("value", bean.getProperties().getProperty("key"));
    }

    @Test
    void invalidNumbersAreRejectedAndDisabledServiceGivesNoBean() throws Exception {
        // A timeout of 0 and the non-number "many" are both rejected; the checks below expect
        // fallbacks of 600 seconds and 2 log files.
        TransactionServiceBean bean = (TransactionServiceBean)
                TransactionServiceBeanConvertUtils.convertToTransactionServiceBean(transactionService(
                        "enabled", "true", "default-transaction-timeout-seconds", "0",
                        "max-log-files", "many"));
        assertEquals(600, bean.getDefaultTransactionTimeoutSeconds());
        assertEquals(2, bean.getMaxLogFiles());
        // With enabled="false" the converter returns null instead of a bean.
        assertNull(TransactionServiceBeanConvertUtils.convertToTransactionServiceBean(
                transactionService("enabled", "false")));
    }
}
