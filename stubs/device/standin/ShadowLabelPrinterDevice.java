/*
 * Part of the label-printer stand-in (see LabelPrinter): Robolectric hands every
 * createRfcommSocketToServiceRecord one shared socket and does not shadow the insecure form at all.
 * This shadow gives both forms a socket of their own, wired to the printer at the device's address.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowLabelPrinterDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return LabelPrinter.openRfcomm(device.getAddress());
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return LabelPrinter.openRfcomm(device.getAddress());
    }
}
