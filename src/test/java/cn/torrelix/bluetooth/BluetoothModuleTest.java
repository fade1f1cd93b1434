/*
 * Checks BluetoothModule's JS-facing calls against a Robolectric adapter and a LabelPrinter at
 * MAC. Each test calls the module and plays any broadcast or permission answer by hand. It then
 * waits through JsCallback.await for the n-th Result and compares its flag and message, and for
 * sends it also compares the exact bytes the printer got. setUp gives every test a fresh page,
 * module and printer, and tearDown closes all links. Several tests also pin which of two failing
 * conditions is reported first, and check that a replaced or unregistered callback stops
 * receiving.
 */
package cn.torrelix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.torrelix.bluetooth.model.ExtendedBluetoothDevice;
import cn.torrelix.bluetooth.model.Result;
import com.albezo.purchase.UniHost;
import com.albezo.purchase.UniHost.JsCallback;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import standin.LabelPrinter;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * The printer's address from setUp; a test that uses any other address finds no device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Activity page;
    private BluetoothModule module;
    private LabelPrinter printer;

    @Before
    public void setUp() {
        // UniHost.page() sets the shared adapter to enabled and not discovering and clears the
        // BTManager singleton; the module then works against this page.
        page = UniHost.page();
        module = new BluetoothModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        printer = new LabelPrinter(UniHost.adapter(), MAC, "QR-386A", "QR386A", true, false);
    }

    @After
    public void tearDown() {
        // Closes every link, so no socket stays open into the next test, which reuses the same
        // adapter.
        module.disconnectAll(new JsCallback());
    }

    /**
     * Takes alternating keys and values: options("mac", MAC, "hexStr", "AA") gives two keys. Each
     * key must be a String, and a repeated key keeps its last value.
     */
    private static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    private static Result<?> result(JsCallback call, int n) {
        return call.await(n);
    }

    private static void assertResult(boolean success, String message, Result<?> result) {
        // The message is compared first, so a mismatch reports the differing text rather than only
        // the flag.
        assertEquals(message, result.getMessage());
        assertEquals(success, result.isSuccess());
    }

    /** Connects to the printer; returns the receive callback. */
    private JsCallback connect() {
        JsCallback connected = new JsCallback();
        JsCallback received = new JsCallback();
        // Fails the calling test unless the first connect reply is a success.
        module.connect(options("MACAddress", MAC), connected, received);
        assertResult(true, "连接成功！", result(connected, 1));
        return received;
    }

    private Result<?> sendData(JSONObject options) {
        JsCallback sent = new JsCallback();
        module.sendData(options, sent);
        return result(sent, 1);
    }

    private void broadcast(Intent intent) {
        page.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper; idling the looper runs the module's
        // receivers before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void bondStateChanged(BluetoothDevice device, int state) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void isSupportAndIsOpenReportTheAdapter() {
        JsCallback support = new JsCallback();
        JsCallback open = new JsCallback();
        module.isSupport(support);
        module.isOpen(open);
        // The same open callback gets both isOpen replies, so result 1 is the on answer and result
        // 2 the answer after disable.
        UniHost.adapter().disable();
        module.isOpen(open);
        assertResult(true, "支持蓝牙！", result(support, 1));
        assertResult(true, "蓝牙已打开", result(open, 1));
        assertResult(false, "蓝牙未打开", result(open, 2));
    }

    @Test
    public void withoutABluetoothAdapterCallsFail() {
        // With Bluetooth reported unsupported, isSupport and searchBT both fail on one callback,
        // with isSupport's reply first.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JsCallback call = new JsCallback();
        module.isSupport(call);
        module.searchBT(call);
        assertResult(false, "不支持蓝牙！", result(call, 1));
        assertResult(false, "初始化蓝牙设备失败", result(call, 2));
    }

    @Test
    public void closeBtAndOpenBtSwitchTheAdapter() {
        JsCallback call = new JsCallback();
        // closeBT and openBT act on the adapter at once. The third call, made while Bluetooth is
        // already on, gets its own message instead of acting again.
        module.closeBT(call);
        assertFalse(UniHost.adapter().isEnabled());
        module.openBT(call);
        assertTrue(UniHost.adapter().isEnabled());
        module.openBT(call);
        assertResult(true, "蓝牙关闭操作已执行", result(call, 1));
        assertResult(true, "蓝牙打开操作已执行", result(call, 2));
        assertResult(true, "蓝牙已是打开状态", result(call, 3));
    }

    @Test
    public void hasPermissionRequestsAndAnswersFromThePageResult() {
        JsCallback call = new JsCallback();
        // No reply comes until onRequestPermissionsResult arrives; the request must carry the code
        // and first permission asserted below.
        module.hasPermission(call);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1029, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        assertTrue(call.results.isEmpty());
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertResult(true, "已经获得权限！", result(call, 1));

        // A second request is answered twice, denied and then granted. Only the first answer
        // reaches the callback, so it holds two results, not three.
        module.hasPermission(call);
        module.onRequestPermissionsResult(1029, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        module.onRequestPermissionsResult(1029, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertResult(false, "权限被拒绝！", result(call, 2));
        assertEquals(2, call.results.size());

        // When the permission is already held, hasPermission replies at once without asking the
        // page.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        module.hasPermission(call);
        assertResult(true, "已有权限！", result(call, 3));
    }

    @Test
    public void searchBtReportsStartFoundAndStop() {
        JsCallback scan = new JsCallback();
        module.searchBT(scan);
        // searchBT starts discovery itself; the start, found and stop events come only from the
        // broadcasts below.
        assertTrue(UniHost.adapter().isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        printer.announce(page, (short) -48);
        // Delivers the printer's announcement before the finish broadcast, so the found event
        // lands between start and stop.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A start that comes after the finish must not reach the callback; the scan ends with its
        // stop event, three results in all.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        assertResult(true, "开始搜索", result(scan, 1));
        Result<?> found = result(scan, 2);
        assertResult(true, "发现蓝牙设备", found);
        // The found event carries an ExtendedBluetoothDevice with the announced name, address and
        // RSSI, -48 here.
        ExtendedBluetoothDevice device = (ExtendedBluetoothDevice) found.getData();
        assertEquals(MAC, device.getAddress());
        assertEquals("QR-386A", device.getName());
        assertEquals(-48, device.getRssi());
        assertResult(true, "停止搜索", result(scan, 3));
        assertEquals("the scan callback ends with the stop event", 3, scan.results.size());
    }

    @Test
    public void searchBtRefusesWhileScanningOrOffAndStopSearchCancels() {
        JsCallback first = new JsCallback();
        JsCallback second = new JsCallback();
        module.searchBT(first);
        // A second searchBT while the first is still discovering is refused on its own callback.
        module.searchBT(second);
        assertResult(false, "正在扫描，请勿重复开始扫描", result(second, 1));
        // stopSearch cancels discovery and detaches the scan, so the later start broadcast gives
        // first nothing.
        module.stopSearch();
        assertFalse(UniHost.adapter().isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertTrue("a stopped search hands on no events", first.results.isEmpty());

        // With Bluetooth off, searchBT fails but asks for Bluetooth to be turned on, so the
        // adapter is enabled afterwards.
        UniHost.adapter().disable();
        module.searchBT(second);
        assertResult(false, "扫描失败，请先开启蓝牙", result(second, 2));
        assertTrue("searchBT asks for Bluetooth to be turned on", UniHost.adapter().isEnabled());
    }

    @Test
    public void listBondedBtListsPairedDevices() {
        // listBondedBT hands back the shadow adapter's bonded set as a list of
        // ExtendedBluetoothDevice in data.
        shadowOf(UniHost.adapter()).setBondedDevices(Collections.singleton(printer.getDevice()));
        JsCallback call = new JsCallback();
        module.listBondedBT(call);
        Result<?> listed = result(call, 1);
        assertResult(true, "已配对列表", listed);
        List<?> devices = (List<?>) listed.getData();
        assertEquals(MAC, ((ExtendedBluetoothDevice) devices.get(0)).getAddress());

        UniHost.adapter().disable();
        module.listBondedBT(call);
        assertResult(false, "请先打开蓝牙", result(call, 2));
    }

    @Test
    public void createBondAndRemoveBondReportBondEvents() {
        BluetoothDevice device = printer.getDevice();
        // Makes the shadow's createBond succeed; the BONDING and BONDED broadcasts then give the
        // bond callback one event each.
        shadowOf(device).setCreatedBond(true);
        JsCallback bond = new JsCallback();
        module.createBond(options("mac", MAC), bond);
        bondStateChanged(device, BluetoothDevice.BOND_BONDING);
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertResult(true, "配对中", result(bond, 1));
        assertResult(true, "成功配对", result(bond, 2));

        JsCallback again = new JsCallback();
        // pairBT on a device that is already bonded is refused rather than bonding again.
        module.pairBT(options("mac", MAC), again);
        assertResult(false, "该蓝牙设备已成功配对!", result(again, 1));

        JsCallback unbond = new JsCallback();
        // removeBond reports the following BOND_NONE event with a false flag and the 配对失败 message.
        // A second removeBond on the now unbonded device is refused.
        module.removeBond(options("mac", MAC), unbond);
        bondStateChanged(device, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertResult(false, "配对失败", result(unbond, 1));
        module.removeBond(options("mac", MAC), again);
        assertResult(false, "该蓝牙设备未成功配对!", result(again, 2));
    }

    @Test
    public void bondEventsReachAPageOpenedAfterTheFirstIsDestroyed() {
        // Destroying the first module's page must not stop bond events: a new module on a new page
        // still gets BONDING for its createBond.
        module.isSupport(new JsCallback());
        module.onActivityDestroy();
        BluetoothModule later = new BluetoothModule();
        later.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(printer.getDevice()).setCreatedBond(true);
        JsCallback bond = new JsCallback();
        later.createBond(options("mac", MAC), bond);
        bondStateChanged(printer.getDevice(), BluetoothDevice.BOND_BONDING);
        assertResult(true, "配对中", result(bond, 1));
    }

    @Test
    public void pairBtOnAnUnbondedDeviceStartsBonding() {
        shadowOf(printer.getDevice()).setCreatedBond(true);
        JsCallback bond = new JsCallback();
        // On an unbonded device pairBT starts bonding. The shadow device reads BOND_BONDED right
        // after, before any broadcast, and the BONDED broadcast gives the success reply.
        module.pairBT(options("mac", MAC), bond);
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getDevice().getBondState());
        bondStateChanged(printer.getDevice(), BluetoothDevice.BOND_BONDED);
        assertResult(true, "成功配对", result(bond, 1));
    }

    @Test
    public void connectCheckConnectAndDisconnect() {
        connect();
        JsCallback check = new JsCallback();
        module.checkConnect(options("mac", MAC), check);
        assertResult(true, "当前socket连接可用！", result(check, 1));
        // isConnected returns its Result directly, with the same message that checkConnect sends
        // to the callback.
        assertResult(true, "当前socket连接可用！", module.isConnected());

        JsCallback call = new JsCallback();
        module.disconnect(options("MACAddress", MAC), call);
        assertResult(true, "已断开连接！", result(call, 1));
        module.checkConnect(options("mac", MAC), check);
        assertResult(false, "当前socket连接已关闭，请重新连接！", result(check, 2));
        assertResult(false, "当前socket连接已关闭，请重新连接！", module.isConnected());
    }

    @Test
    public void connectToADeviceThatIsNotThereFails() {
        JsCallback status = new JsCallback();
        module.registerConnectStatusChangeCallback(status);
        JsCallback call = new JsCallback();
        // A connect to an address with no printer fails with data "socket closed", and the status
        // callback still gets a disconnected event. A null receive callback is accepted.
        module.connect(options("MACAddress", "00:11:22:33:44:99"), call, null);
        Result<?> failed = result(call, 1);
        assertResult(false, "连接失败！", failed);
        assertEquals("socket closed", failed.getData());
        assertResult(true, "ACTION_ACL_DISCONNECTED", result(status, 1));
    }

    @Test
    public void disconnectAllReleasesEveryLink() {
        connect();
        JsCallback call = new JsCallback();
        module.disconnectAll(call);
        assertResult(true, "断开所有连接成功", result(call, 1));
        assertResult(false, "当前socket连接已关闭，请重新连接！", module.isConnected());
    }

    @Test
    public void macAddressesAreCheckedBeforeAnyLink() {
        JsCallback call = new JsCallback();
        // Addresses without separators or with dashes are refused, and an empty mac gets its own
        // message. Null or empty options are refused before any address check. Each failure goes
        // to the one callback in call order.
        module.connect(options("MACAddress", "001122334455"), call, null);
        module.connect(options("MACAddress", "00-11-22-33-44-55"), call, null);
        module.checkConnect(options("mac", ""), call);
        module.sendData(null, call);
        module.disconnect(new JSONObject(), call);
        assertResult(false, "蓝牙MAC地址不正确！", result(call, 1));
        assertResult(false, "蓝牙MAC地址不正确！", result(call, 2));
        assertResult(false, "蓝牙MAC地址不能为空！", result(call, 3));
        assertResult(false, "options参数错误！", result(call, 4));
        assertResult(false, "options参数错误！", result(call, 5));

        JsCallback connected = new JsCallback();
        // Mixed slash and space separators are accepted, and the connect reaches the printer at
        // MAC.
        module.connect(options("MACAddress", "00/11 22:33:44:55"), connected, null);
        assertResult(true, "连接成功！", result(connected, 1));
    }

    @Test
    public void sendDataSendsTheFirstPayloadInOrder() {
        connect();
        JSONArray bytes = new JSONArray();
        bytes.add(300);
        bytes.add(-1);
        // Each call holds several payload keys and only one is sent. The order of precedence is
        // bytes, then hexStr, then utf8, then gbk, then ascii. bytes 300 and -1 keep their low
        // eight bits, 44 and 0xFF, and ascii turns 价 into '?'. That makes 2+2+3+2+2 = 11 bytes,
        // and the empty bytes array is refused as no valid data.
        assertResult(true, "发送成功！", sendData(options("mac", MAC, "bytes", bytes, "hexStr", "AA")));
        assertResult(true, "发送成功！", sendData(options("mac", MAC, "hexStr", "0A0B", "utf8", "x")));
        assertResult(true, "发送成功！", sendData(options("mac", MAC, "utf8", "价", "gbk", "x")));
        assertResult(true, "发送成功！", sendData(options("mac", MAC, "gbk", "价", "ascii", "x")));
        assertResult(true, "发送成功！", sendData(options("mac", MAC, "ascii", "A价")));
        assertResult(false, "未发送有效数据，请至少填写一种有效格式", sendData(options("mac", MAC, "bytes", new JSONArray())));
        // The bytes reach the printer asynchronously, so the test waits until all 11 have arrived
        // before comparing them.
        UniHost.await(() -> printer.printed().length == 11);
        byte[] gbk = "价".getBytes(Charset.forName("GBK"));
        assertArrayEquals(new byte[]{44, (byte) 0xFF, 0x0A, 0x0B, (byte) 0xE4, (byte) 0xBB, (byte) 0xB7,
                gbk[0], gbk[1], 'A', '?'}, printer.printed());
    }

    @Test
    public void sendDataWithABadHexStrSendsNothing() {
        connect();
        try {
            // A hexStr with a non-hex digit makes sendData throw NumberFormatException instead of
            // replying, and nothing is written.
            sendData(options("mac", MAC, "hexStr", "0G"));
            fail("a hexStr that is not hex is not sent");
        } catch (NumberFormatException expected) {
            assertEquals(0, printer.printed().length);
        }
    }

    @Test
    public void sendDataNeedsAnOpenLink() {
        assertResult(false, "当前socket连接已关闭，请重新连接！", sendData(options("mac", MAC, "ascii", "x")));
    }

    @Test
    public void sendCallsWriteOnTheLastLink() {
        connect();
        JsCallback call = new JsCallback();
        // These single-format calls take no mac and write to the last opened link. sendBytes keeps
        // each short's low byte, so 0x1FF, 256 and -1 give FF, 00, FF, and é is C3 A9 in UTF-8: 11
        // bytes in all.
        module.sendAscallStr("AB", call);
        module.sendBytes(new short[]{0x1FF, 256, -1}, call);
        module.sendGBKStr("价", call);
        module.sendHexStr("0D0A", call);
        module.sendUtf8Str("é", call);
        for (int i = 1; i <= 5; i++) {
            assertResult(true, "发送成功！", result(call, i));
        }
        byte[] gbk = "价".getBytes(Charset.forName("GBK"));
        UniHost.await(() -> printer.printed().length == 11);
        assertArrayEquals(new byte[]{'A', 'B', (byte) 0xFF, 0, (byte) 0xFF, gbk[0], gbk[1], 0x0D, 0x0A,
                (byte) 0xC3, (byte) 0xA9}, printer.printed());
    }

    @Test
    public void sendCallsWithoutALinkOrDataFail() {
        JsCallback call = new JsCallback();
        module.sendAscallStr("AB", call);
        module.sendBytes(new short[]{1}, call);
        // An empty GBK string is refused as empty data before the missing link is reported, unlike
        // the other four calls.
        module.sendGBKStr("", call);
        module.sendHexStr("0A", call);
        module.sendUtf8Str("x", call);
        assertResult(false, "请先连接！", result(call, 1));
        assertResult(false, "请先连接！", result(call, 2));
        assertResult(false, "数据不能为空！", result(call, 3));
        assertResult(false, "请先连接！", result(call, 4));
        assertResult(false, "请先连接！", result(call, 5));
    }

    @Test
    public void bytesTheDeviceSendsReachTheReceiveCallback() {
        JsCallback received = connect();
        JsCallback sent = new JsCallback();
        // After setStatus(NO_PAPER), the test expects the printer's answer to the query on the
        // receive callback as the hex text "02".
        printer.setStatus(LabelPrinter.NO_PAPER);
        module.sendHexStr("1B213F", sent);
        Result<?> answer = result(received, 1);
        assertResult(true, "接收到数据", answer);
        assertEquals("02", answer.getData());

        JsCallback registered = new JsCallback();
        // registerReceivedCallback replaces the receive callback given at connect, and
        // resetReceivedCallback replaces that one in turn, replying synchronously.
        module.registerReceivedCallback(registered);
        module.sendHexStr("1B213F", sent);
        assertEquals("02", ((Result<?>) registered.await(1)).getData());

        JsCallback reset = new JsCallback();
        assertResult(true, "重置回调成功！", module.resetReceivedCallback(reset));
        module.sendHexStr("1B213F", sent);
        reset.await(1);
        // After unregistering, the fourth answer reaches no callback. The test waits for all four
        // queries at the printer plus 400 ms, then checks that each callback got exactly one
        // answer.
        module.unRegisterReceivedCallback();
        module.sendHexStr("1B213F", sent);
        UniHost.await(() -> printer.queries().size() == 4);
        UniHost.pause(400);
        assertEquals(1, received.results.size());
        assertEquals(1, registered.results.size());
        assertEquals(1, reset.results.size());
    }

    @Test
    public void resetReceivedCallbackNeedsALinkAndACallback() {
        // A null callback is refused before the missing link is checked.
        assertResult(false, "回调不能为空，否则无法接受到数据！", module.resetReceivedCallback(null));
        assertResult(false, "当前无可用连接，请确保是否已连接！", module.resetReceivedCallback(new JsCallback()));
    }

    @Test
    public void linkEventsReachTheConnectStatusCallback() {
        JsCallback status = new JsCallback();
        // The status callback gets ACL connected and disconnected events as links open and close.
        module.registerConnectStatusChangeCallback(status);
        connect();
        assertResult(true, "ACTION_ACL_CONNECTED", result(status, 1));
        module.disconnect(options("MACAddress", MAC), new JsCallback());
        assertResult(true, "ACTION_ACL_DISCONNECTED", result(status, 2));

        JsCallback set = new JsCallback();
        assertResult(false, "回调不能为空，否则无法接受到数据！", module.setConnectStatusChangeCallback(null));
        // setConnectStatusChangeCallback refuses null and otherwise replaces the registered
        // callback, so the second connect reaches set and not status.
        assertResult(true, "重置回调成功！", module.setConnectStatusChangeCallback(set));
        connect();
        assertResult(true, "ACTION_ACL_CONNECTED", result(set, 1));
        // After unregistering, the event from disconnectAll reaches neither callback; pause(200)
        // gives a late event time to arrive before the counts.
        module.unRegisterConnectStatusChangeCallback();
        module.disconnectAll(new JsCallback());
        UniHost.pause(200);
        assertEquals(1, set.results.size());
        assertEquals(2, status.results.size());
    }
}
