package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.BatteryInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new battery level info is present and needs to be handled.
 */
interface IBatteryEventsDelegateKT: IEventsDelegateKT {

    /**
     * Left and right data arrive together; either side may be null.
     */
    fun onBatteryChanged(newBatteryInfoKT: BatteryInfoKT?)
}
