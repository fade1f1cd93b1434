/*
 * Copies a BluetoothDevice's name and address once, at construction. rssi is set later through
 * setRssi and reads 0 until then. The name can be null when the device reports none.
 */
package cn.torrelix.bluetooth.model;

import android.bluetooth.BluetoothDevice;

/**
 * 返回给 JS 的蓝牙设备：名称、MAC 地址和信号强度
 */
public class ExtendedBluetoothDevice {
    private final String name;
    private final String address;
    private int rssi;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
