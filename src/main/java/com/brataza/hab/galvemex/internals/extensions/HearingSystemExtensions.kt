/*
 * Checks that a caller's hearing system matches the connected hearing system held in
 * AppState.shared, and collects the SDK paired devices behind it. On each side, a connected device
 * that has a paired device must be matched by the caller's device on that side. That caller device
 * must have a serial number equal to the paired device's, and the paired device must report that
 * side; any mismatch throws InvalidStateException. Sides with no connected device or no paired
 * device are skipped, so a final count check catches caller devices that had nothing to match.
 * Each step is logged through the optional external logger, and nothing is logged when it is null.
 */
package com.brataza.hab.galvemex.internals.extensions

import com.brataza.hab.galvemex.GalvemexImplementationKT
import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.exceptions.generic.InvalidStateException
import com.brataza.hab.galvemex.internals.activator.SdkServiceActivator
import com.brataza.hab.galvemex.internals.model.HearingDeviceInternal
import com.brataza.hab.galvemex.internals.model.HearingSystemInternal
import com.brataza.hab.galvemex.internals.store.AppState
import com.brataza.hab.galvemex.model.HearingDeviceKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.galvemex.mobilesdk.common.Side
import com.galvemex.mobilesdk.services.common.PairedDevice

/**
 * Holds matchPairedDevices as a companion function so it can be called without an instance,
 * including through the HearingSystemKT extension at the end.
 */
internal class HearingSystemExtensions {
    companion object {
        /**
         * Throws InvalidStateException of type HearingSystem when no system is connected or when
         * the connected one differs from hearingSystemKT; otherwise returns zero, one or two
         * paired devices.
         */
        fun matchPairedDevices(hearingSystemKT: HearingSystemKT): Set<PairedDevice> {
            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                HearingSystemExtensions::class.java.name,
                "getting galvemex's model from hab internal hearing system",
                null,
            )
            // This null check only logs; the throw itself happens in the elvis expression of the
            // next statement.
            if (AppState.shared.connectedHearingSystem == null) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    SdkServiceActivator::class.java.name,
                    "Throw InvalidStateException - No connected hearing system found",
                    null,
                )
            }
            // Reads the shared connected system again and throws here when it is null.
            val connected: HearingSystemInternal = AppState.shared.connectedHearingSystem
                ?: throw InvalidStateException(InvalidStateException.ExcType.HearingSystem, "No connected hearing system found")

            // Collects only paired devices that passed their side's checks; its size is compared
            // with the caller's device count at the end.
            val resultSet = mutableSetOf<PairedDevice>()

            /* Left side checks ----------------------------------------------------------------- */
            val leftInternalDevice: HearingDeviceInternal? = connected.leftDevice
            // A connected system without a left device adds nothing here, which passes only if the
            // caller also has no left device, as the count check enforces.
            if (leftInternalDevice != null) {
                val pairedDevice = leftInternalDevice.pairedDevice
                // A left device with no paired device is skipped too, so a caller's left device
                // then leaves resultSet short and fails the count check.
                if (pairedDevice != null) {
                    val hearingLeftDevice: HearingDeviceKT? = hearingSystemKT.leftDevice
                    val hearingLeftSerialNumber = hearingLeftDevice?.serialNumber

                    // Accepting needs all four: the caller has a left device, it has a serial
                    // number, that number equals the paired device's, and the paired device
                    // reports Side.LEFT. For example, paired serial A on LEFT against caller
                    // serial B throws.
                    if (
                        hearingLeftDevice == null ||
                        hearingLeftSerialNumber == null ||
                        pairedDevice.serialNumber != hearingLeftSerialNumber ||
                        pairedDevice.side != Side.LEFT
                    ) {
                        GalvemexImplementationKT.externalLogger?.log(
                            LogSeverityKT.Debug,
                            SdkServiceActivator::class.java.name,
                            "Throw InvalidStateException - Mismatch between connected left device and expected configuration: hearing" +
                                " left device: " + hearingLeftDevice + ", " +
                                "hearingLeftSerialNumber: " + hearingLeftSerialNumber + ", " +
                                "left paired device SN: " + pairedDevice.serialNumber + ", " +
                                "hearingLeftSerialNumber: " + hearingLeftDevice + "" +
                                "leftPairedDevice " +
                                "side (should be left): " + pairedDevice.side + " ",
                            null,
                        )
                        // Stops at the first mismatch, so the right side is never checked when the
                        // left side fails.
                        throw InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "Mismatch between connected left device and expected configuration",
                        )
                    }
                    resultSet += pairedDevice
                }
            }
            /* Right side checks ---------------------------------------------------------------- */
            val rightInternalDevice: HearingDeviceInternal? = connected.rightDevice
            // Applies the same checks as the left side, using Side.RIGHT and the caller's right
            // device.
            if (rightInternalDevice != null) {
                val pairedDevice = rightInternalDevice.pairedDevice
                if (pairedDevice != null) {
                    val hearingRightDevice: HearingDeviceKT? = hearingSystemKT.rightDevice
                    val hearingRightSerialNumber = hearingRightDevice?.serialNumber

                    if (
                        hearingRightDevice == null ||
                        hearingRightSerialNumber == null ||
                        pairedDevice.serialNumber != hearingRightSerialNumber ||
                        pairedDevice.side != Side.RIGHT
                    ) {
                        // Read only for the log message; the check above does not compare the
                        // caller's side value.
                        val hearingRightSide: DeviceSideKt? = hearingRightDevice?.side
                        GalvemexImplementationKT.externalLogger?.log(
                            LogSeverityKT.Debug,
                            SdkServiceActivator::class.java.name,
                            "Throw InvalidStateException - Mismatch between connected left device and expected configuration: hearing" +
                                " left device: " + hearingRightDevice + ", " +
                                "hearingLeftSerialNumber: " + hearingRightDevice + ", " +
                                "left paired device SN: " + hearingRightDevice?.serialNumber + ", " +
                                "hearingLeftSerialNumber: " + hearingRightDevice + "" +
                                "leftPairedDevice " +
                                "side (should be left): " + hearingRightSide + " ",
                            null,
                        )
                        GalvemexImplementationKT.externalLogger?.log(
                            LogSeverityKT.Debug,
                            SdkServiceActivator::class.java.name,
                            "Throw InvalidStateException - Mismatch between connected right device and expected configuration",
                            null,
                        )
                        // A caller with no right device throws here whenever the connected right
                        // device has a paired device.
                        throw InvalidStateException(
                            InvalidStateException.ExcType.HearingSystem,
                            "Mismatch between connected right device and expected configuration",
                        )
                    }
                    resultSet += pairedDevice
                }
            }
            /* Ensure we found exactly the devices we expected ---------------------------------- */
            val expectedCount = listOfNotNull(
                hearingSystemKT.leftDevice,
                hearingSystemKT.rightDevice,
            ).size

            // expectedCount counts the caller's non-null left and right devices, so it is 0, 1 or
            // 2. Example: the caller has both devices but the connected right device has no paired
            // device, so resultSet holds 1 entry against 2 expected and this throws. With no
            // caller devices and nothing paired, both are 0 and an empty set is returned.
            if (resultSet.size != expectedCount) {
                GalvemexImplementationKT.externalLogger?.log(
                    LogSeverityKT.Debug,
                    SdkServiceActivator::class.java.name,
                    "Mismatch between connected devices and expected count",
                    null,
                )
                throw InvalidStateException(
                    InvalidStateException.ExcType.HearingSystem,
                    "Mismatch between connected devices and expected count",
                )
            }

            GalvemexImplementationKT.externalLogger?.log(
                LogSeverityKT.Debug,
                HearingSystemExtensions::class.java.name,
                "matchPairedDevices exited with ${resultSet.size} paired device(s)",
                null,
            )

            // The returned set holds at most the left and the right paired device, each checked
            // against the caller's device on its side.
            return resultSet
        }
    }
}

/** The paired devices of the connected system that match this hearing system. */
internal fun HearingSystemKT.matchPairedDevices(): Set<PairedDevice> = HearingSystemExtensions.matchPairedDevices(this)
