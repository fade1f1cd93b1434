/*
 * Drives BluetoothModule through one session as a uni-app page would, and prints as JSON every
 * payload each JS callback receives. The session checks support, whether Bluetooth is on and
 * permissions, runs a discovery that finds the LabelPrinter, bonds, lists paired devices,
 * connects, sends in several forms, then checks and closes the link. The permission answer and the
 * discovery and bond broadcasts are played by hand with Robolectric shadows. UniHost.idleFor and
 * pause run the main looper, so queued receivers and background work deliver before the next step.
 * Nothing is asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.torrelix.bluetooth.BluetoothModule;
import com.albezo.purchase.UniHost;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import standin.LabelPrinter;

/**
 * Plays the uni-app host for BluetoothModule under Robolectric: a page, Bluetooth on, a label
 * printer in range, and the calls a page makes. Prints what each JS callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleExample {
    private static final String MAC = "00:11:22:33:44:55";

    /** A JS callback: prints what it is handed, as JSON. */
    private static UniJSCallback js(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " <- " + JSON.toJSONString(data));
            }

            // Callbacks that the module keeps for many events come through here, and they print
            // the same way, so every event shows.
            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    private static JSONObject options(String key, Object value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    @Test
    public void run() {
        Activity page = UniHost.page();
        BluetoothAdapter adapter = UniHost.adapter();
        LabelPrinter printer = new LabelPrinter(adapter, MAC, "QR-386A", "QR386A", true, false);
        BluetoothModule module = new BluetoothModule();
        module.mUniSDKInstance = new UniSDKInstance(page);

        module.isSupport(js("isSupport"));
        module.isOpen(js("isOpen"));
        module.hasPermission(js("hasPermission"));
        // Answers the request that hasPermission just made as if the user allowed it: the shadow
        // application gets the permissions, and the module gets PERMISSION_GRANTED for each
        // requested permission.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        module.searchBT(js("searchBT"));
        // Discovery start and finish are broadcast by hand around the printer's announcement;
        // idleFor(0) then runs the receivers Robolectric queued on the main looper.
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        printer.announce(page, (short) -52);
        adapter.cancelDiscovery();
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        UniHost.idleFor(0);

        // Makes the shadow device's createBond succeed; the BONDING and then BONDED broadcasts
        // below give the createBond callback both events.
        shadowOf(printer.getDevice()).setCreatedBond(true);
        module.createBond(options("mac", MAC), js("createBond"));
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            page.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, printer.getDevice())
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        UniHost.idleFor(0);
        // The shadow adapter lists no bonded devices until it is given this set.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(printer.getDevice()));
        module.listBondedBT(js("listBondedBT"));

        // connect reads the address under MACAddress, where the other calls use mac. The last
        // callback gets what the printer sends back, such as the answer to the status query below.
        module.connect(options("MACAddress", MAC), js("connect"), js("received"));
        UniHost.pause(300);
        JSONObject data = options("mac", MAC);
        data.put("gbk", "价格 12.50\r\n");
        module.sendData(data, js("sendData"));
        module.sendAscallStr("SIZE 40 mm,30 mm\r\n", js("sendAscallStr"));
        module.sendHexStr("1B213F", js("sendHexStr (a status query)"));
        UniHost.pause(500);
        module.checkConnect(options("mac", MAC), js("checkConnect"));
        module.disconnect(options("MACAddress", MAC), js("disconnect"));
        // Runs after disconnect, so it prints the closed-link answer.
        module.checkConnect(options("mac", MAC), js("checkConnect"));
        UniHost.pause(100);
        System.out.println("the printer printed " + printer.printed().length + " bytes and answered " + printer.queries());
    }
}
