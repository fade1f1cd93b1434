package cn.torrelix.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 配对回调接口<br>
 *
 */
public interface BondCallback {
    /**
     * 开始配对回调<br>
     *
     * @param bluetoothDevice
     *         要配对的设备
     */
    void startBond(BluetoothDevice bluetoothDevice);

    /**
     * 配对失败回调<br>
     *
     * @param bluetoothDevice
     *         要配对的设备
     */
    void BondFailed(BluetoothDevice bluetoothDevice);

    /**
     * 配对成功回调<br>
     *
     * @param bluetoothDevice
     *         要配对的设备
     */
    void BondSuccess(BluetoothDevice bluetoothDevice);
}
