/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): the outcome of a write.
 */
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Nullable;

public interface WriteCallback {
    void onWrite(BluetoothDevice device, @Nullable String tag, @Nullable byte[] value, boolean result);
}
