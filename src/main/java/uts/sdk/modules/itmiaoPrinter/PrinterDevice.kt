/*
 * Holds one printer device's fields as a UTS data object.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * deviceId and name are marked non-null; the other four default to null.
 */
open class PrinterDevice(
	@JsonNotNull open var deviceId: String,
	@JsonNotNull open var name: String,
	open var rssi: Number? = null,
	open var deviceType: String? = null,
	/** 是否支持经典蓝牙 SPP（Serial Port Profile） */
	open var supportsSpp: Boolean? = null,
	/** 设备厂商标识 */
	open var vendor: String? = null
) : UTSObject()
