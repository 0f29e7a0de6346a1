// Stand-in for the hearing-aid SDK's health service, which no registry serves: the bridge only
// starts, stops and disposes it, so it holds no feature.
package com.galvemex.mobilesdk.services.health

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService

class HealthService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices)
