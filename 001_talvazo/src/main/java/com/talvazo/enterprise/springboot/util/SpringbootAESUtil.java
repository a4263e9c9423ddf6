/*
 * Initializes the data key for the com.talvazo.instanceRoot directory once: an existing flag file
 * returns early, and the flag is written after initialization.
 */
package com.talvazo.enterprise.springboot.util;

import com.talvazo.enterprise.appserver.common.aes.DataKeyUtils;
import com.talvazo.enterprise.server.bootstrap.SystemInit;

public class SpringbootAESUtil {
    public static void systemInit() {
        String besHome = System.getProperty("com.talvazo.instanceRoot");
        if (SystemInit.existFlagFile(besHome)) {
            return;
        }
        DataKeyUtils.initDataKey(besHome);
        SystemInit.createFlagFile(besHome);
    }
}
