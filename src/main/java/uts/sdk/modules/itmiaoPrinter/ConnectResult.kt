/*
 * Carries a connect outcome: the device id and the connected mode, both marked JsonNotNull.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ConnectResult (

    @JsonNotNull
    open var deviceId: String,

    @JsonNotNull
    open var connectedMode: String,

): UTSObject()
