/*
 * Stand-in for a Bluetooth label printer (a device, not rebuilt), on Robolectric's Bluetooth
 * shadows, at a MAC address of the caller's choosing. Over SPP (an RFCOMM socket, see
 * ShadowLabelPrinterDevice) and over BLE (a GATT service with a write and a notify characteristic)
 * it answers the two queries the printer plugin sends: ESC ! ? (1B 21 3F) with its status byte and
 * ~!T CR LF with "MODEL:<model>" CR LF (a printer with no model knows only the status query). Every
 * other byte it keeps as printed. Its paper, cover and heat bits can be set, and it can stay silent.
 * Over BLE, as a radio link does, it acknowledges the notification switch after a round trip, the
 * app's GATT client refusing writes as busy meanwhile, and it can drop the link from its side.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LabelPrinter {
    public static final int COVER_OPEN = 0x01;
    public static final int NO_PAPER = 0x02;
    public static final int OVERHEATED = 0x04;

    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] STATUS_QUERY = {0x1B, 0x21, 0x3F};
    private static final byte[] MODEL_QUERY = "~!T\r\n".getBytes(StandardCharsets.US_ASCII);
    /** How long the printer takes to answer a query. */
    private static final long ANSWER_DELAY_MS = 100;
    /** How long a GATT request takes to be acknowledged. */
    private static final long ROUND_TRIP_MS = 50;

    private static final Map<String, LabelPrinter> IN_RANGE = new ConcurrentHashMap<>();

    private final BluetoothDevice device;
    private final String model;
    private final boolean spp;
    private final boolean ble;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<String> queries = new ArrayList<>();
    private volatile int status;
    private volatile boolean silent;
    private volatile BluetoothGatt gatt;
    private int scanned;

    /** Puts a printer in range; it replaces any earlier one at the same address. */
    public LabelPrinter(BluetoothAdapter adapter, String mac, String name, String model, boolean spp, boolean ble) {
        this.device = adapter.getRemoteDevice(mac);
        this.model = model;
        this.spp = spp;
        this.ble = ble;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        IN_RANGE.put(mac, this);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Sets the status byte: any of COVER_OPEN, NO_PAPER, OVERHEATED. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** A silent printer takes data but answers no query. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The printer ends its BLE link (switched off, out of range); returns the app's GATT client of it. */
    public BluetoothGatt dropBleLink() {
        BluetoothGatt dropped = gatt;
        ShadowBluetoothGatt shadow = Shadow.extract(dropped);
        shadow.notifyDisconnection(device.getAddress());
        return dropped;
    }

    /** Every byte taken that was not a query. */
    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** The queries answered or ignored, in order: "status" or "model". */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    /** The system's broadcast of a classic discovery that found this printer. */
    public void announce(Context context, short rssi) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** Its BLE advertisement, reaching each running scan. */
    public void advertise(BluetoothAdapter adapter, int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, 0L);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A new RFCOMM socket to the device at this address; one that won't connect if no SPP printer is there. */
    static BluetoothSocket openRfcomm(String address) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        LabelPrinter printer = IN_RANGE.get(address);
        if (printer == null || !printer.spp) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // a closed socket refuses connect()
            }
            return socket;
        }
        Thread link = new Thread(() -> printer.serve(socket), "LabelPrinter-SPP");
        link.setDaemon(true);
        link.start();
        return socket;
    }

    /** Serves one SPP link for as long as it lasts; this thread alone writes to the app. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        PipedInputStream fromApp = shadow.getOutputStreamSink();
        PipedOutputStream toApp = shadow.getInputStreamFeeder();
        try {
            long deadline = System.currentTimeMillis() + 60_000;
            while (!socket.isConnected() && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            while (socket.isConnected()) {
                int available = fromApp.available();
                if (available == 0) {
                    Thread.sleep(5);
                    continue;
                }
                byte[] chunk = new byte[available];
                int len = fromApp.read(chunk);
                for (byte[] answer : take(Arrays.copyOf(chunk, len))) {
                    Thread.sleep(ANSWER_DELAY_MS);
                    toApp.write(answer);
                    toApp.flush();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the link is gone
        } finally {
            try {
                toApp.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void onGattConnection(BluetoothGatt gatt) {
        if (!ble) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        this.gatt = gatt;
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new GattLink(shadow.getGattCallback(), notify));
        shadow.notifyConnection(device.getAddress());
    }

    /** Sits between the app's GATT callback and the radio: it takes writes and answers by notification. */
    private class GattLink extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean notifying;

        GattLink(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            new Thread(() -> {
                try {
                    Thread.sleep(ROUND_TRIP_MS);
                } catch (InterruptedException e) {
                    return;
                }
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                app.onDescriptorWrite(gatt, descriptor, status);
            }, "LabelPrinter-BLE").start();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            List<byte[]> answers = take(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (answers.isEmpty() || !notifying) {
                return;
            }
            new Thread(() -> {
                for (byte[] answer : answers) {
                    try {
                        Thread.sleep(ANSWER_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    app.onCharacteristicChanged(gatt, notify, answer);
                }
            }, "LabelPrinter-BLE").start();
        }
    }

    /** Takes bytes from the app; returns the answers to the queries they complete. */
    private synchronized List<byte[]> take(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] all = received.toByteArray();
        List<byte[]> answers = new ArrayList<>();
        int i = scanned;
        while (i < all.length) {
            if (startsWith(all, i, STATUS_QUERY)) {
                queries.add("status");
                answers.add(new byte[]{(byte) status});
                i += STATUS_QUERY.length;
            } else if (startsWith(all, i, MODEL_QUERY)) {
                queries.add("model");
                if (model != null) {
                    answers.add(("MODEL:" + model + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                i += MODEL_QUERY.length;
            } else if (all.length - i < MODEL_QUERY.length && prefixOfQuery(all, i)) {
                break; // the rest may be the start of a query still on its way
            } else {
                printed.write(all[i]);
                i++;
            }
        }
        scanned = i;
        return silent ? new ArrayList<>() : answers;
    }

    private static boolean prefixOfQuery(byte[] all, int from) {
        byte[] rest = Arrays.copyOfRange(all, from, all.length);
        return startsWith(STATUS_QUERY, 0, rest) || startsWith(MODEL_QUERY, 0, rest);
    }

    private static boolean startsWith(byte[] data, int from, byte[] prefix) {
        if (data.length - from < prefix.length) {
            return false;
        }
        for (int k = 0; k < prefix.length; k++) {
            if (data[from + k] != prefix[k]) {
                return false;
            }
        }
        return true;
    }
}
