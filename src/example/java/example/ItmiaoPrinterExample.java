/*
 * Drives the itmiaoPrinter plugin's JS entry points in IndexKt as a uni-app page would, and prints
 * what each JS function receives. The run covers init and a state listener, then a discovery
 * filtered to names starting with QR that sees one printer by broadcast and one by advertisement.
 * It then connects to the first printer, makes two sends and two status queries, and disconnects.
 * Each options object carries its own success and fail callbacks. UniHost.pause or idleFor after
 * each call runs the main looper, so background results reach those callbacks before the next
 * call. Nothing is asserted.
 */
package example;

import android.app.Activity;

import com.albezo.purchase.UniHost;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.LabelPrinter;
import uts.sdk.modules.itmiaoPrinter.ConnectOptionsJSONObject;
import uts.sdk.modules.itmiaoPrinter.DisconnectOptionsJSONObject;
import uts.sdk.modules.itmiaoPrinter.DiscoveryOptionsJSONObject;
import uts.sdk.modules.itmiaoPrinter.IndexKt;
import uts.sdk.modules.itmiaoPrinter.InitOptionsJSONObject;
import uts.sdk.modules.itmiaoPrinter.PrinterDevice;
import uts.sdk.modules.itmiaoPrinter.QueryStatusOptionsJSONObject;
import uts.sdk.modules.itmiaoPrinter.SendPrintDataOptionsJSONObject;

/**
 * Plays the uni-app host for the itmiaoPrinter plugin under Robolectric: a page, Bluetooth on, a
 * classic and a BLE label printer in range, and the JS calls a page makes. Prints what each JS
 * function receives, by property name.
 */
@RunWith(RobolectricTestRunner.class)
public class ItmiaoPrinterExample {
    /**
     * The constructor flag makes fastjson serialize by field, so plugin objects print under their
     * property names.
     */
    private static final SerializeConfig BY_PROPERTY = new SerializeConfig(true);

    /** A JS function: prints its argument as JSON. */
    private static UTSCallback js(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // A call with no arguments prints (); nothing past the first argument is shown.
                System.out.println(name + " <- " + (args.length == 0 ? "()" : JSON.toJSONString(args[0], BY_PROPERTY)));
                return null;
            }
        };
    }

    @Test
    public void run() {
        Activity page = UniHost.page();
        LabelPrinter classic = new LabelPrinter(UniHost.adapter(), "00:11:22:33:44:01", "QR-SPP", "QR1", true, false);
        LabelPrinter ble = new LabelPrinter(UniHost.adapter(), "00:11:22:33:44:02", "QR-BLE", "QR2", false, true);

        InitOptionsJSONObject init = new InitOptionsJSONObject();
        init.setSuccess(js("initPrinter.success"));
        IndexKt.initPrinterByJs(init);
        // Registered before discovery and connect, so the state changes those later calls cause
        // are printed as they happen.
        IndexKt.onPrinterStateChangedByJs(js("onPrinterStateChanged"));

        DiscoveryOptionsJSONObject discovery = new DiscoveryOptionsJSONObject();
        UTSArray<String> prefixes = new UTSArray<>();
        prefixes.add("QR");
        discovery.setNamePrefixes(prefixes);
        discovery.setTimeout(3000);
        discovery.setOnDeviceFound(js("startDiscovery.onDeviceFound"));
        discovery.setSuccess(js("startDiscovery.success"));
        IndexKt.startDiscoveryByJs(discovery);
        // The classic printer is found through a broadcast, which idleFor(0) delivers. The BLE one
        // advertises, and idleFor(3000) moves the looper clock by the 3000 ms discovery timeout,
        // so work posted for that timeout falls due at once.
        classic.announce(page, (short) -50);
        UniHost.idleFor(0);
        ble.advertise(UniHost.adapter(), -60);
        UniHost.idleFor(3000);

        ConnectOptionsJSONObject connect = new ConnectOptionsJSONObject();
        // Only the address and name are filled in, and they pick the classic printer.
        connect.setDevice(new PrinterDevice("00:11:22:33:44:01", "QR-SPP", null, null, null, null));
        connect.setSuccess(js("connectPrinter.success"));
        connect.setFail(js("connectPrinter.fail"));
        IndexKt.connectPrinterByJs(connect);
        UniHost.pause(800);

        send("1B400A", "hex");
        send("SIZE 40 mm,30 mm\nCLS\nBITMAP 10,10,1,2,0,FF81\nTEXT 10,40,\"TSS24.BF2\",0,1,1,\"价格 12.50\"\nPRINT 1\n", "tspl");
        query("realtime");
        query("block");

        DisconnectOptionsJSONObject disconnect = new DisconnectOptionsJSONObject();
        disconnect.setSuccess(js("disconnectPrinter.success"));
        IndexKt.disconnectPrinterByJs(disconnect);
        UniHost.pause(300);
        // Asked after disconnect; the plugin's answer is returned directly and printed, not passed
        // to a callback.
        System.out.println("isConnected -> " + IndexKt.isConnectedByJs(null));
        System.out.println("the printer printed " + classic.printed().length + " bytes and answered " + classic.queries());
    }

    /**
     * Sends one payload in the given format, then waits 600 ms so its success or fail prints
     * before the next call.
     */
    private static void send(String data, String format) {
        SendPrintDataOptionsJSONObject options = new SendPrintDataOptionsJSONObject();
        options.setData(data);
        options.setFormat(format);
        options.setSuccess(js("sendPrintData(" + format + ").success"));
        options.setFail(js("sendPrintData(" + format + ").fail"));
        IndexKt.sendPrintDataByJs(options);
        UniHost.pause(600);
    }

    /**
     * Queries status with the given type; the 400 ms pause lets the answer come back before the
     * next step.
     */
    private static void query(String type) {
        QueryStatusOptionsJSONObject options = new QueryStatusOptionsJSONObject();
        options.setType(type);
        options.setSuccess(js("queryPrinterStatus(" + type + ").success"));
        options.setFail(js("queryPrinterStatus(" + type + ").fail"));
        IndexKt.queryPrinterStatusByJs(options);
        UniHost.pause(400);
    }
}
