// Stands in for the fork's engine: org.apache.catalina.core.StandardEngine under the fork's name.
package com.talvazo.enterprise.webtier.core;

import org.apache.catalina.core.StandardEngine;

public class DefaultEngine extends StandardEngine {
}
