/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class PairingAborted extends Exception {
    public PairingAborted(String msg) {
        super(msg);
    }
}
