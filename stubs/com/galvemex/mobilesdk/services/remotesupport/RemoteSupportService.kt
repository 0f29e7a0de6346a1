// Stand-in for the hearing-aid SDK's remote support service, which no registry serves; the bridge
// only stops and disposes it.
package com.galvemex.mobilesdk.services.remotesupport

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService

class RemoteSupportService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices)
