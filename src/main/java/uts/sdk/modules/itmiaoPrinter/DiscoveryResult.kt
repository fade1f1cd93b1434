/*
 * Wraps the discovered device list; DiscoveryCallbackImpl passes its foundDevices array here.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DiscoveryResult (

    @JsonNotNull
    open var devices: UTSArray<PrinterDevice>,

): UTSObject()
