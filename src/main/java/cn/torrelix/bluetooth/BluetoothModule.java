/*
 * Exposes Bluetooth Classic operations to uni-app JavaScript as a UniModule: adapter on/off and
 * support checks, runtime permission requests, device discovery, bonding, socket connections and
 * data writes, all through the process-wide BTManager singleton. Each JS entry checks its
 * arguments, usually calls initAdapter so the bond receiver and BTManager exist, then answers its
 * callback with a Result. Long-lived callbacks for scan, bond, received data and connection status
 * are stored in fields. The DiscoveryListener, EventObserver and BondCallback methods this class
 * implements feed them later through invokeAndKeepAlive, so the JS side can be called many times.
 * Writes go either to a connection looked up by MAC and UUID or to the manager's last connection,
 * and each write answers its callback once.
 */
package cn.torrelix.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import cn.torrelix.bluetooth.model.ExtendedBluetoothDevice;
import cn.torrelix.bluetooth.model.Result;
import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.DiscoveryListener;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.bluetooth.UUIDWrapper;
import cn.wandersnail.bluetooth.WriteCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothModule extends UniModule implements DiscoveryListener, EventObserver, BondCallback {

    /**
     * Receives every chunk that arrives on an observed connection via onRead. It is set by connect
     * only after the socket succeeds, or by registerReceivedCallback and resetReceivedCallback,
     * and it is cleared only by unRegisterReceivedCallback.
     */
    private   UniJSCallback receivedCallback;
    /**
     * Held for one discovery run: searchBT sets it, start and found events keep it alive, and
     * onDiscoveryStop or onDiscoveryError invoke it one last time and null it, so a new search can
     * store a fresh one.
     */
    private   UniJSCallback scanback;
    /**
     * Pending permission callback. It is stored only when hasPermission actually asks the system,
     * and cleared once onRequestPermissionsResult answers it for request code 1029.
     */
    private   UniJSCallback permissionCallback;
    /**
     * Connection status listener fed by onConnectionStateChanged.
     * registerConnectStatusChangeCallback or setConnectStatusChangeCallback replace it, and
     * unRegisterConnectStatusChangeCallback clears it.
     */
    private   UniJSCallback connectStatusChangeCallback = null;
    /**
     * Callback of the last createBond, pairBT or removeBond that started a bond change. It is
     * never cleared here, and the receiver does not filter by device, so later bond broadcasts for
     * any device still reach it until another call replaces it.
     */
    private   UniJSCallback  bondback;
    /**
     * Each module registers its own receiver on its page in initAdapter, so bond changes reach the
     * module whose bond callback is waiting; onActivityDestroy unregisters it.
     */
    private  BluetoothModule.MyBtReceiver btReceiver;
    private DecimalFormat format = new DecimalFormat("0.00");

    String TAG = "TORRELIX_BLUETOOTH_PRINT";

    /**
     * Registers this module's bond-state receiver once, and initializes the BTManager singleton.
     * The lock keeps two concurrent first calls from registering two receivers. Returns true only
     * on the call that did the initialization.
     */
    private  boolean initAdapter(){
        synchronized (BluetoothModule.this) {
            if (btReceiver == null) {
                IntentFilter intent = new IntentFilter();
                btReceiver = new MyBtReceiver(BluetoothModule.this);
                intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                // The receiver is registered on the page's context, and onActivityDestroy
                // unregisters it from that same context under the same lock. A later call on this
                // instance would then register a new receiver.
                mUniSDKInstance.getContext().registerReceiver(btReceiver, intent);
            }
            // BTManager is a process-wide singleton, so later calls from any module instance
            // return here.
            if (BTManager.getInstance().isInitialized()){
                return false;
            }
            BTManager.getInstance().initialize((Application) mUniSDKInstance.getContext().getApplicationContext());
            return true;
        }
    }

    @Override
    public void onBluetoothAdapterStateChanged(int state) {
        Log.d(TAG, "onBluetoothAdapterStateChanged" + state);
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuidWrapper, int state) {
        Log.d(TAG, "onConnectionStateChanged" + state);
        switch (state) {
            case 0x02:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result<>(true,"配对中"));
                }

                break;
            case 0x03:
                if (bondback != null) {
                    bondback.invokeAndKeepAlive(new Result<>(true,"成功配对"));
                }
                break;
            case 0x04:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result<>(true,"ACTION_ACL_CONNECTED"));
                }
                break;
            case 0x05:
            case 0x0:
                if (connectStatusChangeCallback != null) {
                    connectStatusChangeCallback.invokeAndKeepAlive(new Result<>(true,"ACTION_ACL_DISCONNECTED"));
                }
                break;

        }
    }

    /**********************搜索相关函数开始***********************/
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        Log.d(TAG, "onDeviceFound");
        if (scanback != null) {
            ExtendedBluetoothDevice extendedBluetoothDevice = new ExtendedBluetoothDevice(device);
            extendedBluetoothDevice.setRssi(rssi);
            scanback.invokeAndKeepAlive(new Result<ExtendedBluetoothDevice>(true,"发现蓝牙设备",extendedBluetoothDevice));
        }
    }

    @Override
    public void onDiscoveryError(int errorCode, String errorMsg) {
        Log.d(TAG, "onDiscoveryError");
        // 搜索失败
        if (scanback != null) {
            JSONObject errData = new JSONObject();
            errData.put("errorCode",errorCode);
            errData.put("errorMsg",errorMsg);
            scanback.invoke(new Result<>(true,"搜索失败",errData));
            scanback = null;

        }
    }

    @Override
    public void onDiscoveryStart() {
        // 开始搜索
        Log.d(TAG, "onDiscoveryStart");
        if (scanback != null) {
            scanback.invokeAndKeepAlive(new Result<>(true,"开始搜索"));
        }
    }

    @Override
    public void onDiscoveryStop() {
        Log.d(TAG, "onDiscoveryStop");
        if (scanback != null) {
            // Final event of a normal scan. Unlike invokeAndKeepAlive, invoke lets the JS callback
            // go, and nulling the field turns later onDeviceFound calls into no-ops.
            scanback.invoke(new Result<>(true,"停止搜索"));
            scanback = null;
        }
    }

    /**********************搜索相关函数结束***********************/

    @Override
    public void onWrite(BluetoothDevice device, UUIDWrapper uuid, String text, byte[] data, boolean result) {
    }

    @Override
    public void onRead(BluetoothDevice device, UUIDWrapper uuid, byte[] value) {
        if (receivedCallback != null) {
            receivedCallback.invokeAndKeepAlive(new Result<>(true,"接收到数据",ByteTool.Bytes2Hex(value)));
        }
    }

    /**
     * Reports whether the connection for a MAC (key "mac") and an optional service UUID is usable:
     * it must exist, be connected and not be released. It only looks the connection up through
     * getConnection and never opens one.
     */
    @UniJSMethod(uiThread = true)
    public void checkConnect(JSONObject options, UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            call.invoke(new Result<>(false,"初始化蓝牙设备失败"));
            return;
        }

        // Options are checked after the adapter, so a missing adapter is reported first even when
        // the options are also missing.
        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误！"));
            return;
        }
        String macAddr = options.getString("mac");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不能为空！"));
            return;
        }
        // Accepts six two-digit hex groups joined by a colon, slash or whitespace, e.g.
        // "00:1A:2b:3C:4D:5E" or "00 1A 2B 3C 4D 5E". "001A2B3C4D5E" fails because a separator is
        // required, and "00-1A-2B-3C-4D-5E" fails because '-' is not in the separator set.
        if (!macAddr.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不正确！"));
            return;
        }
        String uuidStr = options.getString("uuid");
        // An empty uuid selects the library's default UUID. Otherwise the text is lowercased and
        // parsed by UUID.fromString, which throws IllegalArgumentException for malformed input
        // instead of answering the callback.
        Connection conn = BTManager.getInstance().getConnection(macAddr, TextUtils.isEmpty(uuidStr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuidStr.toLowerCase())));
        if (conn != null && conn.isConnected() && !conn.isReleased()){
            call.invoke(new Result<>(true,"当前socket连接可用！"));
        } else {
            call.invoke(new Result<>(false,"当前socket连接已关闭，请重新连接！"));
        }
    }

    /**
     * Asks the adapter to turn off. A false return from disable() is reported as failure, while
     * true only means the request was accepted.
     */
    @UniJSMethod(uiThread = true)
    public void closeBT(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null || !BTManager.getInstance().getBluetoothAdapter().disable()) {
            call.invoke(new Result<>(false,"蓝牙关闭失败"));
            return;
        }
        call.invoke(new Result<>(true,"蓝牙关闭操作已执行"));
    }

    /**
     * Opens a connection for options.MACAddress (not "mac" as in checkConnect) and an optional
     * uuid. This module is registered as the connection's EventObserver, so onRead and
     * onConnectionStateChanged receive its events. connectcall is answered once with success or
     * failure.
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback connectcall, UniJSCallback recivcall) {
        if (connectcall == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            connectcall.invoke(new Result<>(false,"初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            connectcall.invoke(new Result<>(false,"options参数错误！"));
            return;
        }
        String macAddr = options.getString("MACAddress");
        if (TextUtils.isEmpty(macAddr)) {
            connectcall.invoke(new Result<>(false,"蓝牙MAC地址不能为空！"));
            return;
        }
        if (!macAddr.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            connectcall.invoke(new Result<>(false,"蓝牙MAC地址不正确！"));
            return;
        }
        String uuidStr = options.getString("uuid");
        // createConnection returns null for parameters the library rejects; a non-null connection
        // still has to connect asynchronously below.
        Connection conn = BTManager.getInstance().createConnection(macAddr, TextUtils.isEmpty(uuidStr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuidStr.toLowerCase())), this);
        if (conn == null) {
            connectcall.invoke(new Result<>(false,"创建连接失败，请检查参数！"));
            return;
        }
        conn.connect(new ConnectCallback() {//连接蓝牙打印
            @Override
            public void onSuccess() {
                // recivcall becomes the receive callback only after success. A failed attempt
                // therefore leaves any earlier receive callback in place.
                receivedCallback = recivcall;
                connectcall.invoke(new Result<>(true,"连接成功！"));
            }
            @Override
            public void onFail(String message, Throwable t) {
                connectcall.invoke(new Result<>(false,"连接失败！",message));
            }
        });
    }

    /**
     * Starts pairing only when the device is currently unbonded. bondback then gets bonding,
     * bonded or failed updates from the receiver and from onConnectionStateChanged. The MAC is not
     * format-checked here, unlike in the connection methods.
     */
    @UniJSMethod(uiThread = true)
    public void createBond(JSONObject options, UniJSCallback call) {
        if (call == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误!"));
            return;
        }
        initAdapter();
        String macAddr = options.getString("mac");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙mac不能为空!"));
            return;
        }
        // A device in BOND_BONDING also takes the else branch, so it is answered with the
        // already-paired failure.
        if (BTManager.getInstance().getBondState(macAddr) == BluetoothDevice.BOND_NONE) {
            bondback = call;
            BTManager.getInstance().createBond(macAddr);
        } else {
            call.invoke(new Result<>(false,"该蓝牙设备已成功配对!"));
        }
    }

    /**
     * Releases the connection for options.MACAddress and uuid, then reports success
     * unconditionally, whether or not such a connection existed.
     */
    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject options, UniJSCallback call) {

        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            call.invoke(new Result<>(false,"初始化蓝牙设备失败"));
            return;
        }

        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误！"));
            return;
        }
        String macAddr = options.getString("MACAddress");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不能为空！"));
            return;
        }
        if (!macAddr.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不正确！"));
            return;
        }
        String uuidStr = options.getString("uuid");
        BTManager.getInstance().releaseConnection(macAddr, TextUtils.isEmpty(uuidStr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuidStr.toLowerCase())));
        call.invoke(new Result<>(true,"已断开连接！"));
    }

    /**
     * Releases every connection the manager holds; it fails only when no Bluetooth adapter is
     * available.
     */
    @UniJSMethod(uiThread = true)
    public void disconnectAll(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            call.invoke(new Result<>(false,"初始化蓝牙设备失败"));
            return;
        } else {
            BTManager.getInstance().releaseAllConnections();
            call.invoke(new Result<>(true,"断开所有连接成功"));
        }
    }

    /**
     * From API level S onward only BLUETOOTH_SCAN is checked; when it is missing, the scan,
     * advertise, connect and both location permissions are requested together. Below S the two
     * location permissions are checked separately, and only the missing ones are requested. When
     * nothing is missing the callback answers at once; otherwise it is stored for
     * onRequestPermissionsResult. The context is cast to Activity because requestPermissions needs
     * one.
     */
    @UniJSMethod(uiThread = true)
    public void hasPermission(UniJSCallback permissionCallback) {
        if (permissionCallback == null) {
            return;
        }
        List<String> permissions = new ArrayList<>();
        // 版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //检查该权限是否已经获取
            int permissionScan = ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
            if (permissionScan != PackageManager.PERMISSION_GRANTED) {//权限没有授予
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            //检查该权限是否已经获取
            int permissionLocInfo = ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionLocInfo != PackageManager.PERMISSION_GRANTED) {//权限没有授予
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);              }
            int permissionLoc = ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionLoc != PackageManager.PERMISSION_GRANTED) {//权限没有授予
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (permissions.size() > 0) {
            this.permissionCallback = permissionCallback;
            // Must match the case in onRequestPermissionsResult; results with any other code leave
            // permissionCallback untouched.
            final int requestCode = 1029;
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    permissions.toArray(new String[0]),
                    requestCode);
        } else {
            permissionCallback.invoke(new Result<>(true,"已有权限！"));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1029:
                if (this.permissionCallback != null) {
                    // 如果请求被取消，grantResults 数组为空。
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 获取权限
                        permissionCallback.invoke(new Result<>(true,"已经获得权限！"));
                    } else {
                        //用户拒绝权限
                        permissionCallback.invoke(new Result<>(false,"权限被拒绝！"));
                    }
                    // Clearing it makes a repeated result for the same request code a no-op.
                    permissionCallback = null;
                }
                break;
        }
    }

    /**
     * Synchronous call (uiThread false) that returns its Result directly. It reports availability
     * whenever the manager holds any connection, without the connected and released checks that
     * checkConnect makes.
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected() {
        Connection connection = BTManager.getInstance().getFirstConnection();
        if (connection != null){
            return new Result<>(true,"当前socket连接可用！");
        } else {
            return new Result<>(false,"当前socket连接已关闭，请重新连接！");
        }
    }

    /**
     * Reports the adapter's on/off state through BTManager.isBluetoothOn.
     */
    @UniJSMethod(uiThread = true)
    public void isOpen(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().isBluetoothOn()) {
            call.invoke(new Result<>(true,"蓝牙已打开"));
        } else {
            call.invoke(new Result<>(false,"蓝牙未打开"));
        }
    }

    /**
     * A null adapter after initialization is taken to mean the device has no Bluetooth support.
     */
    @UniJSMethod(uiThread = true)
    public void isSupport(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            call.invoke(new Result<>(false,"不支持蓝牙！"));
        } else {
            call.invoke(new Result<>(true,"支持蓝牙！"));
        }
    }

    /**
     * Lists bonded devices only while the adapter is enabled. Each entry is wrapped without an
     * RSSI, and an enabled adapter with no bonds yields an empty list with success.
     */
    @UniJSMethod(uiThread = true)
    public void listBondedBT(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null || !BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            call.invoke(new Result<>(false,"请先打开蓝牙"));
        } else {
            List<ExtendedBluetoothDevice> result = new ArrayList<>();
            for (BluetoothDevice device : BTManager.getInstance().getBluetoothAdapter().getBondedDevices()) {
                result.add(new ExtendedBluetoothDevice(device));
            }
            call.invoke(new Result<>(true,"已配对列表", result));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityDestroy() {
        // 页面销毁时注销本模块的配对广播接收器，之后的页面各自注册
        synchronized (BluetoothModule.this) {
            if (btReceiver != null) {
                mUniSDKInstance.getContext().unregisterReceiver(btReceiver);
                btReceiver = null;
            }
        }
        super.onActivityDestroy();
    }


    /**
     * enable() runs asynchronously and its return value is ignored, so success here only means the
     * request was issued; isOpen can confirm the state later.
     */
    @UniJSMethod(uiThread = true)
    public void openBT(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() != null) {
            if (BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
                call.invoke(new Result<>(true, "蓝牙已是打开状态"));
            } else {
                BTManager.getInstance().getBluetoothAdapter().enable();
                call.invoke(new Result<>(true,"蓝牙打开操作已执行"));
            }
        } else {
            call.invoke(new Result<>(false,"蓝牙打开失败"));
        }

    }

    /**
     * Same flow as createBond: pairing starts only for an unbonded device, and updates go to
     * bondback.
     */
    @UniJSMethod(uiThread = true)
    public void pairBT(JSONObject options, UniJSCallback call) {
        if (call == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误!"));
            return;
        }
        initAdapter();
        String macAddr = options.getString("mac");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙mac不能为空!"));
            return;
        }
        if (BTManager.getInstance().getBondState(macAddr) == BluetoothDevice.BOND_NONE) {
            bondback = call;
            BTManager.getInstance().createBond(macAddr);
        } else {
            call.invoke(new Result<>(false,"该蓝牙设备已成功配对!"));
        }
    }

    /**
     * BondCallback hook that MyBtReceiver calls for BOND_BONDING. Like the other two hooks, it
     * keeps bondback alive, because one pairing produces several updates.
     */
    @Override
    public void startBond(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(true,"配对中"));
        }
    }

    @Override
    public void BondSuccess(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(true,"成功配对"));
        }
    }

    /**
     * Reached for every transition to BOND_NONE, which covers a cancelled or refused pairing. A
     * transition to BOND_NONE after removeBond also arrives here, carrying this false Result.
     */
    @Override
    public void BondFailed(BluetoothDevice device) {
        if (bondback != null) {
            bondback.invokeAndKeepAlive(new Result<>(false,"配对失败"));
        }
    }

    /**
     * Replaces any earlier listener; a null argument is ignored and leaves the current listener in
     * place.
     */
    @UniJSMethod(uiThread = true)
    public void registerConnectStatusChangeCallback(UniJSCallback call) {
        if (call == null) {
            return;
        }
        this.connectStatusChangeCallback = call;
    }

    @UniJSMethod(uiThread = true)
    public void registerReceivedCallback(UniJSCallback call) {
        if (call == null) {
            return;
        }
        this.receivedCallback = call;
    }

    /**
     * Unpairs only a device that is currently bonded. bondback takes the callback so that the
     * resulting bond broadcasts report back through the BondCallback hooks.
     */
    @UniJSMethod(uiThread = true)
    public void removeBond(JSONObject options, UniJSCallback call) {
        if (call == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误!"));
            return;
        }
        initAdapter();
        String macAddr = options.getString("mac");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙mac不能为空!"));
            return;
        }
        if (BTManager.getInstance().getBondState(macAddr) == BluetoothDevice.BOND_BONDED) {
            bondback = call;
            BTManager.getInstance().removeBond(macAddr);
        } else {
            call.invoke(new Result<>(false,"该蓝牙设备未成功配对!"));
        }
    }

    /**
     * Synchronous call that swaps the receive callback only while at least one connection exists.
     * Unlike registerReceivedCallback, it cannot set the callback before connecting.
     */
    @UniJSMethod(uiThread = false)
    public Result resetReceivedCallback(UniJSCallback callback) {
        if (callback == null) {
            return new Result<>(false,"回调不能为空，否则无法接受到数据！");
        } else if(BTManager.getInstance().getFirstConnection() == null) {
            return new Result<>(false,"当前无可用连接，请确保是否已连接！");
        } else {
            this.receivedCallback = callback;
            return new Result<>(true,"重置回调成功！");
        }
    }

    /**
     * Starts discovery only with an enabled adapter and no scan already running. When the adapter
     * is off, it requests enable and still answers failure, so the caller must call again once
     * Bluetooth is on. scanback is stored and the listener added before startDiscovery, so
     * onDiscoveryStart already finds them.
     */
    @UniJSMethod(uiThread = true)
    public void searchBT(UniJSCallback call) {
        if (call == null) {
            return;
        }
        initAdapter();
        if (BTManager.getInstance().getBluetoothAdapter() == null) {
            call.invoke(new Result<>(false,"初始化蓝牙设备失败"));
            return;
        }
        if (!BTManager.getInstance().getBluetoothAdapter().isEnabled()) {
            BTManager.getInstance().getBluetoothAdapter().enable();
            call.invoke(new Result<>(false,"扫描失败，请先开启蓝牙"));

        } else {
            if (BTManager.getInstance().isDiscovering()) {
                call.invoke(new Result<>(false,"正在扫描，请勿重复开始扫描"));
            } else {
                scanback = call;
                BTManager.getInstance().addDiscoveryListener(this);
                BTManager.getInstance().startDiscovery();
            }
        }
    }

    /**
     * Sends text to the manager's most recent connection as US-ASCII; String.getBytes replaces
     * characters outside ASCII with '?'. The write result comes back once through the
     * WriteCallback.
     */
    @UniJSMethod(uiThread = true)
    public void sendAscallStr(String text, UniJSCallback call) {
        if (call == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            call.invoke(new Result<>(false,"数据不能为空！"));
            return;
        }
        if (BTManager.getInstance().getLastConnection() == null) {
            call.invoke(new Result<>(false,"请先连接！"));
            return;
        }

        // getLastConnection is read again here rather than reused, so the write goes to whichever
        // connection is last at this moment.
        BTManager.getInstance().getLastConnection().write(null, text.getBytes(StandardCharsets.US_ASCII),
                new WriteCallback() {
                    @Override
                    public void onWrite(BluetoothDevice device, @Nullable String text, @Nullable byte[] data, boolean result) {
                        if (result) {
                            call.invoke(new Result<>(true,"发送成功！"));
                        } else {
                            call.invoke(new Result<>(false,"发送失败！请重新连接！"));
                        }
                    }
                });
    }


    // uaf每个数据占存储空间为16位，只取低8位发送
    @UniJSMethod(uiThread = true)
    public void sendBytes(short[] bytes, UniJSCallback call) {
        if (call == null) {
            return;
        }
        // Empty arrays are rejected before the connection check, so an empty send never reaches a
        // connection.
        if (bytes == null || bytes.length == 0) {
            call.invoke(new Result<>(false,"数据不能为空！"));
            return;
        }

        if (BTManager.getInstance().getLastConnection() == null) {
            call.invoke(new Result<>(false,"请先连接！"));
            return;
        }
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++){
            // Masking keeps the low eight bits: 0x1234 gives 0x34, 300 gives 44, and -1 (0xFFFF)
            // gives 0xFF, which Java stores as byte -1.
            data[i] = (byte)(bytes[i] & 0xFF); //只取原short对应bit位的后8位
        }

        BTManager.getInstance().getLastConnection().write(null, data,
                new WriteCallback() {
                    @Override
                    public void onWrite(BluetoothDevice device, @Nullable String text, @Nullable byte[] data, boolean result) {
                        if (result) {
                            call.invoke(new Result<>(true,"发送成功！"));
                        } else {
                            call.invoke(new Result<>(false,"发送失败！请重新连接！"));
                        }
                    }
                });
    }


    /**
     * Writes to the connection for a MAC ("mac") and an optional uuid, taking the first non-empty
     * payload in the order bytes, hexStr, utf8, gbk, ascii. For example, options with both hexStr
     * "0A1B" and utf8 "hi" send only the two hex bytes. The connection must exist and be
     * connected; the released flag is not checked here.
     */
    @UniJSMethod(uiThread = true)
    public void sendData(JSONObject options, UniJSCallback call) {
        if (call == null) {
            return;
        }
        if (options == null || options.isEmpty()) {
            call.invoke(new Result<>(false,"options参数错误！"));
            return;
        }
        String macAddr = options.getString("mac");
        if (TextUtils.isEmpty(macAddr)) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不能为空！"));
            return;
        }
        if (!macAddr.matches("^([0-9a-fA-F]{2})(([/\\s:][0-9a-fA-F]{2}){5})$")) {
            call.invoke(new Result<>(false,"蓝牙MAC地址不正确！"));
            return;
        }
        String uuidStr = options.getString("uuid");
        Connection conn = BTManager.getInstance().getConnection(macAddr, TextUtils.isEmpty(uuidStr) ? UUIDWrapper.useDefault() : UUIDWrapper.useCustom(UUID.fromString(uuidStr.toLowerCase())));
        if (conn == null || !conn.isConnected()){
            call.invoke(new Result<>(false,"当前socket连接已关闭，请重新连接！"));
            return;
        }
        // JSON numbers are read as shorts and masked like in sendBytes, so 256 becomes 0 and 511
        // (0x1FF) becomes 0xFF.
        JSONArray bytes = options.getJSONArray("bytes");
        if (bytes != null && !bytes.isEmpty()) {
            byte[] bytes1 = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++){
                bytes1[i] = (byte) (bytes.getShort(i) & 0xFF); //只取原short对应bit位的后8位
            }
            writeDataImpl(conn, bytes1, call);
            return;
        }
        String hexStr = options.getString("hexStr");
        if (!TextUtils.isEmpty(hexStr)) {
            // A null or empty result from Hex2Bytes counts as an invalid hex string, and nothing
            // is sent.
            byte[] bytes1  = ByteTool.Hex2Bytes(hexStr);
            if ( bytes1 == null || bytes1.length == 0) {
                call.invoke(new Result<>(false, "16进制字符串错误"));
                return;
            }
            writeDataImpl(conn, bytes1, call);
            return;
        }

        String utf8 = options.getString("utf8");
        if (!TextUtils.isEmpty(utf8)){
            writeDataImpl(conn, utf8.getBytes(StandardCharsets.UTF_8), call);
            return;
        }

        String gbk = options.getString("gbk");
        if (!TextUtils.isEmpty(gbk)){
            try {
                // The charset is looked up by name. If the runtime lacks GBK, the exception is
                // reported through the callback instead of writing.
                writeDataImpl(conn, gbk.getBytes("gbk"), call);
            } catch (UnsupportedEncodingException e) {
                call.invoke(new Result<>(false, "gbk转码失败！", e.getMessage()));
            }
            return;
        }

        String ascii = options.getString("ascii");
        if (!TextUtils.isEmpty(ascii)){
            writeDataImpl(conn, ascii.getBytes(StandardCharsets.US_ASCII), call);
            return;
        }
        call.invoke(new Result<>(false, "未发送有效数据，请至少填写一种有效格式"));
    }

    /**
     * Encodes text as GBK and writes it to the last connection through writeDataImpl; an encoding
     * failure is logged and reported instead.
     */
    @UniJSMethod(uiThread = true)
    public void sendGBKStr(String text, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }
        Connection conn = BTManager.getInstance().getLastConnection();
        if (conn == null) {
            callback.invoke(new Result<>(false,"请先连接！"));
            return;
        }

        try {
            writeDataImpl(conn, text.getBytes("gbk"), callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "发送失败！",e.getMessage()));
        }

    }

    /**
     * Decodes the text with ByteTool.Hex2Bytes, rejects a null or empty result, then writes to the
     * last connection.
     */
    @UniJSMethod(uiThread = true)
    public void sendHexStr(String text, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }
        Connection conn = BTManager.getInstance().getLastConnection();
        if (conn == null) {
            callback.invoke(new Result<>(false,"请先连接！"));
            return;
        }

        byte[] data = ByteTool.Hex2Bytes(text);
        if ( data == null || data.length == 0) {
            callback.invoke(new Result<>(false, "16进制字符串错误"));
            return;
        }
        BTManager.getInstance().getLastConnection().write(null, data, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, @Nullable String text, @Nullable byte[] data, boolean result) {
                if (result) {
                    callback.invoke(new Result<>(true,"发送成功！"));
                } else {
                    callback.invoke(new Result<>(false,"发送失败！请重新连接！"));
                }
            }
        });
    }


    /**
     * Uses String.getBytes() without a charset, which means the platform default; on Android that
     * default is UTF-8.
     */
    @UniJSMethod(uiThread = true)
    public void sendUtf8Str(String text, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            callback.invoke(new Result<>(false, "数据不能为空！"));
            return;
        }
        Connection conn = BTManager.getInstance().getLastConnection();
        if (conn == null) {
            callback.invoke(new Result<>(false,"请先连接！"));
            return;
        }

        BTManager.getInstance().getLastConnection().write(null, text.getBytes(), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, @Nullable String text, @Nullable byte[] data, boolean result) {
                if (result) {
                    callback.invoke(new Result<>(true,"发送成功！"));
                } else {
                    callback.invoke(new Result<>(false,"发送失败！请重新连接！"));
                }
            }
        });
    }

    /**
     * Synchronous counterpart of registerConnectStatusChangeCallback that returns its Result
     * instead of calling back. A null callback is refused and the current one is kept.
     */
    @UniJSMethod(uiThread = false)
    public Result setConnectStatusChangeCallback(UniJSCallback callback) {
        if (callback == null) {
            return new Result<>(false,"回调不能为空，否则无法接受到数据！");
        }
        this.connectStatusChangeCallback = callback;
        return new Result<>(true,"重置回调成功！");
    }

    /**
     * Detaches this module from discovery events first, then stops a running scan. It takes no
     * callback and returns nothing to JS.
     */
    @UniJSMethod(uiThread = true)
    public void stopSearch() {
        initAdapter();
        BTManager.getInstance().removeDiscoveryListener(this);
        if (BTManager.getInstance().isDiscovering()) {
            BTManager.getInstance().stopDiscovery();
        }
    }

    /**
     * After this, onConnectionStateChanged only logs connection events; bond-related states still
     * reach bondback.
     */
    @UniJSMethod(uiThread = true)
    public void unRegisterConnectStatusChangeCallback() {
        this.connectStatusChangeCallback = null;
    }


    /**
     * After this, onRead drops incoming data until a new receive callback is set.
     */
    @UniJSMethod(uiThread = true)
    public void unRegisterReceivedCallback() {
        this.receivedCallback = null;
    }

    /**
     * Shared write path for sendData and sendGBKStr. It performs one write on the given connection
     * and answers call once with success, or with a failure that suggests reconnecting.
     */
    protected void writeDataImpl(Connection conn, byte[] data, UniJSCallback call) {
        conn.write(null, data, new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice device, @Nullable String text, @Nullable byte[] data, boolean result) {
                if (result) {
                    call.invoke(new Result<>(true,"发送成功！"));
                } else {
                    call.invoke(new Result<>(false,"发送失败！请重新连接！"));
                }
            }
        });
    }

    /**
     * Static nested class, so it holds no implicit reference to the module. It reaches the module
     * only through a SoftReference, which the garbage collector may clear; after that, broadcasts
     * are ignored.
     */
    private  static class MyBtReceiver extends BroadcastReceiver {

        private SoftReference<BondCallback> callbackSoftReference;
        public MyBtReceiver(BondCallback callback) {
            this.callbackSoftReference = new SoftReference<>(callback);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()) && device != null){
                    // Maps the broadcast bond state to the three BondCallback hooks. A missing
                    // extra gives -1, which matches none of them and is ignored.
                    int state  = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    if (state == BluetoothDevice.BOND_BONDING) { //配对中
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().startBond(device);
                        }
                    } else if (state == BluetoothDevice.BOND_BONDED) { //配对成功
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().BondSuccess(device);
                        }
                    } else if(state == BluetoothDevice.BOND_NONE){ //未配对
                        if (callbackSoftReference.get() != null) {
                            callbackSoftReference.get().BondFailed(device);
                        }
                    }
                }
            }
        }
    }

}
