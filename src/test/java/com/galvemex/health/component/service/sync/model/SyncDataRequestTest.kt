/*
 * Checks that SyncDataRequest takes its serial number from DeviceInfo and that hasFeature reports
 * membership in the given healthFeatures set.
 */
package com.galvemex.health.component.service.sync.model

import com.galvemex.health.device.service.DeviceDataService
import com.galvemex.health.features.internal.HealthFeature
import com.galvemex.health.model.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncDataRequestTest {
    @Test
    fun givesItsDeviceSerialNumberAndAnswersHasFeature() {
        // Only USAGE is enabled, so CHARGING must report absent.
        val request = SyncDataRequest(10, DeviceInfo("SN-1"), object : DeviceDataService {}, healthFeatures = setOf(HealthFeature.USAGE))

        assertEquals("SN-1", request.serialNumber)
        assertTrue(request.hasFeature(HealthFeature.USAGE))
        assertFalse(request.hasFeature(HealthFeature.CHARGING))
    }
}
