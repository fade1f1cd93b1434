package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * JSON-object form of QueryStatusOptions, with the callbacks held as UTSCallback.
 */
open class QueryStatusOptionsJSONObject : UTSJSONObject() {
	open var type: String? = null
	open var timeout: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
