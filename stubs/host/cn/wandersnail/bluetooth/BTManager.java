/*
 * Small working replacement for the classic-Bluetooth library cn.wandersnail.bluetooth, which no
 * registry serves. Written from BluetoothModule's calls, with only the members it calls, on
 * Android's own Bluetooth API: the adapter, the system's discovery and bond broadcasts, bonding and
 * RFCOMM sockets (see Connection). Listener and callback events reach the main thread.
 */
package cn.wandersnail.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTManager {
    private static final int ERROR_DISCOVERY_NOT_STARTED = 1;
    private static volatile BTManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();
    /** Keyed by MAC and UUID, in the order the connections were created. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private Application application;
    private BluetoothAdapter bluetoothAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                for (DiscoveryListener listener : discoveryListeners) {
                    listener.onDiscoveryStart();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (DiscoveryListener listener : discoveryListeners) {
                    listener.onDiscoveryStop();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action) && device != null) {
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                for (DiscoveryListener listener : discoveryListeners) {
                    listener.onDeviceFound(device, rssi);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && device != null) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (Connection connection : connections()) {
                    connection.onBondStateChanged(device, bondState);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                for (Connection connection : connections()) {
                    connection.getObserver().onBluetoothAdapterStateChanged(state);
                }
            }
        }
    };

    private BTManager() {
    }

    public static BTManager getInstance() {
        if (instance == null) {
            synchronized (BTManager.class) {
                if (instance == null) {
                    instance = new BTManager();
                }
            }
        }
        return instance;
    }

    public synchronized boolean isInitialized() {
        return application != null;
    }

    public synchronized void initialize(Application application) {
        if (this.application != null) {
            return;
        }
        this.application = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        application.registerReceiver(receiver, filter);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isDiscovering() {
        return bluetoothAdapter != null && bluetoothAdapter.isDiscovering();
    }

    public void addDiscoveryListener(DiscoveryListener listener) {
        if (!discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(DiscoveryListener listener) {
        discoveryListeners.remove(listener);
    }

    /** Start, found and stop events follow the system's discovery broadcasts. */
    public void startDiscovery() {
        if (!isBluetoothOn() || !bluetoothAdapter.startDiscovery()) {
            for (DiscoveryListener listener : discoveryListeners) {
                listener.onDiscoveryError(ERROR_DISCOVERY_NOT_STARTED, "搜索启动失败，请检查蓝牙是否开启");
            }
        }
    }

    public void stopDiscovery() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public int getBondState(String mac) {
        BluetoothDevice device = getDevice(mac);
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    public boolean createBond(String mac) {
        BluetoothDevice device = getDevice(mac);
        return device != null && device.createBond();
    }

    public boolean removeBond(String mac) {
        BluetoothDevice device = getDevice(mac);
        return device != null && device.removeBond();
    }

    /** Returns the live connection for this MAC and UUID, or a new one; null for an unknown MAC. */
    public Connection createConnection(String mac, UUIDWrapper uuidWrapper, EventObserver observer) {
        BluetoothDevice device = getDevice(mac);
        if (device == null) {
            return null;
        }
        synchronized (connections) {
            String key = key(mac, uuidWrapper);
            Connection connection = connections.get(key);
            if (connection == null || connection.isReleased()) {
                connection = new Connection(device, uuidWrapper, observer, mainHandler);
                connections.remove(key);
                connections.put(key, connection);
            }
            return connection;
        }
    }

    public Connection getConnection(String mac, UUIDWrapper uuidWrapper) {
        synchronized (connections) {
            return connections.get(key(mac, uuidWrapper));
        }
    }

    public Connection getFirstConnection() {
        List<Connection> all = connections();
        return all.isEmpty() ? null : all.get(0);
    }

    public Connection getLastConnection() {
        List<Connection> all = connections();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public void releaseConnection(String mac, UUIDWrapper uuidWrapper) {
        Connection connection;
        synchronized (connections) {
            connection = connections.remove(key(mac, uuidWrapper));
        }
        if (connection != null) {
            connection.release();
        }
    }

    public void releaseAllConnections() {
        for (Connection connection : connections()) {
            connection.release();
        }
        synchronized (connections) {
            connections.clear();
        }
    }

    private List<Connection> connections() {
        synchronized (connections) {
            return new ArrayList<>(connections.values());
        }
    }

    /** Accepts the separators BluetoothModule allows and gives Android's AA:BB:CC:DD:EE:FF form. */
    private static String normalize(String mac) {
        return mac.trim().toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", ":");
    }

    private static String key(String mac, UUIDWrapper uuidWrapper) {
        return normalize(mac) + "/" + uuidWrapper.getUuid();
    }

    private BluetoothDevice getDevice(String mac) {
        String address = normalize(mac);
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return bluetoothAdapter.getRemoteDevice(address);
    }
}
