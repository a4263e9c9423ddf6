/*
 * Stands in for the pool library's fork-only slow and failed query report. The pool here builds no report,
 * so connections are made with none.
 */
package com.talvazo.enterprise.gjc.spi;

public final class QueryReport {

    private QueryReport() {
    }
}
