// Stands in for the fork's context: org.apache.catalina.core.StandardContext under the fork's name.
package com.talvazo.enterprise.webtier.core;

import org.apache.catalina.core.StandardContext;

public class DefaultContext extends StandardContext {
}
