package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.DirectionalityInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Directionality info is present and needs to be handled.
 */
interface IDirectionalityEventsDelegateKT : IEventsDelegateKT {

    /**
     * Both sides come in one object; each side lists its own available types.
     */
    fun onDirectionalityChanged(newInfo: DirectionalityInfoKT?)
}
