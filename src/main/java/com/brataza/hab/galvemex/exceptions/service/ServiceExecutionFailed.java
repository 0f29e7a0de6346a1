/*
 * Checked exception that keeps the failing ServiceTypeKT in a public field beside its message, so
 * a catcher can read which service type it concerns.
 */
package com.brataza.hab.galvemex.exceptions.service;

import com.brataza.hab.galvemex.factory.ServiceTypeKT;

public class ServiceExecutionFailed extends Exception {

    public ServiceTypeKT serviceType;

    public ServiceExecutionFailed(ServiceTypeKT serviceType, String msg) {
        super(msg);
        this.serviceType = serviceType;
    }
}
