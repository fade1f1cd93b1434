/*
 * Drives the itmiaoPrinter plugin through its IndexKt JS entry points (init, connect, status
 * query, send, discovery and the state and scan events) against LabelPrinter devices on
 * Robolectric's Bluetooth shadows. Helpers fill each options object, attach UtsCallback sinks and
 * block on them or on UniHost polling, so asynchronous plugin work reads as sequential calls.
 * setUp rebuilds three printers at fixed addresses before every test. tearDown removes listeners,
 * stops scanning and waits for disconnection, because the plugin's printer state outlives each
 * test. Name ordering runs a_ first, while the plugin has not yet been initialised.
 */
package uts.sdk.modules.itmiaoPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;

import com.albezo.purchase.UniHost;
import com.albezo.purchase.UniHost.UtsCallback;
import io.dcloud.uts.ArrayBuffer;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.Uint8Array;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import standin.LabelPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Runs the plugin from its JS functions. The plugin keeps one printer per process, so the order is fixed. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItmiaoPrinterTest {
    /**
     * SPP accepts only RFCOMM and BLE only GATT. STATUS_ONLY is SPP with a null model, so it
     * answers the status query but stays silent on the model query.
     */
    private static final String SPP = "00:11:22:33:44:01";
    private static final String BLE = "00:11:22:33:44:02";
    private static final String STATUS_ONLY = "00:11:22:33:44:03";

    /**
     * Used as the Context that delivers the classic discovery broadcasts sent by announce.
     */
    private Activity page;
    private LabelPrinter sppPrinter;
    private LabelPrinter blePrinter;
    private LabelPrinter statusOnlyPrinter;

    @Before
    public void setUp() {
        page = UniHost.page();
        // Each constructor replaces the previous test's printer at the same address, so printed
        // bytes, queries and status start empty. The last two flags select SPP and BLE support.
        sppPrinter = new LabelPrinter(UniHost.adapter(), SPP, "QR-SPP", "QR1", true, false);
        blePrinter = new LabelPrinter(UniHost.adapter(), BLE, "QR-BLE", "QR2", false, true);
        statusOnlyPrinter = new LabelPrinter(UniHost.adapter(), STATUS_ONLY, "QR-OLD", null, true, false);
    }

    @After
    public void tearDown() {
        // Listeners are dropped before the stop and disconnect calls, so the events those calls
        // raise cannot reach a test's callbacks.
        IndexKt.offPrinterStateChangedByJs();
        IndexKt.offScanDeviceFoundByJs();
        IndexKt.stopDiscoveryByJs(new StopDiscoveryOptionsJSONObject());
        IndexKt.disconnectPrinterByJs(new DisconnectOptionsJSONObject());
        // Disconnecting finishes asynchronously, so the flag is polled until it turns false.
        UniHost.await(() -> !IndexKt.isConnectedByJs(null));
    }

    private static InitResult init() {
        InitOptionsJSONObject options = new InitOptionsJSONObject();
        UtsCallback success = new UtsCallback();
        options.setSuccess(success);
        IndexKt.initPrinterByJs(options);
        return success.await(1);
    }

    /** Connects and waits for the capability probe; returns a ConnectResult or an ItmiaoPrinterFail. */
    private static Object connect(String mac, String mode, int timeout) {
        ConnectOptionsJSONObject options = new ConnectOptionsJSONObject();
        // Only the address is filled in; the plugin connects by deviceId.
        options.setDevice(new PrinterDevice(mac, "", null, null, null, null));
        options.setMode(mode);
        options.setTimeout(timeout);
        UtsCallback complete = new UtsCallback();
        options.setComplete(complete);
        IndexKt.connectPrinterByJs(options);
        // complete fires on success and on failure, so the result is either a ConnectResult or an
        // ItmiaoPrinterFail.
        Object result = complete.await(1);
        if (result instanceof ConnectResult) {
            // A short realtime query lets the capability probe started by the connect settle
            // before the caller continues; its own result is discarded.
            query("realtime", 100);
        }
        return result;
    }

    private static Object query(String type, int timeout) {
        QueryStatusOptionsJSONObject options = new QueryStatusOptionsJSONObject();
        options.setType(type);
        options.setTimeout(timeout);
        UtsCallback complete = new UtsCallback();
        options.setComplete(complete);
        IndexKt.queryPrinterStatusByJs(options);
        return complete.await(1);
    }

    private static Object send(Object data, String format, String mode, Boolean checkStatusBefore) {
        SendPrintDataOptionsJSONObject options = new SendPrintDataOptionsJSONObject();
        options.setData(data);
        options.setFormat(format);
        options.setMode(mode);
        options.setCheckStatusBefore(checkStatusBefore);
        options.setTimeout(2000);
        UtsCallback success = new UtsCallback();
        UtsCallback fail = new UtsCallback();
        options.setSuccess(success);
        options.setFail(fail);
        IndexKt.sendPrintDataByJs(options);
        // The helper returns once exactly one of success or fail has fired, with the 2000 ms send
        // timeout applied.
        UniHost.await(() -> success.results.size() + fail.results.size() == 1);
        return success.results.isEmpty() ? fail.results.get(0) : success.results.get(0);
    }

    private static void assertFail(int errCode, String errMsg, Object result) {
        ItmiaoPrinterFail fail = (ItmiaoPrinterFail) result;
        // The message is read through the implementation class. getErrCode returns a Number, so it
        // is compared as an int.
        assertEquals(errMsg, ((ItmiaoPrinterFailImpl) fail).getErrMsg());
        assertEquals(errCode, fail.getErrCode().intValue());
    }

    private static String mode(Object sendResult) {
        return ((SendResult) sendResult).getEffectiveMode();
    }

    @Test
    public void a_connectBeforeInitPrinterFails() {
        Object result = connect(SPP, "spp", 3000);
        // 9010001 is the first code in the getErrorMessage table and carries the not-initialised
        // message.
        assertFail(9010001, "未初始化", result);
        assertEquals("itmiao-printer", ((ItmiaoPrinterFailImpl) result).getErrSubject());
    }

    @Test
    public void initPrinterReportsTheVersionAndBluetooth() {
        InitResult result = init();
        assertEquals("1.0.0", result.getVersion());
        assertTrue(result.getBluetoothSupported());
        assertTrue(result.isBluetoothEnabled());
        // A second initPrinter call reads the adapter again and now reports Bluetooth as disabled.
        UniHost.adapter().disable();
        assertFalse(init().isBluetoothEnabled());
    }

    @Test
    public void connectPrinterFailures() {
        init();
        // An empty id or a malformed address both fail with 9010004, the device-not-found code.
        assertFail(9010004, "deviceId 为空", connect("", "spp", 3000));
        assertFail(9010004, "获取蓝牙设备失败（deviceId: 12:34）", connect("12:34", "spp", 3000));
        // The BLE printer accepts no RFCOMM link, so forcing spp fails with 9010006. An address
        // with no printer in auto mode fails both transports within the 300 ms timeout.
        assertFail(9010006, "SPP 连接失败", connect(BLE, "spp", 3000));
        assertFail(9010006, "SPP 和 BLE 均连接失败", connect("00:11:22:33:44:09", "auto", 300));
        InitOptionsJSONObject preferSpp = new InitOptionsJSONObject();
        preferSpp.setPreferredMode("spp");
        IndexKt.initPrinterByJs(preferSpp);
        // initPrinter with preferredMode spp makes spp the mode used when connect passes null, so
        // the BLE-only printer fails as an SPP attempt.
        assertFail(9010006, "SPP 连接失败", connect(BLE, null, 3000));
        assertFail(9010006, "不支持的连接模式: classic", connect(SPP, "classic", 3000));
        // Disabling the adapter comes last: after it, every connect would report 9010002 and hide
        // the earlier failure kinds.
        UniHost.adapter().disable();
        assertFail(9010002, "蓝牙未开启", connect(SPP, "spp", 3000));
    }

    @Test
    public void connectPrinterOverSppThenDisconnect() {
        init();
        ConnectResult result = (ConnectResult) connect(SPP, "spp", 3000);
        assertEquals(SPP, result.getDeviceId());
        assertEquals("spp", result.getConnectedMode());
        assertTrue(IndexKt.isConnectedByJs(null));
        // The connect probe asked for the model first and then the status.
        assertEquals(Arrays.asList("model", "status"), sppPrinter.queries());

        UtsCallback success = new UtsCallback();
        DisconnectOptionsJSONObject options = new DisconnectOptionsJSONObject();
        options.setSuccess(success);
        IndexKt.disconnectPrinterByJs(options);
        success.await(1);
        // The flag is polled after success rather than checked once.
        UniHost.await(() -> !IndexKt.isConnectedByJs(null));
    }

    @Test
    public void connectPrinterInAutoModeFallsBackToBle() {
        init();
        // The BLE-only printer refuses RFCOMM, so auto ends on ble.
        ConnectResult result = (ConnectResult) connect(BLE, "auto", 3000);
        assertEquals("ble", result.getConnectedMode());
        assertTrue(IndexKt.isConnectedByJs(null));
        // Over BLE the printer treats writes as busy until it acknowledges the notification switch
        // about 50 ms later. A control-mode result here shows the probe's model reply still came
        // back over notifications.
        assertEquals("the probe right after connecting reaches the printer", "control", mode(send("41", "hex", "auto", null)));
    }

    @Test
    public void connectPrinterOverBleAgainAfterThePrinterDroppedTheLink() {
        init();
        connect(BLE, "ble", 3000);
        // The printer ends the link from its side. The returned GATT client must be closed by the
        // plugin, and a fresh ble connect and block query must then work.
        BluetoothGatt dropped = blePrinter.dropBleLink();
        UniHost.await(() -> !IndexKt.isConnectedByJs(null));
        assertTrue("the dropped link's GATT client is closed", shadowOf(dropped).isClosed());
        assertEquals("ble", ((ConnectResult) connect(BLE, "ble", 3000)).getConnectedMode());
        assertEquals("QR2", ((PrinterStatus) query("block", 2000)).getModel());
    }

    @Test
    public void stateEventsArriveInOrder() {
        init();
        UtsCallback states = new UtsCallback();
        IndexKt.onPrinterStateChangedByJs(states);
        // The BLE printer refuses spp and yields connecting then connectFailed. The SPP connect
        // yields connecting then connected, and the disconnect yields disconnected.
        connect(BLE, "spp", 3000);
        connect(SPP, "spp", 3000);
        IndexKt.disconnectPrinterByJs(new DisconnectOptionsJSONObject());
        // This blocks until the fifth event and returns it; a user disconnect carries the reason
        // 主动断开.
        PrinterConnectionState last = states.await(5);
        assertEquals("主动断开", last.getReason());
        StringBuilder order = new StringBuilder();
        for (Object state : states.results) {
            order.append(((PrinterConnectionState) state).getState()).append(' ');
        }
        assertEquals("connecting connectFailed connecting connected disconnected ", order.toString());

        IndexKt.offPrinterStateChangedByJs();
        connect(SPP, "spp", 3000);
        // After the listener is removed, a further connect and a 100 ms pause must add no events,
        // so the count stays at 5.
        UniHost.pause(100);
        assertEquals(5, states.results.size());
    }

    @Test
    public void sendPrintDataAsHexReachesThePrinter() {
        init();
        connect(SPP, "spp", 3000);
        // Six hex digits become three bytes. In normal mode with checkStatusBefore false the data
        // goes out without a status query.
        SendResult result = (SendResult) send("1B400A", "hex", "normal", false);
        assertEquals(3, result.getBytesSent().intValue());
        assertEquals("normal", result.getEffectiveMode());
        UniHost.await(() -> sppPrinter.printed().length == 3);
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x0A}, sppPrinter.printed());
    }

    @Test
    public void sendPrintDataAsTsplSendsTextLinesAndBitmapBytes() throws Exception {
        init();
        connect(SPP, "spp", 3000);
        // The CRLF line is kept, the bare LF lines gain CR, and the empty line between them
        // vanishes. The BITMAP hex payload FF00 becomes the raw bytes FF 00, while the rest of
        // that line stays ASCII. The TEXT line is encoded in GBK.
        String tspl = "SIZE 40 mm,30 mm\r\nBITMAP 0,0,1,2,0,FF00\n\nTEXT 8,8,\"TSS24.BF2\",0,1,1,\"价\"\nPRINT 1\n";
        send(tspl, "tspl", "normal", false);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("SIZE 40 mm,30 mm\r\nBITMAP 0,0,1,2,0,".getBytes(StandardCharsets.US_ASCII));
        expected.write(new byte[]{(byte) 0xFF, 0x00, 0x0D, 0x0A});
        expected.write("TEXT 8,8,\"TSS24.BF2\",0,1,1,\"价\"\r\nPRINT 1\r\n".getBytes(Charset.forName("GBK")));
        UniHost.await(() -> sppPrinter.printed().length == expected.size());
        assertArrayEquals(expected.toByteArray(), sppPrinter.printed());
    }

    @Test
    public void sendPrintDataTakesEachDataShape() {
        init();
        connect(SPP, "spp", 3000);
        UTSArray<Number> numbers = new UTSArray<>();
        numbers.add(1);
        numbers.add(255);
        numbers.add(300);
        // Numbers keep their low byte, so 1, 255 and 300 become 01, FF and 2C (300 − 256 = 44).
        send(numbers, null, "normal", false);
        send(new ArrayBuffer(new byte[]{(byte) 0xC8}), null, "normal", false);
        send(new Uint8Array(new ArrayBuffer(new byte[]{7, 8})), null, "normal", false);
        // With binary format, 'A' becomes one byte and 价 becomes '?', since it does not fit in a
        // single byte. With the earlier sends, that makes 3 + 1 + 2 + 2 = 8 bytes.
        send("A价", "binary", "normal", false);
        UniHost.await(() -> sppPrinter.printed().length == 8);
        assertArrayEquals(new byte[]{1, (byte) 0xFF, 44, (byte) 0xC8, 7, 8, 'A', '?'}, sppPrinter.printed());
    }

    @Test
    public void sendPrintDataThatCannotBeConvertedSendsNothing() {
        init();
        connect(SPP, "spp", 3000);
        // Odd-length hex, non-hex digits, a BITMAP whose hex payload has an odd digit count, and
        // an empty number array each fail before sending. Each fails with 9010099, which
        // getErrorMessage maps to its unknown-error text.
        ItmiaoPrinterFailImpl oddHex = (ItmiaoPrinterFailImpl) send("ABC", "hex", "normal", false);
        ItmiaoPrinterFailImpl notHex = (ItmiaoPrinterFailImpl) send("ZZ", "hex", "normal", false);
        ItmiaoPrinterFailImpl badBitmap = (ItmiaoPrinterFailImpl) send("BITMAP 0,0,1,1,0,F", "tspl", "normal", false);
        ItmiaoPrinterFailImpl noBytes = (ItmiaoPrinterFailImpl) send(new UTSArray<Number>(), null, "normal", false);
        for (ItmiaoPrinterFailImpl fail : Arrays.asList(oddHex, notHex, badBitmap, noBytes)) {
            assertEquals(9010099, fail.getErrCode().intValue());
            assertTrue(fail.getErrMsg(), fail.getErrMsg().startsWith("数据格式转换失败: "));
        }
        assertTrue(noBytes.getErrMsg().endsWith("无法识别的数据类型"));
        // The pause gives any stray write time to land before checking that nothing was printed.
        UniHost.pause(100);
        assertEquals(0, sppPrinter.printed().length);
    }

    @Test
    public void sendPrintDataRoutesByTheProbedCapabilities() {
        init();
        connect(SPP, "spp", 3000);
        // With mode auto and checkStatusBefore null, the printer that answers the model query is
        // driven in control mode. The printer's model line comes back as ackResponse.
        SendResult control = (SendResult) send("41", "hex", "auto", null);
        assertEquals("control", control.getEffectiveMode());
        assertEquals("MODEL:QR1", control.getAckResponse());
        assertTrue(control.getSupportsControl());
        // On this printer, normal with a status check still reports normal, and an explicit
        // control request is honoured.
        assertEquals("normal", mode(send("41", "hex", "normal", true)));
        assertEquals("control", mode(send("41", "hex", "control", false)));
        IndexKt.disconnectPrinterByJs(new DisconnectOptionsJSONObject());

        connect(STATUS_ONLY, "spp", 3000);
        SendResult status = (SendResult) send("41", "hex", "auto", null);
        // With no model answer, auto on STATUS_ONLY falls to normal_status. statusBefore formats
        // the status byte as 0x00 followed by 正常.
        assertEquals("normal_status", status.getEffectiveMode());
        assertEquals("0x00=正常", status.getStatusBefore());
        assertTrue(status.getSupportsStatusQuery());
        assertEquals("normal_status", mode(send("41", "hex", "normal", true)));
        assertEquals("normal", mode(send("41", "hex", "normal", false)));
        // All three single-byte sends must reach the printer despite the status queries sent
        // alongside them.
        UniHost.await(() -> statusOnlyPrinter.printed().length == 3);
    }

    @Test
    public void sendPrintDataStopsOnAPrinterFault() {
        init();
        connect(STATUS_ONLY, "spp", 3000);
        statusOnlyPrinter.setStatus(LabelPrinter.NO_PAPER);
        // Cover open outranks no paper when both bits are set (0x03). Overheated is reported even
        // with 0x08 also set.
        assertFail(9010010, "打印机缺纸", send("41", "hex", "auto", true));
        statusOnlyPrinter.setStatus(LabelPrinter.NO_PAPER | LabelPrinter.COVER_OPEN);
        assertFail(9010011, "打印机盖打开", send("41", "hex", "auto", true));
        statusOnlyPrinter.setStatus(LabelPrinter.OVERHEATED | 0x08);
        assertFail(9010012, "打印机过热", send("41", "hex", "auto", true));
        // 0x08 alone is not a fault, so only 0x01, 0x02 and 0x04 block a send. Only this last send
        // prints, giving one byte in total.
        statusOnlyPrinter.setStatus(0x08);
        assertEquals("0x08=正常", ((SendResult) send("41", "hex", "auto", true)).getStatusBefore());
        UniHost.await(() -> statusOnlyPrinter.printed().length == 1);
    }

    @Test
    public void sendPrintDataToASilentPrinter() {
        init();
        sppPrinter.setSilent(true);
        connect(SPP, "spp", 3000);
        // Because the probe got no answers, auto with a status check degrades to plain normal.
        assertEquals("normal", mode(send("41", "hex", "auto", true)));
        // Control mode writes the data and then times out waiting for an answer with 9010013. The
        // printed count of 2 shows both bytes still went out.
        assertFail(9010013, "打印机无响应（可能缓冲区溢出或未出票）", send("42", "hex", "control", false));
        UniHost.await(() -> sppPrinter.printed().length == 2);
    }

    @Test
    public void sendAndQueryNeedAConnection() {
        init();
        // Both calls fail with 9010007 before touching any device.
        assertFail(9010007, "未连接打印机", send("41", "hex", "normal", false));
        assertFail(9010007, "未连接打印机", query("realtime", 100));
    }

    @Test
    public void dataLongerThanAChunkArrivesWhole() {
        init();
        byte[] spp = new byte[2500];
        byte[] ble = new byte[45];
        for (int i = 0; i < spp.length; i++) {
            // The cycling letters a to z contain neither a status-query nor a model-query byte, so
            // every byte counts as printed.
            spp[i] = (byte) (i % 26 + 'a');
        }
        System.arraycopy(spp, 0, ble, 0, ble.length);
        connect(SPP, "spp", 3000);
        assertEquals(2500, ((SendResult) send(new String(spp, StandardCharsets.US_ASCII), null, "normal", false)).getBytesSent().intValue());
        UniHost.await(() -> sppPrinter.printed().length == spp.length);
        assertArrayEquals(spp, sppPrinter.printed());
        IndexKt.disconnectPrinterByJs(new DisconnectOptionsJSONObject());

        assertEquals("ble", ((ConnectResult) connect(BLE, "ble", 3000)).getConnectedMode());
        assertEquals(45, ((SendResult) send(new String(ble, StandardCharsets.US_ASCII), null, "normal", false)).getBytesSent().intValue());
        // No wait is used here: over BLE the printer takes each write synchronously, so the bytes
        // are recorded by the time send succeeds.
        assertArrayEquals(ble, blePrinter.printed());
    }

    @Test
    public void queryPrinterStatusRealtimeAndBlock() {
        init();
        connect(BLE, "ble", 3000);
        // 0x01 | 0x04 | 0x08 = 0x0D = 13, which should decode to cover open and overheated, not
        // out of paper, and printing for 0x08.
        blePrinter.setStatus(LabelPrinter.COVER_OPEN | LabelPrinter.OVERHEATED | 0x08);
        PrinterStatus realtime = (PrinterStatus) query("realtime", 2000);
        assertEquals(13, realtime.getStatusByte().intValue());
        assertTrue(realtime.getCoverOpen());
        assertFalse(realtime.getOutOfPaper());
        assertTrue(realtime.getOverheated());
        assertTrue(realtime.getPrinting());
        assertEquals("0D", realtime.getRaw());
        PrinterStatus block = (PrinterStatus) query("block", 2000);
        assertEquals("QR2", block.getModel());
        // raw is the full reply line in hex, CR LF included.
        assertEquals("4D4F44454C3A5152320D0A", block.getRaw());

        blePrinter.setSilent(true);
        // A silent printer makes the block query time out after 300 ms with the short no-response
        // message.
        assertFail(9010013, "打印机无响应", query("block", 300));
    }

    @Test
    public void discoveryFindsClassicAndBlePrintersOnce() {
        init();
        UtsCallback found = new UtsCallback();
        UtsCallback foundOption = new UtsCallback();
        UtsCallback success = new UtsCallback();
        IndexKt.onScanDeviceFoundByJs(found);
        DiscoveryOptionsJSONObject options = new DiscoveryOptionsJSONObject();
        UTSArray<String> prefixes = new UTSArray<>();
        // Matching the lowercase prefix qr against QR-SPP and QR-BLE, while HP-200 is left out,
        // shows the filter ignores case.
        prefixes.add("qr");
        options.setNamePrefixes(prefixes);
        options.setTimeout(5000);
        options.setOnDeviceFound(foundOption);
        options.setSuccess(success);
        IndexKt.startDiscoveryByJs(options);
        sppPrinter.announce(page, (short) -50);
        new LabelPrinter(UniHost.adapter(), "00:11:22:33:44:04", "HP-200", "HP", true, false).announce(page, (short) -40);
        // Queued work, including the broadcasts just sent, runs before the BLE advertisement
        // reaches the scanners.
        UniHost.idleFor(0);
        blePrinter.advertise(UniHost.adapter(), -60);
        // A repeat sighting of the same device is dropped, so the first RSSI of −50 is kept.
        sppPrinter.announce(page, (short) -30);
        UniHost.idleFor(4000);
        // No list is reported at 4000 ms; it arrives only once the full 5000 ms timeout has
        // passed.
        assertTrue(success.results.isEmpty());
        UniHost.idleFor(1000);

        List<?> devices = ((DiscoveryResult) success.await(1)).getDevices();
        assertEquals(2, devices.size());
        // Devices are listed in the order they were first found, classic before ble.
        PrinterDevice classic = (PrinterDevice) devices.get(0);
        PrinterDevice ble = (PrinterDevice) devices.get(1);
        assertEquals(SPP, classic.getDeviceId());
        assertEquals("QR-SPP", classic.getName());
        assertEquals(-50, classic.getRssi().intValue());
        assertEquals("classic", classic.getDeviceType());
        assertTrue(classic.getSupportsSpp());
        assertEquals(BLE, ble.getDeviceId());
        assertEquals("ble", ble.getDeviceType());
        assertEquals(2, found.results.size());
        // Both the global listener and onDeviceFound received one event for each of the two
        // devices.
        assertEquals(2, foundOption.results.size());
    }

    @Test
    public void discoveryWhileScanningStoppedOrOff() {
        init();
        UtsCallback first = new UtsCallback();
        UtsCallback second = new UtsCallback();
        UtsCallback found = new UtsCallback();
        DiscoveryOptionsJSONObject options = new DiscoveryOptionsJSONObject();
        options.setSuccess(first);
        IndexKt.startDiscoveryByJs(options);
        options.setSuccess(second);
        IndexKt.startDiscoveryByJs(options);
        // A start while a scan is already running answers its own success at once with an empty
        // list.
        assertEquals(0, ((DiscoveryResult) second.await(1)).getDevices().size());

        IndexKt.onScanDeviceFoundByJs(found);
        // With the listener removed, the announce below must not reach it.
        IndexKt.offScanDeviceFoundByJs();
        sppPrinter.announce(page, (short) -50);
        UtsCallback stopped = new UtsCallback();
        StopDiscoveryOptionsJSONObject stop = new StopDiscoveryOptionsJSONObject();
        stop.setSuccess(stopped);
        IndexKt.stopDiscoveryByJs(stop);
        stopped.await(1);
        // Ten seconds of clock pass, so a scan whose timeout was still pending would have reported
        // by now.
        UniHost.idleFor(10_000);
        assertTrue("a stopped scan reports no list", first.results.isEmpty());
        assertTrue(found.results.isEmpty());
        assertFalse(UniHost.adapter().isDiscovering());

        UniHost.adapter().disable();
        options.setSuccess(first);
        IndexKt.startDiscoveryByJs(options);
        // With the adapter off, startDiscovery still succeeds, reporting an empty list at once.
        assertEquals(0, ((DiscoveryResult) first.await(1)).getDevices().size());
    }

    @Test
    public void getErrorMessageNamesEveryCode() {
        String[] messages = {"未初始化，请先调用 initPrinter", "蓝牙未开启，请先开启蓝牙", "扫描进行中，请先停止当前扫描",
                "设备未找到", "连接超时", "连接失败", "未连接打印机，请先连接", "发送数据失败", "发送超时", "打印机缺纸",
                "打印机盖打开", "打印机过热", "打印机无响应", "设备不支持 SPP", "BLE 特征值不可用"};
        for (int i = 0; i < messages.length; i++) {
            // Codes 9010001 to 9010015 map in order onto the fifteen messages.
            assertEquals(messages[i], IndexKt.getErrorMessage(9010001 + i));
        }
        assertEquals("未知错误", IndexKt.getErrorMessage(9010099));
        // Unlisted codes get the unknown message, and so does a fractional value next to a listed
        // code, so lookup needs an exact integer match.
        assertEquals("未知错误", IndexKt.getErrorMessage(9010001.5));
    }
}
