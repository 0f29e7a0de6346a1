/*
 * Works through the battery, usage, call control and double tap services on a connected system,
 * printing each answer through show or println. For battery and usage, the delegate is subscribed
 * first. The simulated left aid L-100 is then changed and changed() is called, so the change can
 * surface as an event. Call control is switched on and then off, and the double tap function and
 * sensitivity are set on opposite sides. All four subscriptions are removed in a single line at
 * the end.
 */
package com.brataza.example

import com.brataza.hab.galvemex.enums.DeviceSideKt
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.model.HearingSystemKT
import com.brataza.hab.galvemex.service.BatteryServiceKT
import com.brataza.hab.galvemex.service.CallControlServiceKT
import com.brataza.hab.galvemex.service.DoubleTapControlServiceKT
import com.brataza.hab.galvemex.service.UsageServiceKT
import com.brataza.hab.galvemex.service.delegates.IBatteryEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.ICallControlEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IDoubleTapControlEventsDelegateKT
import com.brataza.hab.galvemex.service.delegates.IUsageEventsDelegateKT
import com.brataza.hab.galvemex.service.models.BatteryInfoKT
import com.brataza.hab.galvemex.service.models.CallControlInfoKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlFunctionKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlInfoKT
import com.brataza.hab.galvemex.service.models.DoubleTapControlStateKT
import com.brataza.hab.galvemex.service.models.UsageInfoKT
import com.brataza.hab.galvemex.utils.SuspendableResultKT
import com.galvemex.mobilesdk.simulation.SimulatedHearingAids
import kotlinx.coroutines.runBlocking

/** Reads battery and usage, toggles call control and sets a tap function and sensitivity, printing each answer. */
fun runMonitoringConfiguration(system: HearingSystemKT) = runBlocking {

    // !! stops the run with a NullPointerException when the factory has no battery service.
    val battery = ServiceFactoryKT.getByType<BatteryServiceKT>(ServiceTypeKT.Battery)!!
    show("battery supported", battery.isSupported(system))
    (battery.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        println("battery: left ${it.leftData?.levelPercentage}% right ${it.rightData?.levelPercentage}%")
    }
    // The subscription comes before the simulated battery change, so onBatteryChanged is already
    // in place when the change is announced.
    show("battery subscribe", battery.subscribe(system, object : IBatteryEventsDelegateKT {
        override fun onBatteryChanged(newBatteryInfoKT: BatteryInfoKT?) = println(
            "  onBatteryChanged: left ${newBatteryInfoKT?.leftData?.levelPercentage}% right ${newBatteryInfoKT?.rightData?.levelPercentage}%")
    }))
    // 55 is written to the simulated left aid after subscribing.
    SimulatedHearingAids.aid("L-100").batteryLevel = 55 // the left aid discharges
    // changed() is called after each property write to a simulated aid, here and after the wearing
    // time below.
    SimulatedHearingAids.changed()

    val usage = ServiceFactoryKT.getByType<UsageServiceKT>(ServiceTypeKT.Usage)!!
    (usage.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        println("usage: left ${it.leftData?.secondsSinceLastReset} s right ${it.rightData?.secondsSinceLastReset} s since ${it.leftData?.lastResetDate}")
    }
    show("usage subscribe", usage.subscribe(system, object : IUsageEventsDelegateKT {
        override fun onUsageChanged(newUsageInfoKT: UsageInfoKT?) = println(
            "  onUsageChanged: left ${newUsageInfoKT?.leftData?.secondsSinceLastReset} s right ${newUsageInfoKT?.rightData?.secondsSinceLastReset} s")
    }))
    // 7260 seconds is written as the left aid's wearing time, after the usage delegate is
    // subscribed.
    SimulatedHearingAids.aid("L-100").wearingSeconds = 7260 // the left aid is worn a while longer
    SimulatedHearingAids.changed()

    val callControl = ServiceFactoryKT.getByType<CallControlServiceKT>(ServiceTypeKT.CallControl)!!
    (callControl.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        println("call control: left ${it.leftData?.state} right ${it.rightData?.state}")
    }
    show("call control subscribe", callControl.subscribe(system, object : ICallControlEventsDelegateKT {
        override fun onStateChanged(newCallControlInfoKT: CallControlInfoKT?) = println(
            "  call control onStateChanged: left ${newCallControlInfoKT?.leftData?.state} right ${newCallControlInfoKT?.rightData?.state}")
    }))
    // Enable and disable run back to back, so if both succeed the aids are left with call control
    // disabled.
    show("call control enable", callControl.set(system, true))
    show("call control disable", callControl.set(system, false))

    val doubleTap = ServiceFactoryKT.getByType<DoubleTapControlServiceKT>(ServiceTypeKT.DoubleTapControl)!!
    show("double tap supported", doubleTap.isSupported(system))
    (doubleTap.getInfo(system) as? SuspendableResultKT.Success)?.data?.let {
        // Each side prints as assigned function/state.
        println("double tap: left ${it.leftData?.assignedFunction}/${it.leftData?.state} right ${it.rightData?.assignedFunction}/${it.rightData?.state}")
    }
    show("double tap subscribe", doubleTap.subscribe(system, object : IDoubleTapControlEventsDelegateKT {
        override fun onStateChanged(newTapControlInfoKT: DoubleTapControlInfoKT?) = println(
            "  double tap onStateChanged: left ${newTapControlInfoKT?.leftData?.assignedFunction}/${newTapControlInfoKT?.leftData?.state}" +
                " right ${newTapControlInfoKT?.rightData?.assignedFunction}/${newTapControlInfoKT?.rightData?.state}")
    }))
    // The tap function is set on the left side only.
    show("set left tap function", doubleTap.setTapFunction(system, DoubleTapControlFunctionKT.VOICEASSISTANT, DeviceSideKt.Left))
    // The sensitivity is set on the right side only, to DoubleTapControlStateKT.HIGH.
    show("set right sensitivity", doubleTap.setSensitivity(system, DoubleTapControlStateKT.HIGH, DeviceSideKt.Right))

    // All four services unsubscribe here, after their last set call.
    battery.unsubscribe(); usage.unsubscribe(); callControl.unsubscribe(); doubleTap.unsubscribe()
}
