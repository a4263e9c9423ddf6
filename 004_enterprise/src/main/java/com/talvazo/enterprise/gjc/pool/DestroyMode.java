/*
 * Lists the two modes for destroying an object: normal and abandoned.
 */
package com.talvazo.enterprise.gjc.pool;

public enum DestroyMode {
    NORMAL, ABANDONED;
}
