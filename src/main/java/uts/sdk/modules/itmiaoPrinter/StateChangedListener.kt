/*
 * Callback that receives a connection state string and an optional reason.
 */
package uts.sdk.modules.itmiaoPrinter

/**
 * 连接状态变更回调。
 */
interface StateChangedListener {
	fun onStateChanged(state: String, reason: String?)
}
