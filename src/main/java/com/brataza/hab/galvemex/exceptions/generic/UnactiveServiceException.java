/*
 * Checked exception that carries only its message and no other state.
 */
package com.brataza.hab.galvemex.exceptions.generic;

public class UnactiveServiceException extends Exception{
    public UnactiveServiceException(String msg){
        super(msg);
    }
}
