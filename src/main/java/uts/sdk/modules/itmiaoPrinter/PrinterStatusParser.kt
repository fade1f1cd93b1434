package uts.sdk.modules.itmiaoPrinter

import android.util.Log

/**
 * 打印机状态数据解析器
 * 实时状态查询: bit0=CoverOpen, bit1=NoPaper, bit2=Overheated, bit3=Printing
 * 块数据(Document)查询: 返回含 MODEL: 前缀的字符串
 */

object PrinterStatusParser {

	private const val TAG = "ItmiaoStatus"

	/**
	 * 解析实时状态字节（单字节，bit0-3）
	 * @param statusByte 响应字节
	 * @return 状态 Map
	 */
	fun parseRealtimeStatus(statusByte: Int): Map<String, Any?> {
		// Each flag tests one bit, and several can be set together: 0x03 gives coverOpen and
		// outOfPaper both true.
		val result = mutableMapOf<String, Any?>(
			"statusByte" to statusByte,
			"coverOpen" to (statusByte and 0x01 != 0),
			"outOfPaper" to (statusByte and 0x02 != 0),
			"overheated" to (statusByte and 0x04 != 0),
			"printing" to (statusByte and 0x08 != 0),
			"raw" to TsplCommandBuilder.bytesToHex(byteArrayOf(statusByte.toByte()))
		)
		Log.d(TAG, "parseRealtimeStatus: byte=0x${String.format("%02X", statusByte)}, ${result}")
		return result
	}

	/**
	 * 解析块数据响应（ASCII 字符串，含 MODEL: 前缀）
	 * @param response 原始响应字节数组
	 * @return 型号字符串，解析失败返回 null
	 */
	fun parseBlockResponse(response: ByteArray): String? {
		return try {
			val text = String(response, Charsets.US_ASCII).trim()
			Log.d(TAG, "parseBlockResponse: response=$text")

			// 格式: "MODEL:xxx\r\n" 或类似
			if (text.contains("MODEL:")) {
				// Takes the text after the first MODEL: and trims it, so "MODEL:X1\r\n" gives
				// "X1". An empty model gives null.
				val modelPart = text.substringAfter("MODEL:").trim()
				if (modelPart.isNotEmpty()) modelPart else null
			} else {
				// 无 MODEL: 前缀时返回整段文本
				text.takeIf { it.isNotEmpty() }
			}
		} catch (e: Exception) {
			Log.w(TAG, "parseBlockResponse 异常: ${e.message}")
			null
		}
	}

	/**
	 * 状态字节转错误码
	 * @param statusByte 状态字节
	 * @return 错误码，无错误返回 0
	 */
	fun getErrorCode(statusByte: Int): Int {
		// Bits are checked from lowest to highest, so only one code is returned: 0x03 yields the
		// cover-open code. Bit3 (printing) never counts as an error.
		return when {
			statusByte and 0x01 != 0 -> ERR_PRINTER_COVER_OPEN   // 盖子打开
			statusByte and 0x02 != 0 -> ERR_PRINTER_NO_PAPER   // 缺纸
			statusByte and 0x04 != 0 -> ERR_PRINTER_OVERHEAT   // 过热
			else -> 0
		}
	}

}
