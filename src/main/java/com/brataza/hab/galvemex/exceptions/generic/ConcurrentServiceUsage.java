/*
 * Checked exception that carries only its message and adds no state of its own.
 */
package com.brataza.hab.galvemex.exceptions.generic;

public class ConcurrentServiceUsage extends Exception {
    public ConcurrentServiceUsage(String msg) {
        super(msg);
    }
}
