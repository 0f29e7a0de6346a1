/*
 * Checked exception that carries only its message and no other state.
 */
package com.brataza.hab.galvemex.exceptions.service;

public class ServiceStoppingFailed extends Exception {
    public ServiceStoppingFailed(String msg) {
        super(msg);
    }
}
