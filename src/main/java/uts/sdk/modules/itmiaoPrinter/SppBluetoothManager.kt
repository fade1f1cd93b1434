/*
 * Manages one classic Bluetooth RFCOMM link to a device over SPP_UUID, using the isConnected flag
 * and notify callbacks from BluetoothManagerBase. connect cancels discovery and, for an unbonded
 * device, keeps a pairing receiver registered only while it tries to connect. It opens the socket
 * on a worker thread bounded by a latch timeout, stores the socket and its streams, and starts a
 * daemon reader thread. The reader passes each packet to notifyResponse and appends it to
 * responseBuffer, waking any readResponse caller through responseLatch. End of stream, a read or
 * write IOException, and disconnect all go through handleDisconnect, which tears the link down
 * once.
 */
package uts.sdk.modules.itmiaoPrinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * SPP 经典蓝牙连接管理器。
 * 优先使用 createInsecureRfcommSocketToServiceRecord(SPP_UUID) 连接 RFCOMM 串口，失败时回退 secure 版本。
 * 写入时按 1024 字节分包，包间间隔 10ms。
 * 读取或写入失败时断开连接，不重连。
 */
class SppBluetoothManager(private val context: Context) : BluetoothManagerBase() {

	val TAG = "ItmiaoSpp"

	// 系统蓝牙适配器（延迟初始化）
	private val adapter: BluetoothAdapter? by lazy {
		(context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
	}

	/**
	 * Volatile because connect sets it while handleDisconnect, which may run on the reader thread,
	 * closes and clears it.
	 */
	@Volatile
	private var socket: BluetoothSocket? = null

	@Volatile
	private var outputStream: OutputStream? = null

	@Volatile
	private var inputStream: InputStream? = null

	// 响应读取线程（后台持续 read）
	@Volatile
	private var responseReadThread: Thread? = null

	// 读取线程是否正在运行
	private val reading = AtomicBoolean(false)

	// 响应缓冲区，供 readResponse 消费
	private val responseLatch = AtomicReference<CountDownLatch?>(null)
	/**
	 * readResponse resets this buffer to null at the start of each call, and the reader keeps
	 * appending to it between calls.
	 */
	private val responseBuffer = AtomicReference<ByteArray?>(null)

	// 配对广播接收器（自动输入固定 PIN 配对用）
	@Volatile
	private var pairingReceiver: BroadcastReceiver? = null

	/**
	 * 判断设备是否支持 SPP 经典蓝牙服务。
	 * 返回 true 表示 uuids 包含 SPP UUID，可直接连接。
	 * uuids 为空或不含 SPP UUID 时返回 false，需试连确认。
	 */
	fun isSppSupported(device: BluetoothDevice): Boolean {
		// The UUID list comes from the device's cached service records, so false here does not
		// prove SPP is missing. Any exception also yields false.
		return try {
			// getUuids() 返回该远端设备的 UUID 列表，可能为空
			val uuids = device.uuids
			if (uuids == null || uuids.isEmpty()) {
				Log.d(TAG, "isSppSupported: uuids 为空，需试连确认")
				return false
			}
			val supported = uuids.any { it.uuid == SPP_UUID }
			Log.d(TAG, "isSppSupported: uuids=${uuids.size}, supported=$supported")
			supported
		} catch (e: Exception) {
			Log.w(TAG, "isSppSupported 异常: ${e.message}")
			false
		}
	}

	/**
	 * 建立 SPP 连接。
	 * 设备尚未配对时，连接期间注册自动配对广播接收器，尝试自动输入固定 PIN。
	 * 阻塞调用，不可在主线程执行。
	 */

	override fun connect(device: BluetoothDevice, timeoutMs: Long): Boolean {
		// Returns true and keeps the existing link whatever device is passed.
		if (isConnected.get()) {
			Log.w(TAG, "connect: 已有连接，请先断开")
			return true
		}
		if (adapter == null) {
			Log.e(TAG, "connect: 蓝牙适配器不可用")
			return false
		}

		// Listeners see "connecting" first, then exactly one of "connected" or "connectFailed"
		// from this call.
		notifyStateChanged("connecting", null)

		// 连接前停止蓝牙扫描
		try {
			// Discovery is stopped because an ongoing inquiry slows RFCOMM connection setup.
			adapter?.cancelDiscovery()
		} catch (e: Exception) {
			Log.w(TAG, "cancelDiscovery 异常: ${e.message}")
		}

		// 检查是否已配对
		val bondState = device.bondState
		Log.i(TAG, "connect: 当前配对状态 bondState=$bondState")

		// 未配对时注册"自动配对"广播接收器：
		// 监听 PAIRING_REQUEST 广播，通过反射自动设置固定 PIN（0000/1234/8888）。
		if (bondState != BluetoothDevice.BOND_BONDED) {
			registerAutoPairingReceiver(device)
		}

		// 初步检查 SPP 支持（仅用于日志，不作为阻断条件）
		val uuidSupported = isSppSupported(device)

		// 直接尝试 SPP 连接（含超时控制）
		val connected = trySppConnect(device, timeoutMs)
		// The receiver is removed after both success and failure, so later pairing requests are
		// not answered.
		unregisterAutoPairingReceiver()

		// isConnected must be true before startResponseReader, because the reader loop exits at
		// once while it is false.
		if (connected) {
			isConnected.set(true)
			startResponseReader()
			notifyStateChanged("connected", null)
			Log.i(TAG, "connect: SPP 连接成功 (uuidSupported=$uuidSupported)")
			return true
		}

		notifyStateChanged("connectFailed", "SPP 连接失败")
		Log.w(TAG, "connect: SPP 连接失败 (uuidSupported=$uuidSupported)")
		return false
	}

	/**
	 * 注册配对广播接收器，自动输入固定 PIN。
	 */
	private fun registerAutoPairingReceiver(device: BluetoothDevice) {
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(ctx: Context, intent: Intent?) {
				// Requests for any other device address are ignored (the check follows).
				if (intent?.action == BluetoothDevice.ACTION_PAIRING_REQUEST) {
					val target: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
					} else {
						@Suppress("DEPRECATION")
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
					}
					if (target?.address == device.address) {
						Log.i(TAG, "收到配对请求，尝试自动输入 PIN")
						try {
							// 尝试常用固定 PIN：0000、1234、8888
							val pins = listOf("0000", "1234", "8888")
							// PINs are tried in list order and the loop stops at the first one
							// where setPin reports true; the user-input cancel runs even if none
							// succeeds.
							for (pin in pins) {
								if (setPinViaReflection(device, pin)) {
									Log.i(TAG, "自动配对 PIN=$pin 设置成功")
									break
								}
							}
							// 取消配对用户输入，阻止系统手动输入弹窗
							cancelPairingUserInputViaReflection(device)
						} catch (e: Exception) {
							Log.w(TAG, "自动配对异常: ${e.message}")
						}
					}
				}
			}
		}
		val filter = IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST)
		try {
			context.registerReceiver(receiver, filter)
			// The field is set only after registration succeeds, so unregister never targets a
			// receiver that was never registered.
			pairingReceiver = receiver
			Log.d(TAG, "已注册自动配对广播接收器")
		} catch (e: Exception) {
			Log.w(TAG, "注册自动配对广播接收器失败: ${e.message}")
		}
	}

	/**
	 * With no receiver stored, this only clears the field.
	 */
	private fun unregisterAutoPairingReceiver() {
		val receiver = pairingReceiver
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver)
			} catch (e: Exception) {
				Log.w(TAG, "注销自动配对广播接收器异常: ${e.message}")
			}
		}
		pairingReceiver = null
	}

	/**
	 * 通过反射调用 BluetoothDevice.setPin 设置配对 PIN（适用于固定 PIN 的经典蓝牙设备）。
	 */
	private fun setPinViaReflection(device: BluetoothDevice, pin: String): Boolean {
		return try {
			// getMethod finds only public methods. A failed lookup, a thrown invoke or a
			// non-Boolean result all give false.
			val method = device.javaClass.getMethod("setPin", ByteArray::class.java)
			val result = method.invoke(device, pin.toByteArray()) as? Boolean
			result ?: false
		} catch (e: Exception) {
			Log.w(TAG, "setPin 反射失败: ${e.message}")
			false
		}
	}

	/**
	 * 通过反射调用 BluetoothDevice.cancelPairingUserInput 取消配对用户输入，
	 * 阻止系统弹出手动输入 PIN 对话框。
	 */
	private fun cancelPairingUserInputViaReflection(device: BluetoothDevice): Boolean {
		return try {
			val method = device.javaClass.getMethod("cancelPairingUserInput")
			val result = method.invoke(device) as? Boolean
			result ?: false
		} catch (e: Exception) {
			Log.w(TAG, "cancelPairingUserInput 反射失败: ${e.message}")
			false
		}
	}

	/**
	 * 阻塞尝试建立 SPP 连接（在后台线程中执行，支持 timeout）。
	 */
	private fun trySppConnect(device: BluetoothDevice, timeoutMs: Long): Boolean {
		return try {
			// The fallback covers only socket creation; a connect failure on the insecure socket
			// is not retried with the secure one.
			val sock = try {
				// 优先使用 Insecure 版本，失败时回退 secure
				device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
			} catch (e: Exception) {
				Log.w(TAG, "createInsecureRfcommSocketToServiceRecord 失败，回退 secure: ${e.message}")
				device.createRfcommSocketToServiceRecord(SPP_UUID)
			}

			// 在独立线程中阻塞 connect()，并通过 CountDownLatch 等待 timeoutMs 实现超时控制
			val latch = CountDownLatch(1)
			val success = AtomicBoolean(false)
			val error = AtomicReference<Exception?>(null)

			// BluetoothSocket.connect has no timeout parameter, so it blocks on this thread while
			// the caller waits on the latch.
			val thread = Thread {
				try {
					sock.connect()
					success.set(true)
				} catch (e: Exception) {
					error.set(e)
					Log.w(TAG, "trySppConnect 连接异常: ${e.message}")
				} finally {
					latch.countDown()
				}
			}
			thread.isDaemon = true
			thread.start()

			// Example: with timeoutMs=5000 and a connect that would take 8 s, await returns false
			// at 5 s and the socket is closed, which makes connect throw in the worker.
			val acquired = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
			if (!acquired) {
				// 超时：尝试关闭 socket 解除阻塞
				thread.interrupt()
				try {
					sock.close()
				} catch (e: Exception) {
					Log.w(TAG, "trySppConnect 关闭超时 socket 异常: ${e.message}")
				}
				Log.w(TAG, "trySppConnect: 连接超时 (${timeoutMs}ms)")
				return false
			}

			// A recorded exception is rethrown so the outer catches log it and return false; the
			// return false below runs only if none was recorded.
			if (!success.get()) {
				// 连接失败的 socket 同样关闭，避免泄漏
				try { sock.close() } catch (e: Exception) { Log.w(TAG, "trySppConnect 关闭失败 socket 异常: ${e.message}") }
				// 连接线程中的异常交由下方统一记录
				error.get()?.let { throw it }
				return false
			}

			// 连接成功，保存 socket 和 streams
			this.socket = sock
			// write and the reader thread work on these stream fields, not on the socket itself.
			this.outputStream = sock.outputStream
			this.inputStream = sock.inputStream
			true
		} catch (e: IOException) {
			Log.w(TAG, "trySppConnect IO 异常: ${e.message}")
			false
		} catch (e: Exception) {
			Log.w(TAG, "trySppConnect 异常: ${e.message}")
			false
		}
	}

	/**
	 * SPP 写入：分包发送，每包 1024 字节，包间间隔 10ms。
	 * @param data 要发送的字节数组
	 * @return 实际写入字节数, -1 表示失败
	 */
	override fun write(data: ByteArray): Int {
		if (!isConnected.get()) {
			Log.w(TAG, "write: 未连接")
			return -1
		}
		return try {
			val os = outputStream
			if (os == null) {
				Log.w(TAG, "write: outputStream 为空")
				return -1
			}

			var offset = 0
			while (offset < data.size) {
				// Example: 2500 bytes go out as chunks of 1024, 1024 and 452, with a flush after
				// each chunk and two 10 ms pauses, and the method returns 2500.
				val end = minOf(offset + 1024, data.size)
				val len = end - offset
				os.write(data, offset, len)
				os.flush()
				offset = end
				if (offset < data.size) {
					// 包间间隔 10ms
					Thread.sleep(10L)
				}
			}
			Log.d(TAG, "write: 已发送 ${data.size} 字节")
			// The full size is returned only after every chunk is written; an exception midway
			// yields -1 even if some chunks were sent.
			data.size
		} catch (e: IOException) {
			Log.e(TAG, "write IO 异常: ${e.message}")
			// 写入失败 → 触发断开，不重连
			handleDisconnect("写入失败: ${e.message}")
			-1
		} catch (e: Exception) {
			// Exceptions other than IOException, such as an interrupted sleep, return -1 but leave
			// the connection up.
			Log.e(TAG, "write 异常: ${e.message}")
			-1
		}
	}

	/**
	 * 读取 RFCOMM 响应。
	 * 阻塞等待，直到收到一个包或 timeout。
	 * 底层由 startResponseReader 持续读取，本方法从缓冲区消费。
	 *
	 * @param timeoutMs 超时毫秒
	 * @return 读取到的响应字节数组，超时返回 null
	 */
	override fun readResponse(timeoutMs: Long): ByteArray? {
		if (!isConnected.get()) {
			return null
		}

		// Each call installs a fresh latch and empties the buffer, so only bytes read after this
		// point are returned.
		val latch = CountDownLatch(1)
		responseLatch.set(latch)
		responseBuffer.set(null)

		return try {
			// The wait ends at the first packet, but the buffer may already hold several packets
			// joined together when it is read.
			val acquired = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
			if (acquired) {
				responseBuffer.get()
			} else {
				null
			}
		} catch (e: InterruptedException) {
			null
		} finally {
			// After this, the reader stops signalling a latch but still appends to responseBuffer.
			responseLatch.set(null)
		}
	}

	/**
	 * 启动后台响应读取线程。
	 * 持续从 inputStream 读取数据，一旦收到包就通知监听者、存入缓冲区并唤醒 readResponse 等待者。
	 */
	private fun startResponseReader() {
		reading.set(true)
		val thread = Thread {
			// The read buffer is 1024 bytes, so a longer reply arrives as several packets.
			val tempBuf = ByteArray(1024)
			while (reading.get() && isConnected.get()) {
				try {
					val stream = inputStream
					if (stream == null) break

					// This read blocks until data arrives. Closing the socket in handleDisconnect
					// ends it with an IOException.
					val len = stream.read(tempBuf)
					if (len > 0) {
						// A copy is needed because tempBuf is overwritten on the next read.
						val packet = tempBuf.copyOf(len)
						notifyResponse(packet)
						// 存入缓冲区（原子更新，不会写回 readResponse 刚清空的旧数据）
						responseBuffer.updateAndGet { existing -> if (existing != null) existing + packet else packet }
						// 通知 readResponse 等待者
						responseLatch.get()?.countDown()
					} else if (len == -1) {
						// 流结束，连接已断开（不重连）
						Log.w(TAG, "响应读取线程: 流结束，连接断开")
						handleDisconnect("流结束")
						break
					}
				} catch (e: IOException) {
					// When reading is already false, the exception came from handleDisconnect
					// closing the socket, so the thread exits quietly.
					if (reading.get()) {
						Log.w(TAG, "响应读取线程 IO 异常: ${e.message}")
						// 读取失败 → 触发断开，不重连
						handleDisconnect("读取失败: ${e.message}")
					}
					break
				}
			}
			Log.d(TAG, "响应读取线程退出")
		}
		// As a daemon thread it does not keep the process alive.
		thread.isDaemon = true
		thread.name = "ItmiaoSpp-ResponseReader"
		thread.start()
		responseReadThread = thread
	}

	/**
	 * 处理断开连接。
	 * 主动断开与读取/写入失败导致的断开都走此路径，不重连。
	 */
	private fun handleDisconnect(reason: String) {
		// 仅在已连接状态下处理断开（防止重复触发）
		if (!isConnected.compareAndSet(true, false)) return

		// reading is cleared before the socket closes, so the reader's resulting IOException is
		// not treated as a new failure.
		reading.set(false)

		try {
			socket?.close()
		} catch (e: Exception) {
			Log.w(TAG, "handleDisconnect 关闭 socket 异常: ${e.message}")
		}
		socket = null
		outputStream = null
		inputStream = null
		// The reader thread is not joined; it exits on its own once its blocked read fails.
		responseReadThread = null

		// The compareAndSet above lets only one caller reach this point, so "disconnected" is sent
		// once per connection.
		notifyStateChanged("disconnected", reason)
		Log.i(TAG, "连接已断开: $reason")
	}

	/**
	 * 主动断开连接。
	 */
	override fun disconnect() {
		// When no link is up, this does nothing and sends no state event.
		handleDisconnect("主动断开")
	}
}
