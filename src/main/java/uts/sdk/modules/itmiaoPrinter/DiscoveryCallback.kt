package uts.sdk.modules.itmiaoPrinter

import android.bluetooth.BluetoothDevice

/**
 * Discovery callback interface for internal use.
 */
interface DiscoveryCallback {

    /**
     * isClassic separates classic Bluetooth results from BLE ones.
     */
    fun onDeviceFound(device: BluetoothDevice, rssi: Int, isClassic: Boolean)

    fun onComplete(devices: List<BluetoothDevice>)
}
