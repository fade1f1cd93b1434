/*
 * Runs a blocking, single-link BLE byte channel on top of Android's asynchronous GATT callbacks.
 * connect() starts connectGatt and waits on a latch that onServicesDiscovered releases. Discovery
 * picks the first writable and the first notifying characteristic and writes the notification
 * descriptor, and connect() also waits for that write to be confirmed. write() splits data into
 * 20-byte pieces and sends them one at a time, each waiting on a latch that onCharacteristicWrite
 * releases. Incoming notifications go both to the response listener and to a shared buffer that
 * readResponse() clears and then waits on.
 */
package uts.sdk.modules.itmiaoPrinter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * BLE 蓝牙连接管理（基于 GATT Characteristic）
 *
 * - Write / WriteNoResponse：自动选择
 * - Notify / Indicate：开启通知读返回
 * - Write Type：支持 WRITE(2) 和 NO_RESPONSE(1)，默认 NO_RESPONSE(1)
 * - 分片写入：每片等待写入回调确认
 */
class BleBluetoothManager(private val context: Context) : BluetoothManagerBase() {

    /**
     * Client from the latest connectGatt call, shared between the blocking callers and the
     * callback thread; connect() on failure and disconnect() set it back to null.
     */
    @Volatile private var gatt: BluetoothGatt? = null

    /**
     * Each role is filled only while still null during discovery, so the first match wins. Every
     * disconnect path clears both so that the next discovery can choose again.
     */
    @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    private val TAG = "ItmiaoBle"

    // 默认使用 WRITE_NO_RESPONSE(1)，发现写入特征值后按其属性重新选择
    @Volatile private var writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    /**
     * Descriptor that enableNotify() writes to make the peer start sending notifications.
     */
    private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    private val isGattConnected = AtomicBoolean(false)
    private var connectLatch = AtomicReference<CountDownLatch?>(null)
    private var connectResult = AtomicBoolean(false)
    private var servicesLatch = AtomicReference<CountDownLatch?>(null)
    private var servicesDiscovered = AtomicBoolean(false)
    private var writeLatch = AtomicReference<CountDownLatch?>(null)
    /**
     * Cleared before each piece is sent, so a latch released by a failed callback still reads as a
     * failure.
     */
    private var writeResult = AtomicBoolean(false)
    private var responseLatch = AtomicReference<CountDownLatch?>(null)
    /**
     * Holds notification bytes that arrive after readResponse() resets it; null means nothing has
     * arrived since the reset.
     */
    private var responseBuffer = AtomicReference<ByteArray?>(null)
    private var descriptorLatch = AtomicReference<CountDownLatch?>(null)

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.d(TAG, "onConnectionStateChange: status=$status, newState=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    isGattConnected.set(true)
                    // 连接成功后发现服务
                    gatt.discoverServices()
                }
                // Clearing isConnected makes write and readResponse fail at once afterwards. The
                // services latch is not released here, so a drop during connect() makes it wait
                // out its timeout. The dropped client is closed and its characteristics cleared,
                // so the next connect finds them again and turns notifications on.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isGattConnected.set(false)
                    isConnected.set(false)
                    writeCharacteristic = null
                    notifyCharacteristic = null
                    gatt.close()
                    notifyStateChanged("disconnected", "GATT 断开 (status=$status)")
                    // 释放阻塞的 latch
                    connectLatch.get()?.countDown()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "onServicesDiscovered: status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                findCharacteristics(gatt)
                // The characteristics are found, and enableNotify has installed its descriptor
                // latch, before the flag is set and the latch below is released. So when connect()
                // wakes it sees writeCharacteristic and descriptorLatch already in place.
                servicesDiscovered.set(true)
            }
            // A failed discovery still releases the wait, but servicesDiscovered stays false, so
            // connect() treats it as a failure without waiting out the timeout.
            servicesLatch.get()?.countDown()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.d(TAG, "onDescriptorWrite: status=$status")
            // Any status releases the wait; connect() does not check whether the descriptor write
            // succeeded.
            descriptorLatch.get()?.countDown()
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            Log.d(TAG, "onCharacteristicWrite: status=$status, uuid=${characteristic.uuid}")
            // The status is stored before the latch is released, so write() reads this piece's
            // result once its await returns.
            writeResult.set(status == BluetoothGatt.GATT_SUCCESS)
            writeLatch.get()?.countDown()
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // API < 33 走此路径
            handleCharacteristicChanged(characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // API >= 33 走此路径
            handleCharacteristicChanged(value)
        }

        private fun handleCharacteristicChanged(data: ByteArray) {
            if (data.isEmpty()) return
            Log.d(TAG, "onCharacteristicChanged: 收到 ${data.size} 字节")
            // The listener gets every non-empty notification as it arrives, whether or not a
            // readResponse() call is waiting.
            notifyResponse(data)

            // 同时累积到缓冲区供 readResponse 使用（原子更新，不会写回 readResponse 刚清空的旧数据）
            responseBuffer.updateAndGet { existing -> if (existing != null) existing + data else data }
            // Only the first notification ends the wait. Others that arrive before the waiter
            // reads the buffer are included, so pieces of 8 and then 4 bytes return 12 bytes;
            // later ones stay in the buffer until the next readResponse() clears it.
            responseLatch.get()?.countDown()
        }
    }

    /**
     * 遍历 Service → Characteristic 查找写入与通知特征值
     */
    private fun findCharacteristics(gatt: BluetoothGatt) {
        // Characteristics are checked in service order and then characteristic order, and one
        // characteristic can fill both the write and notify roles.
        for (service in gatt.services) {
            for (char in service.characteristics) {
                val props = char.properties

                // 查找 Write / WriteNoResponse
                val canWrite = (props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                val canWriteNoResp = (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                if ((canWrite || canWriteNoResp) && writeCharacteristic == null) {
                    writeCharacteristic = char
                    // Write-without-response is preferred whenever it is allowed, so a
                    // characteristic with both write bits set still uses WRITE_TYPE_NO_RESPONSE.
                    writeType = if (canWriteNoResp) {
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    } else {
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    Log.d(TAG, "找到写入特征值: ${char.uuid}, props=$props, writeType=$writeType")
                }

                // 查找 Notify / Indicate
                val canNotify = (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                val canIndicate = (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                if ((canNotify || canIndicate) && notifyCharacteristic == null) {
                    notifyCharacteristic = char
                    Log.d(TAG, "找到通知特征值: ${char.uuid}, props=$props")
                    // 自动开启通知
                    enableNotify(gatt, char)
                }
            }
        }
    }

    /**
     * 开启特征值通知（写入 CCCD 描述符）
     */
    private fun enableNotify(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
        try {
            // This call only enables delivery on the local side; the peer starts sending after the
            // descriptor write below.
            gatt.setCharacteristicNotification(char, true)
            val descriptor = char.getDescriptor(CCCD_UUID)
            if (descriptor != null) {
                // From API 33 the value is passed as an argument. Older versions read it from
                // descriptor.value, so it must be set first. connect() waits on the latch for
                // onDescriptorWrite, since GATT refuses writes as busy until then.
                descriptorLatch.set(CountDownLatch(1))
                val issued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
                // No callback follows a request that was not accepted, so the latch is released
                // here to keep connect() from waiting its full timeout.
                if (!issued) descriptorLatch.get()?.countDown()
                Log.d(TAG, "已开启 notify: ${char.uuid}")
            } else {
                // With no descriptor, descriptorLatch stays null because connect() reset it, so
                // connect() does not wait for a confirmation.
                Log.w(TAG, "CCCD 描述符不存在: ${char.uuid}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "enableNotify 异常: ${e.message}")
            // Releases any latch that was already set, so connect() is not left waiting after an
            // exception.
            descriptorLatch.get()?.countDown()
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(device: BluetoothDevice, timeoutMs: Long): Boolean {
        // Returns true without touching the current link; the device argument is not compared with
        // the connected one.
        if (isConnected.get()) {
            Log.w(TAG, "connect: 已有连接")
            return true
        }

        notifyStateChanged("connecting")

        // 重置 latch
        val connLatch = CountDownLatch(1)
        connectLatch.set(connLatch)
        connectResult.set(false)
        val svcLatch = CountDownLatch(1)
        servicesLatch.set(svcLatch)
        servicesDiscovered.set(false)
        // Cleared so that connect() waits only on a descriptor latch created by this connection's
        // discovery.
        descriptorLatch.set(null)

        // 发起 GATT 连接
        gatt = device.connectGatt(
            context,
            false,
            gattCallback,
            BluetoothDevice.TRANSPORT_LE
        )

        // 等待服务发现完成
        val discovered = try {
            // Success needs both a released latch and the flag, because a discovery error also
            // releases the latch.
            svcLatch.await(timeoutMs, TimeUnit.MILLISECONDS) && servicesDiscovered.get()
        } catch (_: InterruptedException) {
            false
        }

        // Without a writable characteristic the connection counts as failed, while a missing
        // notify characteristic does not.
        if (discovered && (writeCharacteristic != null)) {
            // 等待开启通知的描述符写入确认，在此之前 GATT 忙，写入会被拒绝
            descriptorLatch.get()?.await(timeoutMs, TimeUnit.MILLISECONDS)
            // The descriptor wait's result is ignored, so the connection succeeds even if the
            // confirmation timed out. The whole call can take up to about twice timeoutMs.
            isConnected.set(true)
            notifyStateChanged("connected")
            Log.i(TAG, "connect: BLE 连接成功")
            return true
        }

        notifyStateChanged("connectFailed", "BLE 连接失败或未找到特征值")
        Log.w(TAG, "connect: BLE 连接失败")
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
            Log.w(TAG, "connect 清理异常: ${e.message}")
        }
        // Clears the same fields as disconnect(), so a retry starts with a fresh discovery.
        this.gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        return false
    }

    @SuppressLint("MissingPermission")
    override fun write(data: ByteArray): Int {
        // Each precondition failure returns -1 before any piece is sent.
        if (!isConnected.get()) {
            Log.w(TAG, "write: 未连接")
            return -1
        }
        val char = writeCharacteristic
        if (char == null) {
            Log.w(TAG, "write: 写入特征值为空")
            return -1
        }
        val gattInstance = gatt
        if (gattInstance == null) {
            Log.w(TAG, "write: GATT 为空")
            return -1
        }

        // 分片写入，每片 20 字节
        val chunkSize = 20
        // Every piece is a new array; for example, 45 bytes become pieces of 20, 20 and 5.
        val chunks = data.toList().chunked(chunkSize) { it.toByteArray() }
        var totalSent = 0

        for ((index, chunk) in chunks.withIndex()) {
            val latch = CountDownLatch(1)
            writeLatch.set(latch)
            writeResult.set(false)

            try {
                // The pre-33 path reads the write type from the characteristic object, while the
                // 33+ call takes it as an argument.
                char.writeType = writeType
                val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gattInstance.writeCharacteristic(char, chunk, writeType) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    char.value = chunk
                    @Suppress("DEPRECATION")
                    gattInstance.writeCharacteristic(char)
                }

                if (success) {
                    // 两种模式都等待写入回调，WRITE(2) 模式等待更久
                    val waitMs = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) 5000L else 3000L
                    // A latch released by a failed status still fails here, because writeResult
                    // stays false.
                    val completed = latch.await(waitMs, TimeUnit.MILLISECONDS) && writeResult.get()
                    if (completed) {
                        totalSent += chunk.size
                        // A short pause follows each confirmed piece before the next one is sent.
                        Thread.sleep(if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) 20L else 10L)
                    } else {
                        Log.w(TAG, "write: 第 ${index + 1}/${chunks.size} 片 ACK 超时或失败 (writeType=$writeType)")
                        // Returns the partial count. With 45 bytes, a failure on the third piece
                        // returns 40, and a failure on the first returns -1.
                        return if (totalSent > 0) totalSent else -1
                    }
                } else {
                    Log.w(TAG, "write: 第 ${index + 1}/${chunks.size} 片写入失败 (writeType=$writeType)")
                    return if (totalSent > 0) totalSent else -1
                }
            } catch (e: Exception) {
                Log.e(TAG, "write 异常: ${e.message}")
                return if (totalSent > 0) totalSent else -1
            }
        }
        Log.d(TAG, "write: 已发送 $totalSent 字节 (${chunks.size} 片, writeType=$writeType)")
        return totalSent
    }

    override fun readResponse(timeoutMs: Long): ByteArray? {
        // When not connected, this returns null at once without waiting.
        if (!isConnected.get()) return null
        val latch = CountDownLatch(1)
        responseLatch.set(latch)
        // Bytes received before this call are discarded, so only notifications that arrive during
        // the wait are returned.
        responseBuffer.set(null)
        return try {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                responseBuffer.get()
            } else {
                null
            }
        } catch (_: InterruptedException) {
            null
        } finally {
            // With no latch installed, notifications that arrive between calls only fill the
            // buffer.
            responseLatch.set(null)
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        // Runs at most once per connection. After a remote drop has already cleared isConnected,
        // this returns at once; the drop has closed gatt.
        if (!isConnected.compareAndSet(true, false)) return
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {
            Log.w(TAG, "disconnect 异常: ${e.message}")
        }
        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        // Reset to the default; the next discovery chooses the write type again from the
        // characteristic's properties.
        writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        isGattConnected.set(false)
        notifyStateChanged("disconnected", "主动断开")
        Log.i(TAG, "连接已断开")
    }
}
