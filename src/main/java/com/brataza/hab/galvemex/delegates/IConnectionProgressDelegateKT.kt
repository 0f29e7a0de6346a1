/*
 * Single callback that receives each new ConnectionProgressStateKT value through onUpdate.
 */
package com.brataza.hab.galvemex.delegates

import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT

interface IConnectionProgressDelegateKT {
    fun onUpdate(newState : ConnectionProgressStateKT)
}
