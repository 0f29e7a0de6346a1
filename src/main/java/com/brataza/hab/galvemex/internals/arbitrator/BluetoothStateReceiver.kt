/*
 * Forwards the new state carried by each Bluetooth state broadcast to a callback.
 */
package com.brataza.hab.galvemex.internals.arbitrator

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands the new Bluetooth adapter state of each state change to onStateChanged. */
internal class BluetoothStateReceiver(private val onStateChanged: (Int) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, so the callback always receives an
        // Int.
        onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
    }
}
