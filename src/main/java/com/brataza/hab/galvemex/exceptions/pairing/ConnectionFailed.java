/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package com.brataza.hab.galvemex.exceptions.pairing;

public class ConnectionFailed extends Exception {
    public ConnectionFailed(String msg) {
        super(msg);
    }
}
