/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): a connection's events.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface EventObserver {
    default void onBluetoothAdapterStateChanged(int state) {
    }

    default void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuidWrapper, int state) {
    }

    /** Bytes the device sent. */
    default void onRead(BluetoothDevice device, UUIDWrapper uuidWrapper, byte[] value) {
    }

    default void onWrite(BluetoothDevice device, UUIDWrapper uuidWrapper, String tag, byte[] value, boolean result) {
    }
}
