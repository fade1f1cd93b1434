/*
 * UTSJSONObject whose success, fail and complete callbacks are nullable UTSCallback fields.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StopDiscoveryOptionsJSONObject : UTSJSONObject() {
	var complete : UTSCallback? = null
	var fail : UTSCallback? = null
	var success : UTSCallback? = null
}
