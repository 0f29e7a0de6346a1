/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package com.brataza.hab.galvemex.exceptions.service;

public class ServiceActivationFailed extends Exception{
    public ServiceActivationFailed(String msg){
        super(msg);
    }
}
