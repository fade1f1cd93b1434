/*
 * Wraps each state change in a PrinterConnectionState and passes it to every entry in
 * stateCallbacks.
 */
package uts.sdk.modules.itmiaoPrinter

open class StateChangedListenerImpl : StateChangedListener {

	override fun onStateChanged(state: String, reason: String?) {
		val ev = PrinterConnectionState("", state, reason)
		stateCallbacks.forEach { cb -> cb.invoke(ev) }
	}
}
