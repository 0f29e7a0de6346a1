// Stand-in for the hearing-aid SDK's entry point (com.galvemex.mobilesdk.GalvemexMobile), which no
// registry serves: it keeps the app's configuration and hands out the services, which work on the
// simulated hearing aids of com.galvemex.mobilesdk.simulation.
package com.galvemex.mobilesdk

import com.galvemex.mobilesdk.common.SMException
import com.galvemex.mobilesdk.requiredinterface.LogData
import com.galvemex.mobilesdk.requiredinterface.MessageSeverity
import com.galvemex.mobilesdk.requiredinterface.RequiredInterface
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.SimulatedService
import com.galvemex.mobilesdk.services.configuration.ConfigurationService
import com.galvemex.mobilesdk.services.discovery.DiscoveryService
import com.galvemex.mobilesdk.services.health.HealthService
import com.galvemex.mobilesdk.services.monitoring.MonitoringService
import com.galvemex.mobilesdk.services.pairing.PairingService
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService

class GalvemexMobile private constructor(val requiredInterface: RequiredInterface) {
    private var discovery = DiscoveryService()
    val pairingService = PairingService()
    private val services = mutableMapOf<Class<*>, SimulatedService>()

    /** The discovery service; a new one once the last was disposed. */
    val discoveryService: DiscoveryService
        get() = discovery.takeUnless { it.disposed } ?: DiscoveryService().also { discovery = it }

    fun getBasicRemoteControlService(pairedDevices: Set<PairedDevice>) = service(pairedDevices, ::BasicRemoteControlService)
    fun getMonitoringService(pairedDevices: Set<PairedDevice>) = service(pairedDevices, ::MonitoringService)
    fun getConfigurationService(pairedDevices: Set<PairedDevice>) = service(pairedDevices, ::ConfigurationService)
    fun getHealthService(pairedDevices: Set<PairedDevice>) = service(pairedDevices, ::HealthService)

    /** One service of a kind for the same devices, until it is disposed. */
    @Synchronized
    private inline fun <reified S : SimulatedService> service(pairedDevices: Set<PairedDevice>, create: (Set<PairedDevice>) -> S): S {
        val current = services[S::class.java] as S?
        if (current != null && !current.disposed && current.pairedDevices == pairedDevices) return current
        log(MessageSeverity.DEBUG, "creating ${S::class.java.simpleName} for ${pairedDevices.map { it.serialNumber }}")
        return create(pairedDevices).also { services[S::class.java] = it }
    }

    private fun log(severity: MessageSeverity, message: String) =
        requiredInterface.logger.logMessage(severity, TAG, message)

    companion object {
        private const val TAG = "GalvemexMobile"
        private var configured: GalvemexMobile? = null

        /** The configured SDK; throws before configure. */
        val shared: GalvemexMobile
            get() = configured ?: throw SMException("GalvemexMobile is not configured")

        @Synchronized
        fun configure(requiredInterface: RequiredInterface) {
            configured = GalvemexMobile(requiredInterface)
            val consents = requiredInterface.consentProvider.getConsents()
            requiredInterface.logger.logData(MessageSeverity.INFO, TAG, arrayOf(
                LogData("apiBaseUrl", requiredInterface.networkConfig.apiBaseUrl),
                LogData("consents", consents.joinToString(","))
            ))
        }
    }
}
