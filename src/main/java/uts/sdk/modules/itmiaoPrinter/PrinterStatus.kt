/*
 * Carries a printer status result; every field is optional and defaults to null.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSObject

open class PrinterStatus(
	open var statusByte: Number? = null,
	open var outOfPaper: Boolean? = null,
	open var coverOpen: Boolean? = null,
	open var overheated: Boolean? = null,
	open var printing: Boolean? = null,
	open var model: String? = null,
	open var raw: String? = null
) : UTSObject()
