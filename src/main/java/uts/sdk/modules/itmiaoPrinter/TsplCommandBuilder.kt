/*
 * Turns multi-line TSPL text into the bytes a printer receives. buildTsplCommand splits on LF,
 * drops a trailing CR and skips blank lines, then writes each line in GBK followed by CR LF. For
 * BITMAP lines it decodes the last comma field with hexToBytes instead of encoding that field as
 * text.
 */
package uts.sdk.modules.itmiaoPrinter

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * TSPL 指令构建工具
 * 文本指令按 GBK 编码，每行以 CR LF 结尾；BITMAP 行最后一个字段为图片数据的十六进制文本，按原始字节发送。
 */
object TsplCommandBuilder {

	private val GBK: Charset = Charset.forName("GBK")
	private val CRLF = byteArrayOf(0x0D, 0x0A)

	/** 字节转十六进制文本（大写，无分隔符） */
	fun bytesToHex(bytes: ByteArray): String {
		return bytes.joinToString("") { "%02X".format(it) }
	}

	/** 十六进制文本转字节，每两个字符一个字节；格式不正确时抛出异常 */
	fun hexToBytes(hex: String): ByteArray {
		if (hex.length % 2 != 0) {
			throw IllegalArgumentException("十六进制文本长度必须为偶数: ${hex.length}")
		}
		return ByteArray(hex.length / 2) { i ->
			val high = Character.digit(hex[i * 2], 16)
			val low = Character.digit(hex[i * 2 + 1], 16)
			if (high < 0 || low < 0) {
				throw IllegalArgumentException("非法的十六进制字符: " + hex.substring(i * 2, i * 2 + 2))
			}
			((high shl 4) or low).toByte()
		}
	}

	/**
	 * 解析结构化 TSPL 命令（每行一条，含 BITMAP 图片命令）
	 * BITMAP x,y,widthBytes,height,mode,<hex> 的 <hex> 字段转为原始字节
	 */
	fun buildTsplCommand(commands: String): ByteArray {
		val out = ByteArrayOutputStream()
		for (rawLine in commands.split("\n")) {
			val line = rawLine.trimEnd('\r')
			if (line.isBlank()) continue
			if (line.startsWith("BITMAP ")) {
				val head = line.substringBeforeLast(',') + ","
				out.write(head.toByteArray(GBK))
				// For BITMAP 10,10,1,2,0,FF81 this writes the text up to and including the last
				// comma, then the two raw bytes FF and 81.
				out.write(hexToBytes(line.substringAfterLast(',').trim()))
			} else {
				out.write(line.toByteArray(GBK))
			}
			out.write(CRLF)
		}
		return out.toByteArray()
	}
}
