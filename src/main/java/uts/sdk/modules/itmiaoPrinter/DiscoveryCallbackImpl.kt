/*
 * Turns Bluetooth scan reports into PrinterDevice entries for a caller's DiscoveryOptions.
 * onDeviceFound filters out repeated addresses through the passed-in foundAddresses map, appends
 * new devices to foundDevices and notifies listeners. onComplete later delivers that accumulated
 * list to success, then complete.
 */
package uts.sdk.modules.itmiaoPrinter

import android.bluetooth.BluetoothDevice
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

/**
 * Default implementation of DiscoveryCallback that collects devices and dispatches results.
 */
internal open class DiscoveryCallbackImpl (

    open var options: DiscoveryOptions,

    open var foundDevices: UTSArray<PrinterDevice>,

    open var foundAddresses: Map<String, Boolean>,

): DiscoveryCallback {

    override fun onDeviceFound(device: BluetoothDevice, rssi: Int, isClassic: Boolean) {
        val address: String = device.address
        // The first report of an address wins, so later reports with a new RSSI or name are
        // dropped.
        if (foundAddresses.has(address)) {
            return
        }
        foundAddresses.set(address, true)
        // A null Bluetooth name becomes an empty string, and isClassic picks the type "classic" or
        // "ble".
        val printerDevice = PrinterDevice(
            address,
            device.name ?: "",
            rssi,
            if (isClassic) "classic" else "ble",
            isClassic
        )
        foundDevices.push(printerDevice)
        // discoveryDeviceFoundCallback fires before options.onDeviceFound for each new device.
        val callback = discoveryDeviceFoundCallback
        if (callback != null) {
            callback(printerDevice)
        }
        options.onDeviceFound?.invoke(printerDevice)
    }

    override fun onComplete(devices: List<BluetoothDevice>) {
        // The result is built from foundDevices, not from the devices argument, so only
        // deduplicated entries are reported.
        val result = DiscoveryResult(devices = this.foundDevices)
        val success = this.options.success
        if (success != null) {
            success(result)
        }
        val complete = this.options.complete
        if (complete != null) {
            complete(result)
        }
    }
}
