package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.UsageInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Usage info is present and needs to be handled.
 */
interface IUsageEventsDelegateKT: IEventsDelegateKT {

    /**
     * The only callback here; each new usage info object arrives through it.
     */
    fun onUsageChanged(newUsageInfoKT: UsageInfoKT?)

}
