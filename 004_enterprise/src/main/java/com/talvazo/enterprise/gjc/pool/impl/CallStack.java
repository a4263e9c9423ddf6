/*
 * Declares how to capture, clear and print a recorded call stack.
 */
package com.talvazo.enterprise.gjc.pool.impl;

import java.io.PrintWriter;

public interface CallStack {

    void clear();

    void fillInStackTrace();

    boolean printStackTrace(PrintWriter writer);
}
