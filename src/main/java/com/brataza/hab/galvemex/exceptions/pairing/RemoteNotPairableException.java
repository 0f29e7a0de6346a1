/*
 * Checked exception that carries only its message and no other state.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class RemoteNotPairableException extends Exception {
    public RemoteNotPairableException(String msg) {
        super(msg);
    }
}
