package com.brataza.hab.galvemex.delegates

import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import java.util.ArrayList

abstract class DetectionDelegateKT {
    abstract fun onDetectionCompleted()
    abstract fun onDetectionException(exception: Exception)
    /**
     * Both device parameters are non-null, so every partial result must supply an appeared device
     * and a disappeared device.
     */
    abstract fun onDetectionPartialResult(hearingSystemKTs: ArrayList<HearingSystemKT>,
                                          appearedDevice: HearingDeviceKT,
                                          disappearedDevice: HearingDeviceKT)
}
