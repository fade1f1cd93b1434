/*
 * The init outcome: a required version string plus Bluetooth support and enabled flags, both
 * defaulting to false when omitted.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InitResult (

    @JsonNotNull
    open var version: String,

    @JsonNotNull
    open var bluetoothSupported: Boolean = false,

    @JsonNotNull
    open var isBluetoothEnabled: Boolean = false,

): UTSObject()
