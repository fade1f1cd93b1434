/*
 * Part of the label-printer stand-in (see LabelPrinter): an RFCOMM socket that behaves like a radio
 * link. Connecting takes a moment, and closing the socket ends a read that is waiting on it.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowLabelPrinterSocket extends ShadowBluetoothSocket {
    private static final long CONNECT_MS = 30;

    @Implementation
    @Override
    protected void connect() throws IOException {
        try {
            Thread.sleep(CONNECT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
