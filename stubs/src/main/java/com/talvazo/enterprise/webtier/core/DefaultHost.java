// Stands in for the fork's host: org.apache.catalina.core.StandardHost under the fork's name.
package com.talvazo.enterprise.webtier.core;

import org.apache.catalina.core.StandardHost;

public class DefaultHost extends StandardHost {
}
