/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): one RFCOMM link to a device.
 * connect() opens the socket off the calling thread, which then reads until the link ends; writes go
 * out on one writer thread. State values: 0x00 disconnected or failed, 0x01 connecting, 0x02 pairing,
 * 0x03 paired, 0x04 connected, 0x05 released.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connection {
    private static final int STATE_DISCONNECTED = 0x00;
    private static final int STATE_CONNECTING = 0x01;
    private static final int STATE_PAIRING = 0x02;
    private static final int STATE_PAIRED = 0x03;
    private static final int STATE_CONNECTED = 0x04;
    private static final int STATE_RELEASED = 0x05;

    private final BluetoothDevice device;
    private final UUIDWrapper uuidWrapper;
    private final EventObserver observer;
    private final Handler mainHandler;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile BluetoothSocket socket;
    private volatile int state = STATE_DISCONNECTED;

    Connection(BluetoothDevice device, UUIDWrapper uuidWrapper, EventObserver observer, Handler mainHandler) {
        this.device = device;
        this.uuidWrapper = uuidWrapper;
        this.observer = observer;
        this.mainHandler = mainHandler;
    }

    EventObserver getObserver() {
        return observer;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isReleased() {
        return state == STATE_RELEASED;
    }

    public synchronized void connect(ConnectCallback callback) {
        if (state == STATE_CONNECTED) {
            mainHandler.post(callback::onSuccess);
            return;
        }
        if (state != STATE_DISCONNECTED) {
            String message = state == STATE_RELEASED ? "连接已释放" : "正在连接";
            mainHandler.post(() -> callback.onFail(message, null));
            return;
        }
        setState(STATE_CONNECTING);
        new Thread(() -> run(callback), "BTConnection-" + device.getAddress()).start();
    }

    private void run(ConnectCallback callback) {
        BluetoothSocket s = null;
        InputStream in;
        try {
            s = device.createRfcommSocketToServiceRecord(uuidWrapper.getUuid());
            // 搜索会拖慢 RFCOMM 连接
            BTManager.getInstance().stopDiscovery();
            s.connect();
            in = s.getInputStream();
        } catch (IOException | RuntimeException e) {
            closeQuietly(s);
            if (!isReleased()) {
                setState(STATE_DISCONNECTED);
            }
            mainHandler.post(() -> callback.onFail(e.getMessage(), e));
            return;
        }
        socket = s;
        if (isReleased()) {
            closeQuietly(s);
            return;
        }
        setState(STATE_CONNECTED);
        mainHandler.post(callback::onSuccess);
        byte[] buffer = new byte[1024];
        try {
            int len;
            while ((len = in.read(buffer)) >= 0) {
                if (len > 0) {
                    byte[] value = Arrays.copyOf(buffer, len);
                    mainHandler.post(() -> observer.onRead(device, uuidWrapper, value));
                }
            }
        } catch (IOException ignored) {
            // 连接已断开
        }
        if (!isReleased()) {
            closeQuietly(s);
            setState(STATE_DISCONNECTED);
        }
    }

    public void write(String tag, byte[] data, WriteCallback callback) {
        if (!isConnected()) {
            report(tag, data, callback, false);
            return;
        }
        writer.execute(() -> {
            boolean ok;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                ok = true;
            } catch (IOException | RuntimeException e) {
                ok = false;
            }
            report(tag, data, callback, ok);
        });
    }

    private void report(String tag, byte[] data, WriteCallback callback, boolean ok) {
        mainHandler.post(() -> {
            callback.onWrite(device, tag, data, ok);
            observer.onWrite(device, uuidWrapper, tag, data, ok);
        });
    }

    synchronized void release() {
        if (isReleased()) {
            return;
        }
        setState(STATE_RELEASED);
        writer.shutdown();
        closeQuietly(socket);
    }

    /** While the link is being set up, the device's pairing shows in the connection state. */
    void onBondStateChanged(BluetoothDevice changed, int bondState) {
        if (!changed.getAddress().equals(device.getAddress())
                || state < STATE_CONNECTING || state > STATE_PAIRED) {
            return;
        }
        if (bondState == BluetoothDevice.BOND_BONDING) {
            setState(STATE_PAIRING);
        } else if (bondState == BluetoothDevice.BOND_BONDED) {
            setState(STATE_PAIRED);
        }
    }

    private void setState(int newState) {
        state = newState;
        mainHandler.post(() -> observer.onConnectionStateChanged(device, uuidWrapper, newState));
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // 已关闭
            }
        }
    }
}
