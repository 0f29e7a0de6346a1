package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.CrosBalanceInfoKT
import com.brataza.hab.galvemex.service.models.CrosBalanceRangeInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Cros balance level info is present and needs to be handled.
 */
interface ICrosBalanceEventsDelegateKT : IEventsDelegateKT {

    /**
     * Balance values per side; the range comes separately through onRangeChanged.
     */
    fun onBalanceChanged(newLevelInfo: CrosBalanceInfoKT?)
    /**
     * The range is one shared value, not split by side.
     */
    fun onRangeChanged(newRangeInfo: CrosBalanceRangeInfoKT?)

}
