// Stand-in for the hearing-aid SDK's firmware update service, which no registry serves; the bridge
// only keeps a reference to it.
package com.galvemex.mobilesdk.services.firmwareupdate

import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService

class FirmwareUpdateService(pairedDevices: Set<PairedDevice>) : SimulatedService(pairedDevices)
