/*
 * Exposes a Bluetooth printer to callers through one shared native ItmiaoPrinter instance built
 * from the application context. Each operation takes an options object, fills in defaults,
 * converts the input, calls the native method and reports back through success, fail and complete
 * callbacks. Failures found in this file are reported directly, and the rest are left to callback
 * implementation objects passed to the native side. The ByJs functions copy their JSONObject-style
 * options into the typed options and call the object-format functions. Module-level state holds
 * the single device-found listener and the list of state-change callbacks.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.console
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.toString

/*
================================================================================================
===================================== 常量 =====================================================
================================================================================================
*/
val UniErrorSubject = "itmiao-printer"

/*
================================================================================================
======================================= 错误码定义 =============================================
================================================================================================
*/

// 初始化错误
val ERR_NOT_INITIALIZED = 9010001  // 未初始化
/**
 * Codes across all groups run consecutively from 9010001 to 9010015, with 9010099 as the
 * catch-all, and getErrorMessage matches each one explicitly, so a new code needs its own branch
 * there or it reports the unknown message.
 */
val ERR_BLUETOOTH_NOT_ENABLED = 9010002  // 蓝牙未开启
val ERR_SCANNING_FORBIDDEN = 9010003  // 扫描进行中（禁止并行扫描）

// 连接错误
val ERR_DEVICE_NOT_FOUND = 9010004  // 设备未找到
val ERR_CONNECTION_TIMEOUT = 9010005  // 连接超时
val ERR_CONNECTION_FAILED = 9010006  // 连接失败
val ERR_NOT_CONNECTED = 9010007  // 未连接打印机

// 打印错误
val ERR_SEND_FAILED = 9010008  // 发送数据失败
val ERR_SEND_TIMEOUT = 9010009  // 发送超时
val ERR_PRINTER_NO_PAPER = 9010010  // 缺纸
val ERR_PRINTER_COVER_OPEN = 9010011  // 盖打开
val ERR_PRINTER_OVERHEAT = 9010012  // 过热
val ERR_PRINTER_NO_RESPONSE = 9010013  // 打印机无响应

// 蓝牙相关
val ERR_SPP_NOT_SUPPORTED = 9010014  // 设备不支持 SPP
val ERR_BLE_CHARACTERISTIC_UNAVAILABLE = 9010015  // BLE 特征值不可用

// 通用错误
val ERR_UNKNOWN = 9010099  // 未知错误

/*
================================================================================================
===================================== 实例管理 =================================================
================================================================================================
*/

// 原生实例（单例），使用应用上下文创建
val printer = ItmiaoPrinter(UTSAndroid.getAppContext()!!)

// 状态监听回调列表（支持多个监听器）
val stateCallbacks = UTSArray<(state: PrinterConnectionState) -> Unit>()

// 设备发现回调（全局单例）
var discoveryDeviceFoundCallback: ((device: PrinterDevice) -> Unit)? = null

// 内部状态监听器实例
var stateListenerInstance: StateChangedListenerImpl? = null

/*
================================================================================================
======================================= 错误消息映射 ===========================================
================================================================================================
*/

/**
 * 根据错误码返回错误消息
 * @param errCode 错误码
 * @return 错误消息
 */
fun getErrorMessage(errCode: Number): String {
    // numberEquals compares by numeric value, so an Int or a Double code both match; for example
    // 9010010 returns the no-paper text, while any code not listed, including ERR_UNKNOWN itself,
    // falls to the final else.
    when {
        numberEquals(errCode, ERR_NOT_INITIALIZED) -> return "未初始化，请先调用 initPrinter"
        numberEquals(errCode, ERR_BLUETOOTH_NOT_ENABLED) -> return "蓝牙未开启，请先开启蓝牙"
        numberEquals(errCode, ERR_SCANNING_FORBIDDEN) -> return "扫描进行中，请先停止当前扫描"
        numberEquals(errCode, ERR_DEVICE_NOT_FOUND) -> return "设备未找到"
        numberEquals(errCode, ERR_CONNECTION_TIMEOUT) -> return "连接超时"
        numberEquals(errCode, ERR_CONNECTION_FAILED) -> return "连接失败"
        numberEquals(errCode, ERR_NOT_CONNECTED) -> return "未连接打印机，请先连接"
        numberEquals(errCode, ERR_SEND_FAILED) -> return "发送数据失败"
        numberEquals(errCode, ERR_SEND_TIMEOUT) -> return "发送超时"
        numberEquals(errCode, ERR_PRINTER_NO_PAPER) -> return "打印机缺纸"
        numberEquals(errCode, ERR_PRINTER_COVER_OPEN) -> return "打印机盖打开"
        numberEquals(errCode, ERR_PRINTER_OVERHEAT) -> return "打印机过热"
        numberEquals(errCode, ERR_PRINTER_NO_RESPONSE) -> return "打印机无响应"
        numberEquals(errCode, ERR_SPP_NOT_SUPPORTED) -> return "设备不支持 SPP"
        numberEquals(errCode, ERR_BLE_CHARACTERISTIC_UNAVAILABLE) -> return "BLE 特征值不可用"
        else -> return "未知错误"
    }
}

/*
================================================================================================
===================================== 设备发现功能 =============================================
================================================================================================
*/

/**
 * 发现设备（内部实现）
 * @param options 发现选项
 */
fun startDiscovery(options: DiscoveryOptions) {
    // Missing options fall back to mode "all", an empty prefix list and a 10000 ms timeout.
    val mode = options.mode ?: "all"
    val namePrefixes = options.namePrefixes ?: UTSArray<String>()
    // The timeout is a Number, and toInt truncates it before the native call, so 2500.9 becomes
    // 2500. Each call creates a new device list and address map for the callback object, so
    // nothing collected in one scan carries over to the next.
    val timeout = options.timeout ?: 10000

    // 设备列表收集器
    val deviceList = UTSArray<PrinterDevice>()
    // 设备地址去重 Set
    val deviceAddresses = Map<String, Boolean>()

    // 创建回调对象（内部实现，不暴露给用户）
    val callback = DiscoveryCallbackImpl(options, deviceList, deviceAddresses)

    // 调用原生方法，传递回调
    printer.startDiscovery(mode, namePrefixes, timeout.toInt(), callback)
}

/**
 * 监听设备发现（实时推送）
 * @param callback 设备找到回调
 */
fun onScanDeviceFound(callback: (device: PrinterDevice) -> Unit) {
    // Only one device-found listener is kept, and a second registration replaces the first instead
    // of adding to it.
    discoveryDeviceFoundCallback = callback
}

/**
 * 取消监听设备发现
 */
fun offScanDeviceFound() {
    // Clears the single listener; there is no per-callback removal.
    discoveryDeviceFoundCallback = null
}

/*
================================================================================================
===================================== 对象格式接口（暴露给用户）=================================
================================================================================================
*/

/**
 * 初始化打印服务（对象格式）
 * @param options 初始化选项
 */
val initPrinter = fun(options: InitOptions) {
    // Without options, debug is off and the mode is "auto".
    val debug = options.debug ?: false
    val preferredMode = options.preferredMode ?: "auto"

    // The try covers both the native init and the casts below, so a result map missing a key, or
    // holding another type, throws and is reported as ERR_UNKNOWN.
    try {
        // 调用原生方法（同步）
        val jsonResult = printer.init(debug, preferredMode)

        // 转换为强类型结果
        val result = InitResult(
            version = jsonResult.get("version") as String,
            bluetoothSupported = jsonResult.get("bluetoothSupported") as Boolean,
            isBluetoothEnabled = jsonResult.get("isBluetoothEnabled") as Boolean
        )

        // 回调：成功
        options.success?.invoke(result)
        // complete receives the same InitResult object that success got.
        options.complete?.invoke(result)
    } catch (e: Throwable) {
        // 回调：失败
        val error = ItmiaoPrinterFailImpl(ERR_UNKNOWN)
        // The caught exception's detail is not copied into the error; only the ERR_UNKNOWN code is
        // set.
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    }
}

/**
 * 停止发现设备
 * @param options 停止发现选项
 */
val stopDiscovery = fun(options: StopDiscoveryOptions) {
    // Success is reported as soon as the native call returns, and fail is never invoked from this
    // function.
    printer.stopDiscovery()

    // 回调
    options.success?.invoke()
    // complete gets an empty object, not the value passed to success.
    options.complete?.invoke(_uO())
}

/**
 * 连接打印机
 * @param options 连接选项
 */
val connectPrinter = fun(options: ConnectOptions) {
    // Defaults are mode "auto" and a 15000 ms timeout.
    val mode = options.mode ?: "auto"
    val timeout = options.timeout ?: 15000

    // 捕获异常，以 fail 回调返回
    try {
        // 参数验证
        if (options.device == null) {
            // Each early exit calls fail, then complete, then returns, so the native connect is
            // never reached for invalid input.
            val error = ItmiaoPrinterFailImpl(ERR_DEVICE_NOT_FOUND)
            error.setErrMsg("device 为空")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }

        // A null deviceId becomes "", so the check below rejects both null and empty ids.
        val deviceId = options.device!!.deviceId ?: ""
        if (deviceId == "") {
            val error = ItmiaoPrinterFailImpl(ERR_DEVICE_NOT_FOUND)
            error.setErrMsg("deviceId 为空")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }

        // 调试日志
        console.log("connectPrinter: 开始连接 deviceId=" + deviceId + ", mode=" + mode + ", timeout=" + timeout.toString(10))

        // 获取蓝牙设备对象（使用模块内部提供的方法）
        val bleDevice = printer.getRemoteDevice(deviceId)
        // A null device from the lookup is reported as device-not-found, with the id in the
        // message.
        if (bleDevice == null) {
            val error = ItmiaoPrinterFailImpl(ERR_DEVICE_NOT_FOUND)
            error.setErrMsg("获取蓝牙设备失败（deviceId: " + deviceId + "）")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }

        // 调用原生方法，传递回调
        val callback = ConnectCallbackImpl(options)
        // From here the outcome reaches the caller through ConnectCallbackImpl, which holds the
        // original options.
        printer.connect(bleDevice, mode, timeout.toInt(), callback)
    } catch (e: Throwable) {
        // 捕获所有异常
        console.error("connectPrinter 异常: " + e.toString())
        // Exceptions thrown by getRemoteDevice or by the native connect also end here, with the
        // exception text in the message.
        val error = ItmiaoPrinterFailImpl(ERR_UNKNOWN)
        error.setErrMsg("连接异常: " + e.toString())
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    }
}

/**
 * 断开连接
 * @param options 断开连接选项
 */
val disconnectPrinter = fun(options: DisconnectOptions) {
    // 调用原生方法
    printer.disconnect()

    // 回调
    options.success?.invoke()
    // As with stopDiscovery, success and then complete with an empty object are reported once the
    // native call returns.
    options.complete?.invoke(_uO())
}

/**
 * 检查是否已连接
 * @param deviceId 可选，设备ID（忽略此参数）
 * @return 是否已连接
 */
val isConnected = fun(deviceId: String?): Boolean {
    // The deviceId argument is ignored, and the answer reflects the one shared printer instance.
    return printer.isConnected()
}

/**
 * 发送打印数据（对象格式，支持二进制、hex 与 tspl 格式）
 * @param options 打印数据选项
 */
val sendPrintData = fun(options: SendPrintDataOptions) {
    // 参数处理和默认值
    val dataFormat = when {
        // Matching is exact, so "HEX", null or any other value selects binary.
        options.format == "hex" -> "hex"
        options.format == "tspl" -> "tspl"
        else -> "binary"
    }
    // Any mode other than "control" or "normal", including null, becomes "auto".
    val sendMode = when {
        options.mode == "control" -> "control"
        options.mode == "normal" -> "normal"
        else -> "auto"
    }
    // Status is checked before sending unless the caller opts out, and the timeout defaults to
    // 10000 ms.
    val checkStatusBefore = options.checkStatusBefore ?: true
    val timeout = options.timeout ?: 10000

    // 调试日志
    console.log("sendPrintData: format=" + dataFormat + ", mode=" + sendMode + ", checkStatusBefore=" + checkStatusBefore + ", dataType=" + UTSAndroid.`typeof`(options.data))

    // 捕获字节转换异常，以 fail 回调返回
    var byteArray: ByteArray? = null
    try {
        // String data is converted by format: hex and tspl go through TsplCommandBuilder, and
        // anything else is encoded as US-ASCII, where characters outside ASCII become the
        // replacement byte '?' instead of throwing.
        if (UTSAndroid.`typeof`(options.data) == "string") {
            val dataStr = options.data as String
            console.log("sendPrintData: 字符串数据长度=" + dataStr.length.toString() + ", format=" + dataFormat)

            if (dataFormat == "hex") {
                // hex 格式 - 从十六进制字符串转换
                byteArray = TsplCommandBuilder.hexToBytes(dataStr)
                console.log("sendPrintData: hex 转换后字节数=" + (byteArray?.size ?: 0).toString())
            } else if (dataFormat == "tspl") {
                // tspl 格式 - 解析结构化命令（包含图片命令）
                byteArray = TsplCommandBuilder.buildTsplCommand(dataStr)
                console.log("sendPrintData: tspl 转换后字节数=" + (byteArray?.size ?: 0).toString())
            } else {
                // binary 格式（默认）- 字符串转 ASCII 字节流
                byteArray = dataStr.toByteArray(Charsets.US_ASCII)
                console.log("sendPrintData: ascii 转换后字节数=" + (byteArray?.size ?: 0).toString())
            }
        } else {
            // 二进制数据
            console.log("sendPrintData: 进入二进制分支")

            // 尝试多种方式访问二进制数据

            // 方式 1: 当作 number[] 类型
            try {
                // The generic cast does not check element types, so it succeeds for any UTSArray,
                // and a non-number element fails only when read inside the loop.
                val numArr = options.data as UTSArray<Number>
                console.log("sendPrintData: 尝试 number[] 方式, length=" + numArr.length.toString(10))
                // An empty array leaves byteArray null, so it falls through to the ArrayBuffer and
                // Uint8Array attempts and, if those fail as well, ends in the unrecognized-type
                // error.
                if (numArr.length > 0) {
                    byteArray = ByteArray(numArr.length.toInt())
                    var i = 0
                    while (i < numArr.length) {
                        // toByte keeps the low eight bits of an integer value, so 255 becomes byte
                        // 0xFF and 256 becomes 0.
                        byteArray[i] = numArr[i].toByte()
                        i = i + 1
                    }
                    console.log("sendPrintData: number[] 方式成功, 字节数=" + byteArray.size)
                }
            } catch (e1: Throwable) {
                // 转换到一半失败时丢弃已分配的缓冲区，不发送部分数据
                byteArray = null
                console.log("sendPrintData: number[] 方式失败: " + e1.toString())
            }

            // 方式 2: 当作 ArrayBuffer 类型（如果方式 1 失败）
            if (byteArray == null) {
                try {
                    // Tried only when the number[] attempt left byteArray null; the Uint8Array
                    // view gives per-byte access to the buffer's contents.
                    val buffer = options.data as ArrayBuffer
                    val arr = Uint8Array(buffer)
                    byteArray = ByteArray(arr.length.toInt())
                    var i = 0
                    while (i < arr.length) {
                        byteArray[i] = arr[i].toByte()
                        i = i + 1
                    }
                    console.log("sendPrintData: ArrayBuffer 方式成功, 字节数=" + byteArray.size)
                } catch (e2: Throwable) {
                    console.log("sendPrintData: ArrayBuffer 方式失败: " + e2.toString())
                }
            }

            // 方式 3: 当作 Uint8Array 类型（如果方式 2 也失败）
            if (byteArray == null) {
                try {
                    // Third and last attempt; its index is a Number, so the comparison and
                    // increment use the UTS Number operators imported above.
                    val dataArray = options.data as Uint8Array
                    byteArray = ByteArray(dataArray.length.toInt())
                    var i: Number = 0
                    while (i < dataArray.length) {
                        byteArray[i.toInt()] = dataArray[i].toByte()
                        i = i + 1
                    }
                    console.log("sendPrintData: Uint8Array 方式成功, 字节数=" + byteArray.size)
                } catch (e3: Throwable) {
                    console.log("sendPrintData: Uint8Array 方式失败: " + e3.toString())
                }
            }

            // Throwing here, instead of returning, routes the failure into the outer catch, so the
            // caller gets one uniform fail and complete pair.
            if (byteArray == null) {
                throw UTSError("无法识别的数据类型")
            }

            console.log("sendPrintData: 二进制数据字节数=" + byteArray.size)
        }
    } catch (e: Throwable) {
        // 捕获数据转换异常
        console.error("sendPrintData: 数据格式转换失败: " + e.toString())
        // Every conversion failure ends here, including exceptions from TsplCommandBuilder. The
        // native send is then skipped because of the return.
        val error = ItmiaoPrinterFailImpl(ERR_UNKNOWN)
        error.setErrMsg("数据格式转换失败: " + e.toString())
        options.fail?.invoke(error)
        options.complete?.invoke(error)
        return
    }

    // 调用原生方法（异步），传递回调
    val callback = SendCallbackImpl(options)
    // Reached after conversion; the send result is reported through SendCallbackImpl, which holds
    // the caller's options.
    printer.sendPrintData(byteArray!!, sendMode, checkStatusBefore, timeout.toInt(), callback)
}

/**
 * 查询打印机状态
 * @param options 查询选项
 */
val queryPrinterStatus = fun(options: QueryStatusOptions) {
    // Defaults are the "realtime" status type and a 3000 ms timeout.
    val statusType = options.type ?: "realtime"
    val timeout = options.timeout ?: 3000

    // 调用原生方法，传递回调
    val callback = QueryStatusCallbackImpl(options)
    // Query results and errors are reported through QueryStatusCallbackImpl, not from this
    // function.
    printer.queryPrinterStatus(statusType, timeout.toInt(), callback)
}

/**
 * 监听打印机状态变化（对象格式）
 * @param callback 状态变化回调函数
 */
val onPrinterStateChanged = fun(callback: (state: PrinterConnectionState) -> Unit) {
    // 添加回调到列表
    stateCallbacks.push(callback)

    // 注册原生监听
    if (stateCallbacks.length >= 1) {
        // push has just added an entry, so this condition holds on every call. Each registration
        // therefore builds a new StateChangedListenerImpl and hands it to the native printer in
        // place of the previous one, while the list keeps every callback added.
        stateListenerInstance = StateChangedListenerImpl()
        printer.setOnStateChangedListener(stateListenerInstance)
    }
}

/**
 * 取消监听打印机状态变化（清空所有回调）
 */
val offPrinterStateChanged = fun() {
    // 清空所有回调
    stateCallbacks.length = 0

    // 清除原生监听
    printer.setOnStateChangedListener(null)
    // This removes all callbacks at once; a single callback cannot be unregistered on its own.
    stateListenerInstance = null
}

/*
================================================================================================
===================================== JSONObject 格式接口（供 JS 调用）=========================
================================================================================================
*/

/**
 * 初始化打印服务（JSONObject格式）
 * @param options 初始化选项（JSONObject格式）
 */
fun initPrinterByJs(options: InitOptionsJSONObject) {
    // Each forwarding lambda uses a safe call, so a callback left out by the JS side is skipped
    // silently.
    val nativeOptions = InitOptions(
        debug = options.debug,
        preferredMode = options.preferredMode,
        success = { result -> options.success?.invoke(result) },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // Defaults and error handling all happen inside initPrinter, not here.
    initPrinter(nativeOptions)
}

/**
 * 扫描设备（JSONObject格式）
 * @param options 扫描选项（JSONObject格式）
 */
fun startDiscoveryByJs(options: DiscoveryOptionsJSONObject) {
    // The onDeviceFound callback is carried into the options; the separate onScanDeviceFound
    // listener is a different path.
    val nativeOptions = DiscoveryOptions(
        mode = options.mode,
        namePrefixes = options.namePrefixes,
        timeout = options.timeout,
        onDeviceFound = { device -> options.onDeviceFound?.invoke(device) },
        success = { result -> options.success?.invoke(result) },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // Delegates to startDiscovery, which creates fresh collectors for this scan.
    startDiscovery(nativeOptions)
}

/**
 * 监听扫描发现设备（JSONObject格式）
 * @param callback UTSCallback 回调函数
 */
fun onScanDeviceFoundByJs(callback: UTSCallback) {
    // The adapter lambda is cached on the UTSCallback, so registering the same callback again
    // reuses the same function object.
    callback.fnJS = callback.fnJS ?: { device: PrinterDevice ->
        callback.invoke(device)
    }
    // As with the object form, this replaces any previously registered device-found listener.
    onScanDeviceFound(callback.fnJS as (PrinterDevice) -> Unit)
}

/**
 * 取消监听扫描发现设备（JSONObject格式）
 */
fun offScanDeviceFoundByJs() {
    // Clears the single device-found listener, whichever caller registered it.
    offScanDeviceFound()
}

/**
 * 停止扫描（JSONObject格式）
 * @param options 停止扫描选项（JSONObject格式）
 */
fun stopDiscoveryByJs(options: StopDiscoveryOptionsJSONObject) {
    // Success carries no value, matching StopDiscoveryOptions.
    val nativeOptions = StopDiscoveryOptions(
        success = { options.success?.invoke() },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // The fail callback is wrapped here, but stopDiscovery never invokes it.
    stopDiscovery(nativeOptions)
}

/**
 * 连接打印机（JSONObject格式）
 * @param options 连接选项（JSONObject格式）
 */
fun connectPrinterByJs(options: ConnectOptionsJSONObject) {
    // The device is passed through unchanged; null or empty ids are rejected inside
    // connectPrinter.
    val nativeOptions = ConnectOptions(
        device = options.device,
        mode = options.mode,
        timeout = options.timeout,
        success = { result -> options.success?.invoke(result) },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // All validation, defaults and error reporting happen in connectPrinter.
    connectPrinter(nativeOptions)
}

/**
 * 断开打印机（JSONObject格式）
 * @param options 断开选项（JSONObject格式）
 */
fun disconnectPrinterByJs(options: DisconnectOptionsJSONObject) {
    // deviceId is copied across, but disconnectPrinter does not read it.
    val nativeOptions = DisconnectOptions(
        deviceId = options.deviceId,
        success = { options.success?.invoke() },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // Delegates to disconnectPrinter, which always disconnects the one shared printer.
    disconnectPrinter(nativeOptions)
}

/**
 * 检查是否已连接（JSONObject格式）
 * @param deviceId 设备ID
 * @return 是否已连接
 */
fun isConnectedByJs(deviceId: String?): Boolean {
    // The id is passed through but has no effect on the result.
    return isConnected(deviceId)
}

/**
 * 发送打印数据（JSONObject格式）
 * @param options 打印数据选项（JSONObject格式）
 */
fun sendPrintDataByJs(options: SendPrintDataOptionsJSONObject) {
    // data keeps its original type so that sendPrintData can detect a string, number[],
    // ArrayBuffer or Uint8Array.
    val nativeOptions = SendPrintDataOptions(
        data = options.data,
        format = options.format,
        mode = options.mode,
        checkStatusBefore = options.checkStatusBefore,
        timeout = options.timeout,
        success = { result -> options.success?.invoke(result) },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // Format and mode normalization happen inside sendPrintData.
    sendPrintData(nativeOptions)
}

/**
 * 查询打印机状态（JSONObject格式）
 * @param options 查询选项（JSONObject格式）
 */
fun queryPrinterStatusByJs(options: QueryStatusOptionsJSONObject) {
    // Missing type and timeout get their defaults in queryPrinterStatus.
    val nativeOptions = QueryStatusOptions(
        type = options.type,
        timeout = options.timeout,
        success = { status -> options.success?.invoke(status) },
        fail = { failInfo -> options.fail?.invoke(failInfo) },
        complete = { result -> options.complete?.invoke(result) }
    )
    // Delegates to queryPrinterStatus, which reports the result through its callback object.
    queryPrinterStatus(nativeOptions)
}

/**
 * 监听打印机状态变化（JSONObject格式）
 * @param callback UTSCallback 回调函数
 */
fun onPrinterStateChangedByJs(callback: UTSCallback) {
    // Caches the adapter on the UTSCallback, so the same JS callback always maps to the same
    // lambda.
    callback.fnJS = callback.fnJS ?: { state: PrinterConnectionState ->
        callback.invoke(state)
    }
    // Each call pushes another entry, so registering the same UTSCallback twice stores it twice in
    // stateCallbacks.
    onPrinterStateChanged(callback.fnJS as (PrinterConnectionState) -> Unit)
}

/**
 * 取消监听打印机状态变化（JSONObject格式）
 */
fun offPrinterStateChangedByJs() {
    // Removes every state callback, including those registered through the object-format function.
    offPrinterStateChanged()
}
