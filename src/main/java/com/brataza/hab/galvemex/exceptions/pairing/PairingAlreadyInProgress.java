/*
 * Checked exception that carries only its message and adds nothing else.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class PairingAlreadyInProgress extends Exception {
    public PairingAlreadyInProgress(String msg) {
        super(msg);
    }
}
