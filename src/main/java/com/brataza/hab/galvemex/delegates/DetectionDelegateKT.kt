package com.brataza.hab.galvemex.delegates

import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import java.util.ArrayList

abstract class DetectionDelegateKT {
    abstract fun onDetectionCompleted()
    abstract fun onDetectionException(exception: Exception)
    /**
     * A partial result carries either the device that appeared or the one that disappeared; the
     * other is null.
     */
    abstract fun onDetectionPartialResult(hearingSystemKTs: ArrayList<HearingSystemKT>,
                                          appearedDevice: HearingDeviceKT?,
                                          disappearedDevice: HearingDeviceKT?)
}
