/*
 * Reports a successful print send; only bytesSent is required, and the other fields default to
 * null.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * SendCallbackImpl fills every field and passes bytesSent as an Int.
 */
open class SendResult(
	/** 成功发送的字节数 */
	@JsonNotNull
	open var bytesSent: Number,
	/** ack 响应内容 */
	open var ackResponse: String? = null,
	/** 实际生效的通信模式 */
	open var effectiveMode: String? = null,
	/** 是否支持一票一控 */
	open var supportsControl: Boolean? = null,
	/** 是否支持运行时状态查询 */
	open var supportsStatusQuery: Boolean? = null,
	/** 发送前状态检查结果 */
	open var statusBefore: String? = null
) : UTSObject()
