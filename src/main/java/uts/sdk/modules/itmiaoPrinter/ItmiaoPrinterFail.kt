/*
 * The error contract for callbacks is an IUniError with a mutable Number errCode.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uniapp.IUniError

internal typealias ErrorCode = Number

interface ItmiaoPrinterFail : IUniError {
    override var errCode: Number
}
