/*
 * Reports the connection status of one device: required id and state strings, plus an optional
 * reason.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PrinterConnectionState (

    @JsonNotNull
    open var deviceId: String,

    @JsonNotNull
    open var state: String,

    open var reason: String? = null,

): UTSObject()
