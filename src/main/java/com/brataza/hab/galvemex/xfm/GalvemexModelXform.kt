/*
 * Converts the Galvemex SDK's discovered, paired and internal device records into the app's
 * HearingDeviceKT and HearingSystemKT models, and maps connection states to progress states. All
 * functions sit on a stateless companion object, so they can be called in any order. Device
 * conversions share toSideKt for the side field. The system builders group devices by binaural
 * group id, assign each group's members to left or right slots, and derive the current system type
 * from how many slots were filled.
 */
package com.brataza.hab.galvemex.xfm

import com.brataza.hab.galvemex.enums.ConnectionProgressStateKT
import com.brataza.hab.galvemex.enums.ConnectionStateKT
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.enums.SystemTypeKT
import com.brataza.hab.galvemex.internals.model.HearingDeviceInternal
import com.brataza.hab.galvemex.internals.model.HearingSystemInternal
import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.discovery.DiscoveredDevice

internal class GalvemexModelXform {

    companion object {
        /**
         * Copies seven fields positionally into HearingDeviceKT, so their order must match that
         * constructor. The binaural group id is widened to Long with null kept as null, and
         * distributor and CROS identification are stored as their name strings.
         */
        fun fromDiscoveredDeviceToHearingDeviceKT(device: DiscoveredDevice): HearingDeviceKT {
            return HearingDeviceKT(
                this.toSideKt(device.side),
                device.binauralGroupId?.toLong(),
                device.bluetoothName,
                device.productId.id,
                device.distributor.name,
                device.crosIdentification.value.name,
                device.serialNumber
            )
        }

        /**
         * Same field mapping as the discovered-device variant, applied to a paired device; keep
         * both in step when HearingDeviceKT's parameters change.
         */
        fun fromPairedDeviceToHearingDeviceKT(device: PairedDevice): HearingDeviceKT {
            return HearingDeviceKT(
                this.toSideKt(device.side),
                device.binauralGroupId?.toLong(),
                device.bluetoothName,
                device.productId.id,
                device.distributor.name,
                device.crosIdentification.value.name,
                device.serialNumber
            )
        }

        /**
         * Only the two devices come from internalHs; both system types are copied unchanged from
         * hsToConnect rather than recomputed from which devices are present.
         */
        fun fromInternalHearingSystemToHearingSystemKT(internalHs: HearingSystemInternal, hsToConnect: HearingSystemKT): HearingSystemKT {
            return HearingSystemKT(
                leftDevice = this.fromInternalHearingDeviceToHearingDeviceKT(internalHs.leftDevice),
                rightDevice = this.fromInternalHearingDeviceToHearingDeviceKT(internalHs.rightDevice),
                hsToConnect.expectedSystemType,
                hsToConnect.currentSystemType
            )
        }

        // Each field prefers the paired device and falls back to the discovered one.
        private fun fromInternalHearingDeviceToHearingDeviceKT(internalHd: HearingDeviceInternal?): HearingDeviceKT? {
            // A missing internal device yields a null slot, for example the empty right side of a
            // left-only system.
            if (internalHd == null) {
                return null
            }

            val pairedDevice = internalHd.pairedDevice
            val discoveredDevice = internalHd.discoveredDevice

            // Each field is resolved on its own, so the result can mix sources: a paired device
            // with a null Bluetooth name combined with a discovered device named "X" gives name
            // "X". If both are null, a HearingDeviceKT with every field null is still returned.
            return HearingDeviceKT(
                pairedDevice?.side?.let { this.toSideKt(it) } ?: discoveredDevice?.side?.let { this.toSideKt(it) },
                pairedDevice?.binauralGroupId?.toLong() ?: discoveredDevice?.binauralGroupId?.toLong(),
                pairedDevice?.bluetoothName ?: discoveredDevice?.bluetoothName,
                pairedDevice?.productId?.id ?: discoveredDevice?.productId?.id,
                pairedDevice?.distributor?.name ?: discoveredDevice?.distributor?.name ,
                pairedDevice?.crosIdentification?.value?.name ?: discoveredDevice?.crosIdentification?.value?.name,
                pairedDevice?.serialNumber ?: discoveredDevice?.serialNumber,
            )
        }

        /**
         * Returns a single system, or null for an empty list. Ungrouped devices are consulted only
         * when no device carries a group id. Because hearingSystemKT is reassigned on each pass,
         * the last group, or the last ungrouped device, determines the result.
         */
        fun fromPairedDevicesToHearingSystemKT(pairedDevices: List<PairedDevice>): HearingSystemKT? {
            var hearingSystemKT: HearingSystemKT? = null

            val pairedDevicesWithGroupId = pairedDevices.filter { it.binauralGroupId != null }
            val pairedDevicesWithoutGroupId = pairedDevices.filter { it.binauralGroupId == null }

            // groupBy keeps keys in first-encounter order, which fixes which group is processed
            // last.
            val groupedByGroupId = pairedDevicesWithGroupId.groupBy { it.binauralGroupId }
            if (groupedByGroupId.isNotEmpty()) {
                groupedByGroupId.forEach {(_, devices) ->
                    var leftHearingDeviceKT: HearingDeviceKT? = null
                    var rightHearingDeviceKT: HearingDeviceKT? = null

                    devices.forEach { device ->
                        val hearingDeviceKT = fromPairedDeviceToHearingDeviceKT(device)
                        when (device.side) {
                            Side.LEFT -> {
                                if (leftHearingDeviceKT != null) {
                                    // Two LEFT devices in one group abort the whole conversion
                                    // with a plain Exception, not just that group.
                                    throw Exception("Found binaural group with devices has the same side")
                                }
                                leftHearingDeviceKT = hearingDeviceKT
                            }
                            Side.RIGHT -> {
                                if (rightHearingDeviceKT != null) {
                                    throw Exception("Found binaural group with devices has the same side")
                                }
                                rightHearingDeviceKT = hearingDeviceKT
                            }
                            else -> {}
                        }
                    }

                    if (leftHearingDeviceKT != null || rightHearingDeviceKT != null) {
                        // Grouped systems always expect Binaural. For example, a group holding
                        // only a left device gives expected Binaural and current Monaural, while a
                        // group with both sides gives Binaural for both.
                        val currentSystemType = if (leftHearingDeviceKT != null && rightHearingDeviceKT != null) SystemTypeKT.Binaural else SystemTypeKT.Monaural
                        hearingSystemKT = HearingSystemKT(leftHearingDeviceKT, rightHearingDeviceKT, SystemTypeKT.Binaural, currentSystemType)
                    }
                }
            } else if (pairedDevicesWithoutGroupId.isNotEmpty()){
                // Every ungrouped device builds a Monaural system, and each one overwrites the
                // previous, so only the final device in the list survives.
                pairedDevicesWithoutGroupId.forEach { device ->
                    hearingSystemKT = when (device.side) {
                        Side.LEFT -> {
                            HearingSystemKT(
                                this.fromPairedDeviceToHearingDeviceKT(device),
                                null,
                                SystemTypeKT.Monaural,
                                SystemTypeKT.Monaural
                            )
                        }
                        Side.RIGHT -> {
                            HearingSystemKT(
                                null,
                                this.fromPairedDeviceToHearingDeviceKT(device),
                                SystemTypeKT.Monaural,
                                SystemTypeKT.Monaural
                            )
                        }
                    }
                }
            }

            return hearingSystemKT
        }

        /**
         * Produces one system per group that filled at least one side, followed by one system per
         * ungrouped device, in that order. Unlike the paired variant, grouped and ungrouped
         * devices are both included, so two ungrouped devices give two systems.
         */
        fun fromDiscoveredDevicesToHearingSystemKTs(discoveredDevices: ArrayList<DiscoveredDevice>): ArrayList<HearingSystemKT> {
            val hearingSystemsKT = mutableListOf<HearingSystemKT>()

            val discoveredDevicesWithGroupId = discoveredDevices.filter { it.binauralGroupId != null }
            val discoveredDevicesWithoutGroupId = discoveredDevices.filter { it.binauralGroupId == null }

            val groupedByGroupId = discoveredDevicesWithGroupId.groupBy { it.binauralGroupId }
            // With no grouped devices the map is empty and only the ungrouped loop below
            // contributes.
            groupedByGroupId.forEach {(_, devices) ->
                var leftHearingDeviceKT: HearingDeviceKT? = null
                var rightHearingDeviceKT: HearingDeviceKT? = null

                devices.forEach { device ->
                    val hearingDeviceKT = fromDiscoveredDeviceToHearingDeviceKT(device)
                    when (device.side) {
                        Side.LEFT -> {
                            if (leftHearingDeviceKT != null) {
                                // A duplicate side within a group throws, and no systems from this
                                // call are returned.
                                throw Exception("Found binaural group with devices has the same side")
                            }
                            leftHearingDeviceKT = hearingDeviceKT
                        }
                        Side.RIGHT -> {
                            if (rightHearingDeviceKT != null) {
                                throw Exception("Found binaural group with devices has the same side")
                            }
                            rightHearingDeviceKT = hearingDeviceKT
                        }
                        else -> {}
                    }
                }

                // Same type rule as for paired groups: expected is always Binaural, and current is
                // Binaural only when both sides were found.
                if (leftHearingDeviceKT != null || rightHearingDeviceKT != null) {
                    val currentSystemType = if (leftHearingDeviceKT != null && rightHearingDeviceKT != null) SystemTypeKT.Binaural else SystemTypeKT.Monaural
                    hearingSystemsKT.add(HearingSystemKT(leftHearingDeviceKT, rightHearingDeviceKT, SystemTypeKT.Binaural, currentSystemType))
                }
            }

            // Ungrouped devices are never paired with each other, even a LEFT and a RIGHT; each
            // becomes its own Monaural system.
            discoveredDevicesWithoutGroupId.forEach { device ->
                hearingSystemsKT.add (
                    when (device.side) {
                        Side.LEFT -> {
                            HearingSystemKT(
                                this.fromDiscoveredDeviceToHearingDeviceKT(device),
                                null,
                                SystemTypeKT.Monaural,
                                SystemTypeKT.Monaural
                            )
                        }
                        Side.RIGHT -> {
                            HearingSystemKT(
                                null,
                                this.fromDiscoveredDeviceToHearingDeviceKT(device),
                                SystemTypeKT.Monaural,
                                SystemTypeKT.Monaural
                            )
                        }
                    }
                )
            }

            // Copies the mutable list into an ArrayList to match the declared return type.
            return ArrayList(hearingSystemsKT)
        }

        /**
         * PAIRED maps to PAIRED_BOTH, and any state not listed falls back to DISCONNECTED.
         */
        fun fromConnectionStateToProgressState(state: ConnectionStateKT): ConnectionProgressStateKT {
            return when(state) {
                ConnectionStateKT.DISCONNECTED -> ConnectionProgressStateKT.DISCONNECTED
                ConnectionStateKT.PAIRED -> ConnectionProgressStateKT.PAIRED_BOTH
                ConnectionStateKT.CONNECTED -> ConnectionProgressStateKT.CONNECTED
                else -> ConnectionProgressStateKT.DISCONNECTED
            }
        }

        /**
         * The when has no else branch, so as an expression it must be exhaustive, which means LEFT
         * and RIGHT are the only values of Side it can receive.
         */
        private fun toSideKt (side: Side) = when (side) {
            Side.LEFT -> DeviceSideKt.Left
            Side.RIGHT -> DeviceSideKt.Right
        }
    }
}
