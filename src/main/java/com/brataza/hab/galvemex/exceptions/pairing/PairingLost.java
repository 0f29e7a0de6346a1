/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class PairingLost extends Exception {
    public PairingLost(String msg) {
        super(msg);
    }
}
