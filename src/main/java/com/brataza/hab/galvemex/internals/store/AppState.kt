/*
 * Keeps one process-wide store of the discovered devices, the connected hearing system and the
 * current connection state. Callers read the properties directly but can change them only through
 * the update and clear methods. Moving to DISCONNECTED also disposes the feature availability
 * provider before the new state is stored.
 */
package com.brataza.hab.galvemex.internals.store

import com.brataza.hab.galvemex.enums.ConnectionStateKT
import com.brataza.hab.galvemex.internals.model.HearingSystemInternal
import com.brataza.hab.galvemex.internals.provider.FeatureAvailabilityProvider
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice

internal class AppState private constructor() {

    companion object {

        /**
         * Built on first access; Kotlin's default lazy mode is synchronized, so all threads get
         * one instance.
         */
        val shared: AppState by lazy { AppState() }
    }

    /**
     * The caller's list reference is stored as given, so later changes the caller makes to that
     * list show here.
     */
    var discoveredDevices: ArrayList<DiscoveredDevice>? = null
    private set
    var connectedHearingSystem: HearingSystemInternal? = null
    private set
    var currentConnectionState: ConnectionStateKT = ConnectionStateKT.UNKNOWN
    private set

    fun updateDiscoveredDevices(discoveredDevices: ArrayList<DiscoveredDevice>?) {

        this.discoveredDevices = discoveredDevices
    }

    fun clearDiscoveredDevices() {

        discoveredDevices = null
    }

    fun updateConnectedHearingSystem(hearingSystem: HearingSystemInternal?) {

        connectedHearingSystem = hearingSystem
    }

    fun clearConnectedHearingSystem() {

        connectedHearingSystem = null
    }

    fun updateConnectionState(connectionState: ConnectionStateKT) {

        // Only DISCONNECTED triggers disposal, and the other states leave the provider untouched.
        if (connectionState == ConnectionStateKT.DISCONNECTED) {

            FeatureAvailabilityProvider.instance.disposeFeatureAvailabilityProvider()
        }
        currentConnectionState = connectionState
    }
}
