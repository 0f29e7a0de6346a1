/*
 * Checked exception that carries only its message and no other state.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class InvalidDiscoveredDevice extends Exception {
    public InvalidDiscoveredDevice(String msg) {
        super(msg);
    }
}
