package uts.sdk.modules.itmiaoPrinter

import android.bluetooth.BluetoothDevice
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 蓝牙连接管理基类 —— 模板方法模式
 *
 * 定义蓝牙双栈（SPP / BLE）统一接口，具体实现在子类中。
 *
 * 通信方式全部为同步阻塞调用。
 */
abstract class BluetoothManagerBase {

    /** 连接成功标志（子类通过此引用更新状态，读取方需使用 .get() 获取当前值） */
    protected val isConnected = AtomicBoolean(false)

    /** 异步响应监听器 */
    @Volatile private var responseListener: ((ByteArray) -> Unit)? = null

    /** 连接状态变化监听器 */
    @Volatile private var stateListener: ((String, String?) -> Unit)? = null

    /**
     * The listener is invoked on the thread that raises the event, which for BLE is the GATT
     * callback thread.
     */
    fun setResponseListener(listener: ((ByteArray) -> Unit)?) {
        responseListener = listener
    }

    /**
     * State strings passed include "connecting", "connected", "connectFailed" and "disconnected".
     * The reason may be null.
     */
    fun setStateListener(listener: ((String, String?) -> Unit)?) {
        stateListener = listener
    }

    /** 获取连接状态 */
    fun isConnected(): Boolean = isConnected.get()

    /**
     * 建立连接
     * @param device Android 蓝牙设备句柄
     * @param timeoutMs 超时时间
     * @return true 连接成功
     */
    abstract fun connect(device: BluetoothDevice, timeoutMs: Long): Boolean

    /**
     * 发送数据
     * @param data 要发送的字节数组
     * @return 实际发送字节数，-1 表示失败
     */
    abstract fun write(data: ByteArray): Int

    /**
     * 读取一段返回数据（最多等待 [timeoutMs]）
     * @param timeoutMs 等待上限
     * @return null 表示无数据
     */
    abstract fun readResponse(timeoutMs: Long): ByteArray?

    /**
     * 断开连接并清理资源
     */
    abstract fun disconnect()

    // ==================== 内部通知方法 ====================

    /** 通知状态变化（子类调用） */
    protected fun notifyStateChanged(state: String, reason: String? = null) {
        // The listener is read once, and the event is dropped when none is set.
        stateListener?.invoke(state, reason)
    }

    /** 通知异步响应（子类在收到数据时调用） */
    protected fun notifyResponse(data: ByteArray) {
        responseListener?.invoke(data)
    }

    companion object {
        /** SPP 标准 UUID（Serial Port Profile） */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** 实时状态查询指令 */
        val REALTIME_STATUS_QUERY: ByteArray = byteArrayOf(0x1B, 0x21, 0x3F)

        /** 块查询机型指令 */
        val BLOCK_QUERY_MODEL: ByteArray = "~!T\r\n".toByteArray(Charsets.US_ASCII)
    }
}
