/*
 * Builds an error from a code alone, taking the subject from UniErrorSubject and the message from
 * getErrorMessage.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uniapp.UniError

internal open class ItmiaoPrinterFailImpl (errCode: Number) : UniError(), ItmiaoPrinterFail {

    open override var errCode: Number = 0

    init {
        this.errSubject = UniErrorSubject
        // This replaces the 0 initializer, because errCode's initializer runs before this init
        // block.
        this.errCode = errCode
        this.errMsg = getErrorMessage(errCode)
    }
}
