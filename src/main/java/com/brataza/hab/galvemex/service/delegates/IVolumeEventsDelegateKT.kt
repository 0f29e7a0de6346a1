package com.brataza.hab.galvemex.service.delegates

import com.brataza.hab.galvemex.service.core.IEventsDelegateKT
import com.brataza.hab.galvemex.service.models.VolumeInfoKT
import com.brataza.hab.galvemex.service.models.VolumeRangeInfoKT

/**
 * This interface makes it possible for the SDK to notify when a new Volume level info is present and needs to be handled.
 */
interface IVolumeEventsDelegateKT: IEventsDelegateKT {

    /**
     * Level and range changes use separate callbacks; implementers must provide both methods.
     */
    fun onLevelChanged(newLevelInfo: VolumeInfoKT?)
    fun onRangeChanged(newRangeInfo: VolumeRangeInfoKT?)

}
