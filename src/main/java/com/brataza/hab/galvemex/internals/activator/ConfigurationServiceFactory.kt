/*
 * Produces a configuration service for a fixed set of paired devices from the shared SDK instance.
 * It asks the SDK again on every invocation.
 */
package com.brataza.hab.galvemex.internals.activator

import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.configuration.ConfigurationService

internal class ConfigurationServiceFactory(private val pairedDevices: Set<PairedDevice>) :
    () -> ConfigurationService {
    override fun invoke(): ConfigurationService =
        GalvemexMobile.shared.getConfigurationService(pairedDevices)
}
