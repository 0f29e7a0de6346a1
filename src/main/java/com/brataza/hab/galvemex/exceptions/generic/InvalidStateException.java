/*
 * Checked exception pairing its message with one of five ExcType categories, kept in the public,
 * mutable excType field.
 */
package com.brataza.hab.galvemex.exceptions.generic;

public class InvalidStateException extends Exception {
    public enum ExcType {
        Unknown,
        Request,
        HearingSystem,
        SystemType,
        Program
    }

    public ExcType excType;
    public InvalidStateException(ExcType excType, String msg) {
        super(msg);
        this.excType = excType;
    }

}
