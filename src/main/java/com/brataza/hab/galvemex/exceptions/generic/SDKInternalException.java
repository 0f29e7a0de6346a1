/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package com.brataza.hab.galvemex.exceptions.generic;

public class SDKInternalException extends Exception {
    public SDKInternalException(String msg) {
        super(msg);
    }
}
