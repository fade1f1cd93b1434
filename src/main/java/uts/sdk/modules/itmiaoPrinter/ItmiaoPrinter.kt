/*
 * Bridges a JS-facing plugin to Bluetooth label printers on Android. It scans for classic and BLE
 * devices, connects through an SPP or BLE manager (with SPP-then-BLE fallback), and probes the
 * printer's query support once per connection. It then routes each print job by the cached probe
 * result. Blocking connect, send, probe and query work runs on one single-thread executor, and
 * results are posted to the main thread. `currentMode` selects the active manager and the
 * capability flags link probing to sending. `init` must precede `connect`, which must precede
 * sending or querying.
 */
package uts.sdk.modules.itmiaoPrinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * Owns the scan state, the active connection mode and the probe results; one instance serves a
 * single printer connection at a time.
 */
class ItmiaoPrinter(private val context: Context) {

	private val TAG = "ItmiaoPrinter"

	/**
	 * Resolved on first use; it stays null when the system has no BluetoothManager, and every
	 * Bluetooth call here checks for that null first.
	 */
	private val adapter: BluetoothAdapter? by lazy {
		val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
		bm?.adapter
	}
	/**
	 * A single worker serialises connect, probe, send, query and disconnect. Their writes and
	 * response reads on the shared link therefore never interleave, and tasks run in the order
	 * they were queued.
	 */
	private val executor: ExecutorService = Executors.newSingleThreadExecutor()
	/**
	 * Every asynchronous callback result is posted through this handler, so listeners run on the
	 * main thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	// 双连接管理器
	private val sppManager = SppBluetoothManager(context)
	private val bleManager = BleBluetoothManager(context)

	// 当前连接模式
	@Volatile
	private var currentMode: String = "none" // none | spp | ble

	/**
	 * Only `init` sets this; `connect` refuses to run while it is false.
	 */
	@Volatile
	private var initialized: Boolean = false

	@Volatile
	private var debug: Boolean = false

	/**
	 * Used only when `connect` is called with "auto". If it is itself "auto", the SPP-then-BLE
	 * fallback branch runs.
	 */
	@Volatile
	private var preferredMode: String = "auto"

	// 连接状态回调
	@Volatile
	private var stateChangedCallback: StateChangedListener? = null

	// 当前连接设备地址
	@Volatile
	private var currentDeviceId: String? = null

	// ========== 打印机能力探测结果 ==========
	// 探测在连接成功后自动执行一次。
	@Volatile
	private var supportsControl: Boolean = false

	/**
	 * Set only by the ESC ! ? probe, and only when `supportsControl` stayed false. The probe
	 * therefore never leaves both flags true.
	 */
	@Volatile
	private var supportsStatusQuery: Boolean = false

	/**
	 * Cleared when a probe starts and on disconnect, and set once the probe task has finished.
	 */
	@Volatile
	private var capabilityDetected: Boolean = false

	// 蓝牙扫描相关
	private val scanHandler = Handler(Looper.getMainLooper())
	/**
	 * Guards against overlapping scans; it is cleared only by `stopDiscoveryInternal`.
	 */
	@Volatile
	private var isScanning: Boolean = false
	/**
	 * Keyed by MAC address so a device heard repeatedly, or over both radios, is kept once.
	 */
	private val foundDevices = mutableMapOf<String, BluetoothDevice>()

	private var classicReceiver: BroadcastReceiver? = null
	private var bleScanCallback: android.bluetooth.le.ScanCallback? = null
	@Volatile
	private var discoveryCallback: DiscoveryCallback? = null

	/**
	 * Both managers forward state changes to whichever listener is set when the event fires, so a
	 * listener registered later still receives events.
	 */
	init {
		sppManager.setStateListener { state, reason ->
			log("连接状态变化: state=$state, reason=$reason")
			stateChangedCallback?.let { cb ->
				mainHandler.post { cb.onStateChanged(state, reason) }
			}
		}
		bleManager.setStateListener { state, reason ->
			log("连接状态变化: state=$state, reason=$reason")
			stateChangedCallback?.let { cb ->
				mainHandler.post { cb.onStateChanged(state, reason) }
			}
		}
	}

	private fun log(msg: String) {
		if (debug) Log.d(TAG, msg)
	}

	// ================== 初始化 ==================

	fun init(debug: Boolean, preferredMode: String): UTSJSONObject {
		this.debug = debug
		this.preferredMode = preferredMode
		this.initialized = true
		val supported = adapter != null
		val enabled = adapter?.isEnabled == true
		log("init: bluetoothSupported=$supported, isBluetoothEnabled=$enabled, preferredMode=$preferredMode")
		val result = UTSJSONObject()
		result.set("version", "1.0.0")
		result.set("bluetoothSupported", supported)
		result.set("isBluetoothEnabled", enabled)
		return result
	}

	// ================== 蓝牙扫描 ==================

	fun startDiscovery(mode: String, namePrefixes: List<String>, timeoutMs: Int, callback: DiscoveryCallback) {
		// A second request during a scan completes at once with an empty list and leaves the
		// running scan alone.
		if (isScanning) {
			log("startDiscovery: 扫描进行中")
			callback.onComplete(emptyList())
			return
		}
		val ad = adapter
		if (ad == null || !ad.isEnabled) {
			log("startDiscovery: 蓝牙不可用")
			callback.onComplete(emptyList())
			return
		}
		isScanning = true
		foundDevices.clear()
		discoveryCallback = callback

		// The timeout stops scanning and then reports everything collected. `stopDiscovery`
		// removes this pending task, so an early stop means `onComplete` is not called.
		scanHandler.postDelayed({
			stopDiscoveryInternal()
			mainHandler.post { callback.onComplete(foundDevices.values.toList()) }
		}, timeoutMs.toLong())

		// "all" starts both scans; any other mode value starts none, and the timeout still reports
		// an empty list.
		if (mode == "classic" || mode == "all") {
			startClassicDiscovery(ad, namePrefixes)
		}
		if (mode == "ble" || mode == "all") {
			startBleDiscovery(ad, namePrefixes)
		}
		log("startDiscovery: 开始扫描 (mode=$mode, timeout=${timeoutMs}ms)")
	}

	@SuppressLint("MissingPermission")
	private fun startClassicDiscovery(adapter: BluetoothAdapter, namePrefixes: List<String>) {
		classicReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				when (intent.action) {
					BluetoothDevice.ACTION_FOUND -> {
						// API 33 added the typed `getParcelableExtra`; older releases need the
						// deprecated untyped form.
						val device: BluetoothDevice? = if (android.os.Build.VERSION.SDK_INT >= 33) {
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
						} else {
							@Suppress("DEPRECATION")
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
						}
						// A missing RSSI extra yields Short.MIN_VALUE, so such devices report
						// -32768.
						val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
						if (device != null) {
							onDeviceFoundInternal(device, rssi.toInt(), true, namePrefixes)
						}
					}
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> log("经典蓝牙扫描完成")
				}
			}
		}
		// The receiver is registered before discovery starts so that early ACTION_FOUND broadcasts
		// are not lost.
		context.registerReceiver(classicReceiver, IntentFilter().apply {
			addAction(BluetoothDevice.ACTION_FOUND)
			addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
		})
		try {
			@Suppress("MissingPermission")
			adapter.startDiscovery()
		} catch (e: Exception) {
			log("startClassicDiscovery 异常: " + e.message)
		}
	}

	private fun startBleDiscovery(adapter: BluetoothAdapter, namePrefixes: List<String>) {
		val scanner = adapter.bluetoothLeScanner
		if (scanner == null) {
			log("startBleDiscovery: bluetoothLeScanner 不可用")
			return
		}
		bleScanCallback = object : android.bluetooth.le.ScanCallback() {
			override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
				val device = result.getDevice()
				val rssi = result.getRssi()
				if (device != null) {
					onDeviceFoundInternal(device, rssi, false, namePrefixes)
				}
			}
		}
		try {
			@Suppress("MissingPermission")
			scanner.startScan(bleScanCallback)
		} catch (e: Exception) {
			log("startBleDiscovery 异常: " + e.message)
		}
	}

	@SuppressLint("MissingPermission")
	private fun onDeviceFoundInternal(device: BluetoothDevice, rssi: Int, isClassic: Boolean, namePrefixes: List<String>) {
		// Devices without a name are dropped even when no prefix filter is given.
		val name = device.getName() ?: return
		if (namePrefixes.isNotEmpty()) {
			// Prefix matching ignores case: with prefixes ["QR"], a device named "qr-588" passes
			// and "XP-58" is dropped.
			if (namePrefixes.none { name.startsWith(it, true) }) return
		}
		// The first sighting wins, so a printer seen by classic scan and then by BLE is reported
		// once, with isClassic=true.
		if (foundDevices.containsKey(device.address)) return
		foundDevices[device.address] = device
		log("发现设备: name=$name, address=${device.getAddress()}, rssi=$rssi, classic=$isClassic")
		discoveryCallback?.let { cb ->
			mainHandler.post { cb.onDeviceFound(device, rssi, isClassic) }
		}
	}

	fun stopDiscovery() {
		stopDiscoveryInternal()
	}

	@SuppressLint("MissingPermission")
	private fun stopDiscoveryInternal() {
		// Makes stopping idempotent, so the timeout task and an explicit `stopDiscovery` can both
		// call it.
		if (!isScanning) return
		isScanning = false
		// Removes the pending timeout task so it cannot fire after a manual stop.
		scanHandler.removeCallbacksAndMessages(null)
		val ad = adapter
		if (ad != null) {
			try { ad.cancelDiscovery() } catch (e: Exception) { log("cancelDiscovery 异常: ${e.message}") }
			try {
				val scanner = ad.bluetoothLeScanner
				// Exceptions from stopping the BLE scan are logged and swallowed so that the
				// receiver below is still unregistered.
				if (scanner != null) scanner.stopScan(bleScanCallback)
			} catch (e: Exception) { log("stopScan 异常: ${e.message}") }
		}
		classicReceiver?.let { r ->
			try { context.unregisterReceiver(r) } catch (e: Exception) { log("unregisterReceiver 异常: ${e.message}") }
		}
		classicReceiver = null
		bleScanCallback = null
		log("扫描已停止")
	}

	/**
	 * Returns null when there is no adapter or the address is rejected.
	 */
	fun getRemoteDevice(address: String): BluetoothDevice? {
		return try {
			@Suppress("MissingPermission")
			adapter?.getRemoteDevice(address)
		} catch (e: Exception) {
			log("getRemoteDevice 异常: ${e.message}")
			null
		}
	}

	// ================== 连接 ==================

	@SuppressLint("MissingPermission")
	fun connect(device: BluetoothDevice, mode: String, timeoutMs: Int, callback: ConnectCallback) {
		// These checks run on the caller's thread and fail synchronously; later outcomes arrive
		// via the main handler.
		if (!initialized) {
			callback.onFail(ERR_NOT_INITIALIZED, "未初始化")
			return
		}
		if (adapter == null || adapter?.isEnabled != true) {
			callback.onFail(ERR_BLUETOOTH_NOT_ENABLED, "蓝牙未开启")
			return
		}
		executor.execute {
			try {
				// auto 时使用 init 设定的首选模式（默认 auto）
				val effectiveMode = if (mode == "auto") preferredMode else mode
				val timeout = timeoutMs.toLong()
				when (effectiveMode) {
				"spp" -> {
					if (sppManager.connect(device, timeout)) {
						// `currentMode` must be set before `detectCapabilities`, because the probe
						// finds its manager through `currentManager()`.
						currentMode = "spp"
						currentDeviceId = device.address
						// This only queues the probe on the same executor. It runs after this
						// connect task returns, so the success callback can arrive before the
						// probe results exist.
						detectCapabilities() // 连接成功后立即探测能力
						mainHandler.post { callback.onSuccess(device.address, "spp") }
					} else {
						mainHandler.post { callback.onFail(ERR_CONNECTION_FAILED, "SPP 连接失败") }
					}
				}
				"ble" -> {
					if (bleManager.connect(device, timeout)) {
						currentMode = "ble"
						currentDeviceId = device.address
						detectCapabilities() // 连接成功后立即探测能力
						mainHandler.post { callback.onSuccess(device.address, "ble") }
					} else {
						mainHandler.post { callback.onFail(ERR_CONNECTION_FAILED, "BLE 连接失败") }
					}
				}
				"auto" -> {
					// 自动模式：优先 SPP，失败再 BLE
					log("auto 模式：尝试 SPP 连接")
					// Each attempt receives the same timeout value, so a full fallback can wait
					// for two timeouts in sequence.
					if (sppManager.connect(device, timeout)) {
						currentMode = "spp"
						currentDeviceId = device.address
						detectCapabilities() // 连接成功后立即探测能力
						mainHandler.post { callback.onSuccess(device.address, "spp") }
					} else {
						log("SPP 失败，降级 BLE 连接")
						if (bleManager.connect(device, timeout)) {
							currentMode = "ble"
							currentDeviceId = device.address
							detectCapabilities() // 连接成功后立即探测能力
							mainHandler.post { callback.onSuccess(device.address, "ble") }
						} else {
							mainHandler.post { callback.onFail(ERR_CONNECTION_FAILED, "SPP 和 BLE 均连接失败") }
						}
					}
				}
				else -> mainHandler.post { callback.onFail(ERR_CONNECTION_FAILED, "不支持的连接模式: $effectiveMode") }
			}
			} catch (e: Exception) {
				// Any exception from either manager becomes ERR_UNKNOWN rather than
				// ERR_CONNECTION_FAILED.
				Log.e(TAG, "connect 异常: " + e.message, e)
				mainHandler.post { callback.onFail(ERR_UNKNOWN, "连接异常: " + e.message) }
			}
		}
	}

	fun disconnect() {
		// Queued behind any pending sends, which therefore still use the old connection. State is
		// reset even when no mode was active.
		executor.execute {
			when (currentMode) {
				"spp" -> sppManager.disconnect()
				"ble" -> bleManager.disconnect()
			}
			currentMode = "none"
			currentDeviceId = null
			supportsControl = false
			supportsStatusQuery = false
			capabilityDetected = false
		}
	}

	/**
	 * Delegates to the active manager, so a link that dropped reports false even though
	 * `currentMode` is unchanged.
	 */
	fun isConnected(): Boolean {
		return when (currentMode) {
			"spp" -> sppManager.isConnected()
			"ble" -> bleManager.isConnected()
			else -> false
		}
	}

	/** 获取当前活跃的连接管理器 */
	private fun currentManager(): BluetoothManagerBase? {
		return when (currentMode) {
			"spp" -> sppManager
			"ble" -> bleManager
			else -> null
		}
	}

	// ================== 数据发送 ==================

	/**
	 * 核心发送方法
	 * @param data 要发送的字节数据
	 * @param mode 发送模式: auto / control / normal
	 * @param checkStatusBefore 仅 normal 模式下有效，是否在同一连接内发送前状态检查
	 * @param timeoutMs control 模式等待阻塞查询响应的超时时间
	 * @param callback 发送结果回调
	 */
	fun sendPrintData(data: ByteArray, mode: String, checkStatusBefore: Boolean, timeoutMs: Int, callback: SendCallback) {
		// The manager is captured now; the queued task keeps using it even if the mode changes
		// before it runs.
		val manager = currentManager()
		if (manager == null) {
			callback.onFail(ERR_NOT_CONNECTED, "未连接打印机")
			return
		}

		// mode 路由决策
		val effectiveMode = when (mode) {
			"control" -> "control"
			"normal" -> if (checkStatusBefore && supportsStatusQuery) "normal_status" else "normal"
			"auto" -> {
				// Routing uses the flags as they stand at call time. Example: after a probe found
				// only status support, "auto" becomes "normal_status"; before any probe has
				// finished, it becomes "normal".
				if (supportsControl) "control"
				else if (supportsStatusQuery) "normal_status"
				else "normal"
			}
			else -> "normal"
		}

		Log.i(TAG, "sendPrintData: 数据长度=${data.size} 字节, mode=${mode}, effectiveMode=${effectiveMode}, 能力探测: control=${supportsControl}, statusQuery=${supportsStatusQuery}, 连接模式=${currentMode}")
		// Logs at most the first 64 bytes; an empty payload gives an empty preview.
		val preview = data.copyOfRange(0, minOf(64, data.size))
		val hexPreview = TsplCommandBuilder.bytesToHex(preview)
		Log.i(TAG, "sendPrintData: 数据头 ${preview.size} 字节 hex=$hexPreview")

		executor.execute {
			// normal + 状态检查（在同一连接内：发送前状态检查 → 发送打印数据）
			var beforeStatus: String? = null
			if (effectiveMode == "normal_status") {
				// Uses a fixed 1500 ms wait rather than the caller's timeoutMs.
				val statusResult = checkPrinterStatusInternal(manager, 1500L)
				val errCode = statusResult.first
				val errMsg = statusResult.second
				val statusByte = statusResult.third
				// Formats the status byte as two hex digits, e.g. status 0x20 with message m gives
				// "0x20=m".
				beforeStatus = "0x${"%02X".format(statusByte)}=$errMsg"
				// Any non-zero code aborts before the print data is written.
				if (errCode != 0) {
					Log.w(TAG, "sendPrintData: 发送前状态检查失败 errCode=$errCode, msg=$errMsg")
					mainHandler.post { callback.onFail(errCode, errMsg) }
					return@execute
				}
				Log.i(TAG, "sendPrintData: 发送前状态检查通过 ($beforeStatus)")
			}

			// 发送打印数据
			val sent = manager.write(data)
			Log.i(TAG, "sendPrintData: write 返回 sent=$sent (期望=${data.size})")
			if (sent < 0) {
				mainHandler.post { callback.onFail(ERR_SEND_FAILED, "发送数据失败") }
				return@execute
			}

			when (effectiveMode) {
				"control" -> {
					// control 模式：发送阻塞查询 ~!T，等待响应
					val blockQuerySent = manager.write(BluetoothManagerBase.BLOCK_QUERY_MODEL)
					if (blockQuerySent < 0) {
						mainHandler.post { callback.onFail(ERR_SEND_FAILED, "发送阻塞查询失败") }
						return@execute
					}
					// A null result means no reply arrived within timeoutMs.
					val response = manager.readResponse(timeoutMs.toLong())
					if (response == null) {
						// 无响应视为失败
						mainHandler.post {
							callback.onFail(
								ERR_PRINTER_NO_RESPONSE,
								"打印机无响应（可能缓冲区溢出或未出票）"
							)
						}
						return@execute
					}
					// The reply is decoded as ASCII and trimmed before being returned as the
					// response string.
					val responseStr = String(response, Charsets.US_ASCII).trim()
					log("收到阻塞查询响应: $responseStr")
					mainHandler.post {
						callback.onSuccess(sent, responseStr, effectiveMode, supportsControl, supportsStatusQuery, beforeStatus)
					}
				}

				else -> {
					// normal / normal_status：直接返回成功
					Log.i(TAG, "sendPrintData: 普通模式发送完成，返回成功")
					mainHandler.post {
						callback.onSuccess(sent, null, effectiveMode, supportsControl, supportsStatusQuery, beforeStatus)
					}
				}
			}
		}
	}

	/**
	 * 发送前内部状态检查（在同一连接内使用，不断开重连）
	 * 发送 ESC ! ? 查询指令并解析响应
	 * @return Triple<errCode, errMsg, statusByte>
	 */
	private fun checkPrinterStatusInternal(manager: BluetoothManagerBase, timeoutMs: Long): Triple<Int, String, Int> {
		// Any exception is turned into an ERR_UNKNOWN triple, so the caller always gets a result.
		try {
			val sent = manager.write(BluetoothManagerBase.REALTIME_STATUS_QUERY)
			if (sent < 0) {
				return Triple(ERR_SEND_FAILED, "发送状态查询指令失败", 0x00)
			}
			val response = manager.readResponse(timeoutMs)
			if (response == null || response.isEmpty()) {
				return Triple(ERR_PRINTER_NO_RESPONSE, "打印机状态查询无响应", 0x00)
			}
			// Only the first reply byte is used, masked to 0..255; a byte read as -128 becomes 128
			// (0x80).
			val statusByte = response[0].toInt() and 0xFF
			val errCode = PrinterStatusParser.getErrorCode(statusByte)
			// Codes other than the three mapped ones keep the message "正常".
			val errMsg = when (errCode) {
				ERR_PRINTER_NO_PAPER -> "打印机缺纸"
				ERR_PRINTER_COVER_OPEN -> "打印机盖打开"
				ERR_PRINTER_OVERHEAT -> "打印机过热"
				else -> "正常"
			}
			Log.i(TAG, "checkPrinterStatusInternal: statusByte=0x${"%02X".format(statusByte)}, errCode=$errCode, msg=$errMsg")
			return Triple(errCode, errMsg, statusByte)
		} catch (e: Exception) {
			Log.w(TAG, "checkPrinterStatusInternal 异常: ${e.message}")
			return Triple(ERR_UNKNOWN, "状态查询异常: ${e.message}", 0x00)
		}
	}

	/**
	 * 打印机能力探测
	 * 在连接成功后自动执行一次。先发送 ~!T，不支持时再发送 ESC ! ?，根据是否有响应确定能力。
	 * 这样打印流程中无需每次都做能力探测，直接使用缓存结果。
	 */
	private fun detectCapabilities() {
		// Returns without probing when no manager is active. The flags are cleared on the caller's
		// thread before the probe is queued, so sends routed meanwhile see no capabilities.
		val manager = currentManager() ?: return
		capabilityDetected = false
		supportsControl = false
		supportsStatusQuery = false

		executor.execute {
			Log.i(TAG, "===== 开始打印机能力探测 =====")

			// 探测 ~!T（一票一控）
			try {
				val sent = manager.write(BluetoothManagerBase.BLOCK_QUERY_MODEL)
				Log.i(TAG, "能力探测: ~!T 发送结果=$sent")
				// A write returning 0 skips this probe, whereas the send path fails only on
				// negative returns.
				if (sent > 0) {
					// Any non-empty reply within 1500 ms counts as support; its content is not
					// checked.
					val response = manager.readResponse(1500L)
					if (response != null && response.isNotEmpty()) {
						val respStr = String(response, Charsets.US_ASCII).trim()
						Log.i(TAG, "能力探测: ~!T 响应=$respStr, 长度=${response.size}")
						supportsControl = true
						Log.i(TAG, "能力探测: ✓ 支持一票一控")
					} else {
						Log.i(TAG, "能力探测: ~!T 无响应，不支持一票一控")
					}
				}
			} catch (e: Exception) {
				Log.w(TAG, "能力探测: ~!T 异常: ${e.message}")
			}

			// 探测 ESC ! ?（实时状态查询）
			// 仅在不支持 ~!T 时探测
			if (!supportsControl) {
				try {
					val sent = manager.write(BluetoothManagerBase.REALTIME_STATUS_QUERY)
					Log.i(TAG, "能力探测: ESC ! ? 发送结果=$sent")
					if (sent > 0) {
						val response = manager.readResponse(800L)
						if (response != null && response.isNotEmpty()) {
							val statusByte = response[0].toInt() and 0xFF
							Log.i(TAG, "能力探测: ESC ! ? 响应长度=${response.size}, statusByte=0x${"%02X".format(statusByte)}")
							supportsStatusQuery = true
							Log.i(TAG, "能力探测: ✓ 支持实时状态查询")
						} else {
							Log.i(TAG, "能力探测: ESC ! ? 无响应，不支持状态查询")
						}
					}
				} catch (e: Exception) {
					Log.w(TAG, "能力探测: ESC ! ? 异常: ${e.message}")
				}
			}

			// Set even when both probes threw or got no reply, so it marks completion rather than
			// success.
			capabilityDetected = true
			Log.i(TAG, "===== 能力探测完成: supportsControl=$supportsControl, supportsStatusQuery=$supportsStatusQuery =====")
		}
	}

	// ================== 状态查询 ==================

	fun queryPrinterStatus(type: String, timeoutMs: Int, callback: QueryStatusCallback) {
		// Fails synchronously on the caller's thread when nothing is connected.
		val manager = currentManager()
		if (manager == null) {
			callback.onFail(ERR_NOT_CONNECTED, "未连接打印机")
			return
		}
		executor.execute {
			// Any type other than "block" sends the realtime status query.
			val query = if (type == "block") {
				BluetoothManagerBase.BLOCK_QUERY_MODEL
			} else {
				BluetoothManagerBase.REALTIME_STATUS_QUERY
			}
			val sent = manager.write(query)
			if (sent < 0) {
				mainHandler.post { callback.onFail(ERR_SEND_FAILED, "发送查询指令失败") }
				return@execute
			}
			val response = manager.readResponse(timeoutMs.toLong())
			// An empty reply is not a failure here; for the realtime type it yields a result of
			// raw="".
			if (response == null) {
				mainHandler.post { callback.onFail(ERR_PRINTER_NO_RESPONSE, "打印机无响应") }
				return@execute
			}
			val result = UTSJSONObject()
			if (type == "block") {
				val model = PrinterStatusParser.parseBlockResponse(response)
				// An unparseable model reply becomes an empty string, and the raw bytes are
				// included as hex.
				result.set("model", model ?: "")
				result.set("raw", TsplCommandBuilder.bytesToHex(response))
			} else {
				if (response.isNotEmpty()) {
					val statusByte = response[0].toInt() and 0xFF
					val statusMap = PrinterStatusParser.parseRealtimeStatus(statusByte)
					// Each parsed status entry becomes a top-level key of the result object.
					for (entry in statusMap) {
						result.set(entry.key, entry.value)
					}
				} else {
					result.set("raw", "")
				}
			}
			mainHandler.post { callback.onSuccess(result) }
		}
	}

	/**
	 * Passing null stops state events from being delivered.
	 */
	fun setOnStateChangedListener(listener: StateChangedListener?) {
		this.stateChangedCallback = listener
	}
}
