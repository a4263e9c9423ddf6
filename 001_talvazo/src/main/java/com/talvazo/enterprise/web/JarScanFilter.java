/*
 * Decides per scan type whether a jar name passes; isSkipAll defaults to false.
 */
package com.talvazo.enterprise.web;

import org.apache.tomcat.JarScanType;

public interface JarScanFilter {

  boolean check(JarScanType type, String name);

  default boolean isSkipAll() {
    return false;
  }

}
