/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): discovery events.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface DiscoveryListener {
    void onDiscoveryStart();

    void onDiscoveryStop();

    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoveryError(int errorCode, String errorMsg);
}
