// Stands in for the fork's native library listener: org.apache.catalina.core.AprLifecycleListener
// under the fork's name (the name server.config listeners use).
package com.talvazo.enterprise.webtier.core;

import org.apache.catalina.core.AprLifecycleListener;

public class NativeLifecycleListener extends AprLifecycleListener {
}
