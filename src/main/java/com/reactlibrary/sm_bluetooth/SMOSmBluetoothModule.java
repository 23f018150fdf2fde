/*
 * Exposes Android classic Bluetooth and BLE to React Native under the module name SMOSmBluetooth.
 * Every JS-callable method first runs getOpenActivity, directly or through getNowActivity. That
 * call stores the JS callback, params and activity, and resets the UUID and receive-sleep
 * settings. The single stored callback is answered once, through callbackWithSuccess,
 * callbackWithError or a direct invoke, and then cleared. Searches fill the shared static
 * mDeviceList for 5 seconds and then show a chooser dialog; a pick stores mChooseDevice and starts
 * a ConnectBTThread or ConnectBLEThread, whose status messages reach two Handlers on a private
 * Looper thread and become "pluginResult" events.
 */
package com.reactlibrary.sm_bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.smobiler.alertview.AlertView;
import com.smobiler.alertview.OnDismissListener;
import com.smobiler.alertview.OnItemClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as an activity listener in the constructor so the enable-Bluetooth intent result
 * reaches onActivityResult. It is also passed as the PermissionListener to requestPermissions, so
 * location permission results come back to onRequestPermissionsResult.
 */
public class SMOSmBluetoothModule extends ReactContextBaseJavaModule implements ActivityEventListener, PermissionListener {
    /**
     * Shared log tag for every Log.d call in this class.
     */
    protected final static String TAG = "ReactNativeJS";

    /**
     * The two permission codes route onRequestPermissionsResult back to search or searchBle.
     * ENABLE_BLUETOOTH matches the startActivityForResult in open. SEARCH_BLUETOOTH is only
     * compared in onActivityResult.
     */
    private static final int BLUETOOTH_PERMISSION = 0x143;
    private static final int BLUETOOTH_BLE_PERMISSION = 0x144;
    private static final int ENABLE_BLUETOOTH = 0x145;
    private static final int SEARCH_BLUETOOTH = 0x146;

    /**
     * Callback of the latest JS call; each call overwrites it, so a pending answer such as a
     * search waiting on its dialog goes to whichever call set it last. Every invoke site in this
     * class sets it to null right after invoking.
     */
    private com.facebook.react.bridge.Callback mCallBack;
    /**
     * Params of the latest call. writeMessage and writeBleMessage read "message" from here, and
     * the permission callbacks replay search or searchBle with it.
     */
    private ReadableMap mParams = null;
    /**
     * Current classic socket connection. closeConnect and close close it and set it to null; it is
     * replaced when a new classic device is chosen.
     */
    private ConnectBTThread mBTSocket = null;
    /**
     * Current BLE connection, created only by connectGatt and closed and nulled by closeConnectBle
     * or close.
     */
    private ConnectBLEThread mBTGatt = null;
    /**
     * True while searchDevices is registered with the activity. The callback helpers and
     * blueToothDialog unregister only when it is set and then clear it, so later attempts skip the
     * unregister.
     */
    private boolean registCallBack = false;
    /**
     * Copied into each new ConnectBTThread through setReceiveSleep; reset to false and 100 on
     * every call before params are read.
     */
    private boolean mReceiveSleep = false;
    private int mReceiveSleepTime = 100;
    /**
     * Static device list shared by both search types. search seeds it with bonded devices and
     * searchDevices adds found unbonded ones, while searchBle fills it from mLeScanCallback. The
     * dialogs index into it by the picked row.
     */
    public static List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    /**
     * Device picked in a dialog or looked up by MAC. isConnect and isConnectBle report it, and it
     * is passed to the connection threads.
     */
    public static BluetoothDevice mChooseDevice = null;
    /**
     * Refreshed on every call by getOpenActivity. It is used to start the enable intent, register
     * the receiver, request permissions, show toasts and host the dialogs.
     */
    private static Activity mCurrentActivity = null;
    private BluetoothAdapter btAdapt;
    /**
     * Row tapped in the open chooser. It is set to -1 before each dialog, so dismissing without a
     * tap takes the cancel branch.
     */
    private int mPosition = -1;
    /**
     * mUuid goes to ConnectBTThread and the other three go to ConnectBLEThread. All four are
     * nulled on every call, so a missing key means null rather than the previous call's value.
     */
    public String mUuid = null;
    public String mServiceUuid = null;
    public String mTransmitCharUuid = null;
    public String mReceiveCharUuid = null;
    /**
     * Set true by mBleHandler on every message it handles and cleared by connectGatt.
     * noResponseCallBack reads it after 10 seconds to tell whether the attempt produced any
     * message.
     */
    public boolean mBleCallBack = false;

    /**
     * Both Handlers are created on MyHandlerThread's looper, so they stay null until that thread
     * has run its setup. mHandler serves classic connections and mBleHandler BLE ones.
     */
    Handler mHandler = null;
    Handler mBleHandler = null;

    private final ReactApplicationContext reactContext;

    public SMOSmBluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        // Needed so onActivityResult is called for the ACTION_REQUEST_ENABLE intent started by
        // open.
        reactContext.addActivityEventListener(this);
        // Starts the looper thread that creates mHandler and mBleHandler; the constructor does not
        // wait for it to finish.
        MyHandlerThread mMyHandlerThread = new MyHandlerThread();
        mMyHandlerThread.start();

    }

    /**
     * Thread with its own Looper that hosts both event Handlers, so connection messages are turned
     * into JS events away from the callers' threads.
     */
    public class MyHandlerThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            // Maps msg.what 0 to 3 to connected, notConnect, disConnect and receive; any other
            // value returns without an event. Example: what=3 with obj "OK" emits
            // {type:"sm_bluetooth", isBle:false, bluetoothType:"receive", message:"OK"}.
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    WritableMap result = Arguments.createMap();
                    String type = "";
                    switch (msg.what) {
                        case 0:
                            type = "connected";
                            break;
                        case 1:
                            type = "notConnect";
                            break;
                        case 2:
                            type = "disConnect";
                            break;
                        case 3:
                            type = "receive";
                            // For what=3, msg.obj is cast to String. Any other type throws
                            // ClassCastException, which ends Looper.loop and reaches the restart
                            // below.
                            result.putString("message", (String) msg.obj);
                            break;
                        default:
                            return;
                    }
                    result.putString("type", "sm_bluetooth");
                    result.putBoolean("isBle", false);
                    result.putString("bluetoothType", type);
                    sendEvent(reactContext, "pluginResult", result);
                }
            };
            // Uses the same mapping as mHandler but with isBle true. It sets mBleCallBack first,
            // even for unknown what values, so the noResponseCallBack timer sees that the BLE
            // attempt produced a message.
            mBleHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    mBleCallBack = true;
                    WritableMap result = Arguments.createMap();
                    String type = "";
                    switch (msg.what) {
                        case 0:
                            type = "connected";
                            break;
                        case 1:
                            type = "notConnect";
                            break;
                        case 2:
                            type = "disConnect";
                            break;
                        case 3:
                            type = "receive";
                            result.putString("message", (String) msg.obj);
                            break;
                        default:
                            return;
                    }
                    result.putString("type", "sm_bluetooth");
                    result.putBoolean("isBle", true);
                    result.putString("bluetoothType", type);
                    sendEvent(reactContext, "pluginResult", result);
                }
            };
            // If a handler throws out of loop, both Handlers are nulled and a new MyHandlerThread
            // is started to recreate them on a fresh looper.
            try {
                Looper.loop();
            } catch (Exception exception) {
                exception.printStackTrace();
                mHandler = null;
                mBleHandler = null;
                MyHandlerThread mMyHandlerThread = new MyHandlerThread();
                mMyHandlerThread.start();
            }
        }
    }

    @Override
    public String getName() {
        return "SMOSmBluetooth";
    }

    /**
     * Emits through RCTDeviceEventEmitter. Every event from this module uses the name
     * "pluginResult" and is told apart by its "type" field.
     */
    protected void sendEvent(ReactApplicationContext reactContext, String eventName,
            WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * If Bluetooth is off, the user is asked to enable it and the callback is answered later in
     * onActivityResult. If Bluetooth is already on, success is returned at once.
     */
    @ReactMethod
    public void open(ReadableMap params, com.facebook.react.bridge.Callback callBack) {

        if (!getOpenActivity(params, callBack))
            return;
        // H:如果本地蓝牙没有开启，则开启
        if (!btAdapt.isEnabled()) {
            // 我们通过startActivityForResult()方法发起的Intent将会在onActivityResult()回调方法中获取用户的选择，比如用户单击了Yes开启，
            // 或者No
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mCurrentActivity.startActivityForResult(intent, ENABLE_BLUETOOTH);
        } else {
            Log.d(TAG, "蓝牙已经打开");
            callbackWithSuccess();
        }
    }

    /**
     * Does the same setup as getOpenActivity and also requires the adapter to be enabled. When it
     * returns false the callback has already been answered with an error, so callers just return.
     */
    public boolean getNowActivity(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getOpenActivity(params, callBack))
            return false;
        if (!btAdapt.isEnabled()) {
            callbackWithError("蓝牙未开启");
            return false;
        }
        return true;
    }

    /**
     * Stores the callback, params and activity and reloads every per-call setting. It must run
     * before other work, because later steps and the eventual answer read these fields.
     */
    public boolean getOpenActivity(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        mCallBack = callBack;
        mParams = params;
        mCurrentActivity = getCurrentActivity();
        // 以下式一般式的共用参数
        btAdapt = BluetoothAdapter.getDefaultAdapter();
        // Reset first so keys absent from this call fall back to null, false or 100.
        mUuid = null;
        mServiceUuid = null;
        mTransmitCharUuid = null;
        mReceiveCharUuid = null;
        mReceiveSleep = false;
        mReceiveSleepTime = 100;
        if (params.hasKey("uuid"))
            mUuid = params.getString("uuid");
        if (params.hasKey("uuidService"))
            mServiceUuid = params.getString("uuidService");
        if (params.hasKey("uuidTransmitCharUuid"))
            mTransmitCharUuid = params.getString("uuidTransmitCharUuid");
        if (params.hasKey("uuidReceiveCharUuid"))
            mReceiveCharUuid = params.getString("uuidReceiveCharUuid");
        if (params.hasKey("receiveSleep"))
            mReceiveSleep = params.getBoolean("receiveSleep");
        if (params.hasKey("sleepTime"))
            mReceiveSleepTime = params.getInt("sleepTime");
        // Checked after params are read, so a failed init still leaves this call's settings and
        // callback stored.
        if (mCurrentActivity == null || btAdapt == null) {
            callbackWithError("初始化失败");
            return false;
        }
        return true;
    }

    /**
     * Turns the adapter off, then closes both connections. Success is answered even if nothing was
     * open.
     */
    @ReactMethod
    public void close(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // btAdapt was just set by getNowActivity, and it returned true only when the adapter was
        // non-null and enabled.
        if (btAdapt != null && btAdapt.isEnabled()) {
            btAdapt.disable();
        }
        if (mBTSocket != null) {
            mBTSocket.close();
            mBTSocket = null;
        }
        if (mBTGatt != null) {
            mBTGatt.close();
            mBTGatt = null;
        }
        callbackWithSuccess();
    }

    /**
     * Classic discovery: bonded devices are listed first and searchDevices adds found unbonded
     * ones. After 5 seconds blueToothDialog stops discovery and shows the chooser. The callback is
     * answered from that dialog or its error paths, not by this method.
     */
    @ReactMethod
    public void search(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // Only a connected classic socket blocks a new search; a BLE connection does not.
        if (mBTSocket != null && mBTSocket.isSockConnect()) {
            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
            return;
        }
        // 无需启动子线程来监听搜索，因为这是一个异步调用
        // 判断当前的Android版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断蓝牙是否有权限
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((PermissionAwareActivity) mCurrentActivity)
                        .requestPermissions(new String[] {
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, BLUETOOTH_PERMISSION, this);

                // Stops here. If the permission is granted, onRequestPermissionsResult calls
                // search again with mParams and mCallBack; otherwise it reports the denial.
                return;
            }
        }
        // H:如果正在搜索的话，重置，开始搜索
        if (btAdapt.isDiscovering()) {
            // Cancels any running discovery so the startDiscovery below begins a fresh one.
            btAdapt.cancelDiscovery();
        }
        // H: 列表需要重新设置,
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<BluetoothDevice>();
        }
        // Cleared on every search so devices from an earlier search, including BLE ones, do not
        // reach this dialog.
        mDeviceList.clear();
        Object[] lstDevice = btAdapt.getBondedDevices().toArray();
        for (int i = 0; i < lstDevice.length; i++) {
            // 已绑定的设备直接加入列表
            BluetoothDevice device = (BluetoothDevice) lstDevice[i];
            // Bonded devices come from getBondedDevices rather than from discovery, so they are
            // listed whether or not they are in range.
            mDeviceList.add(device);
        }
        // 注册Receiver来获取蓝牙设备相关的结果
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 搜索结束
        mCurrentActivity.registerReceiver(searchDevices, intent);
        // Marks the receiver as registered so the first of blueToothDialog or a callback helper
        // unregisters it and later ones skip.
        registCallBack = true;
        btAdapt.startDiscovery();
        // H 需要计算一个时间来停止此次搜索
        Handler searchHanlder = new Handler();
        // The no-argument Handler binds to the calling thread's Looper. After 5000 ms
        // blueToothDialog runs there with whatever discovery has found by then.
        searchHanlder.postDelayed(new Runnable() { // 扫描5秒后弹出选择框
            @Override
            public void run() {
                blueToothDialog();
            }
        }, 5000);
        Toast.makeText(mCurrentActivity, "蓝牙设备扫描中...", Toast.LENGTH_LONG).show();
    }

    /**
     * BLE version of search. It checks for the LE feature, requests location permission the same
     * way, and scans with startLeScan. After 5 seconds bleToothDialog stops the scan and shows the
     * chooser.
     */
    @ReactMethod
    public void searchBle(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        if (!mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callbackWithError("设备不支持");
            return;
        }
        // Only a connected GATT blocks a new scan; a classic socket does not.
        if (mBTGatt != null && mBTGatt.isConnect()) {
            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
            return;
        }
        // 无需启动子线程来监听搜索，因为这是一个异步调用
        // 判断当前的Android版本号
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断蓝牙是否有权限
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ((PermissionAwareActivity) mCurrentActivity)
                        .requestPermissions(new String[] {
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, BLUETOOTH_BLE_PERMISSION, this);
                // Resumed from onRequestPermissionsResult under BLUETOOTH_BLE_PERMISSION.
                return;
            }
        }
        // Unlike search, no bonded devices are added; the list holds only devices reported to
        // mLeScanCallback.
        mDeviceList.clear();
        // Stopping the same callback first lets a repeated searchBle restart the scan.
        btAdapt.stopLeScan(mLeScanCallback);
        btAdapt.startLeScan(mLeScanCallback);

        // H 需要计算一个时间来停止此次搜索
        Handler searchBleHanlder = new Handler();
        // After 5000 ms on this Handler's thread, bleToothDialog stops the scan and builds the
        // chooser from the list as it stands.
        searchBleHanlder.postDelayed(new Runnable() { // 扫描5秒后弹出选择框
            @Override
            public void run() {
                bleToothDialog();
            }
        }, 5000);
        Toast.makeText(mCurrentActivity, "蓝牙设备扫描中...", Toast.LENGTH_LONG).show();
    }

    /**
     * Connects to an already bonded classic device by MAC. The address must match one from
     * getBondedDevices under String.equals, so letter case matters. Success only means a
     * connection thread was started or scheduled; later status reaches JS as events, since
     * mHandler is handed to the thread.
     */
    @ReactMethod
    public void connect(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        if (mBTSocket != null && mBTSocket.isSockConnect()) {
            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
            return;
        }
        String macAddress = "";
        if (params.hasKey("macAddress"))
            macAddress = params.getString("macAddress");
        // An empty or missing macAddress is reported as an address error.
        if (macAddress.length() > 0) {
            Object[] lstDevice = btAdapt.getBondedDevices().toArray();
            boolean isExist = false;
            for (int i = 0; i < lstDevice.length; i++) {
                // 在已绑定的设备中查找
                BluetoothDevice device = (BluetoothDevice) lstDevice[i];
                if (device.getAddress().equals(macAddress)) {
                    isExist = true;
                    mChooseDevice = device;
                    // An existing socket is closed, and the new thread starts 500 ms later from a
                    // Handler on the calling thread. callbackWithSuccess below runs before that
                    // restart.
                    if (mBTSocket != null) {
                        mBTSocket.close();
                        Handler connectHanlder = new Handler();
                        connectHanlder.postDelayed(new Runnable() { // 延时重连
                            @Override
                            public void run() {
                                mBTSocket = new ConnectBTThread(device, mHandler, mUuid);
                                mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                mBTSocket.start();
                            }
                        }, 500);
                    } else {
                        mBTSocket = new ConnectBTThread(device, mHandler, mUuid);
                        mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                        mBTSocket.start();
                    }
                    break;
                }
            }
            if (!isExist) {
                callbackWithError("未连接到指定蓝牙设备,请确认此设备已匹配");
                return;
            }
            callbackWithSuccess();
        } else
            callbackWithError("mac地址错误");
    }

    /**
     * The device comes from getRemoteDevice, so it need not be bonded or seen in a scan.
     * checkBluetoothAddress rejects anything that is not an upper-case, colon-separated address.
     */
    @ReactMethod
    public void connectBle(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        if (!mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callbackWithError("设备不支持");
            return;
        }
        if (mBTGatt != null && mBTGatt.isConnect()) {
            callbackWithError("蓝牙已连接,如需更改,请先断开连接");
            return;
        }
        String macAddress = "";
        if (params.hasKey("macAddress"))
            macAddress = params.getString("macAddress");
        if (macAddress.length() > 0 && BluetoothAdapter.checkBluetoothAddress(macAddress) && btAdapt.getRemoteDevice(macAddress) != null) {
            mChooseDevice = btAdapt.getRemoteDevice(macAddress);
            // Any existing mBTGatt is closed and reconnection waits 500 ms, whether or not it was
            // connected. Success is answered before connectGatt runs.
            if (mBTGatt != null) {
                mBTGatt.close();
                Handler connectHanlder = new Handler();
                connectHanlder.postDelayed(new Runnable() { // 延时重连
                    @Override
                    public void run() {
                        connectGatt();
                    }
                }, 500);
            } else {
                connectGatt();
            }
            callbackWithSuccess();

        } else
            callbackWithError("mac地址错误");
    }

    /**
     * Closes only the classic socket; the adapter and any BLE connection are left as they are.
     */
    @ReactMethod
    public void closeConnect(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        if (mBTSocket != null) {
            mBTSocket.close();
            mBTSocket = null;
        }
        callbackWithSuccess();
    }

    @ReactMethod
    public void closeConnectBle(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // Closing and nulling here also makes a pending noResponseCallBack timer for this
        // connection do nothing.
        if (mBTGatt != null) {
            mBTGatt.close();
            mBTGatt = null;
        }
        callbackWithSuccess();
    }

    @ReactMethod
    public void writeMessage(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // The message is read from mParams, which getNowActivity has just set to this call's
        // params.
        if (mBTSocket != null && mBTSocket.isSockConnect() && mParams.hasKey("message")) {
            String message = mParams.getString("message");
            mBTSocket.sendMessage(message);
            callbackWithSuccess();
        } else {
            callbackWithError("未连接到蓝牙设备");
        }
    }

    @ReactMethod
    public void writeBleMessage(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        if (mBTGatt != null && mBTGatt.isConnect() && mParams.hasKey("message")) {
            String message = mParams.getString("message");
            // responseMode defaults to 0 and is passed to ConnectBLEThread.sendMessage unchanged.
            int responseMode = 0;
            if (params.hasKey("response"))
                responseMode = params.getInt("response");
            mBTGatt.sendMessage(message, responseMode);
            callbackWithSuccess();
        } else {
            callbackWithError("未连接到蓝牙设备");
        }
    }

    @ReactMethod
    public void isConnect(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // Answers with the name and address of mChooseDevice. A null callback makes it return
        // without answering.
        if (mBTSocket != null && mBTSocket.isSockConnect() && mChooseDevice != null) {
            if (mCallBack == null)
                return;
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("error", "");
            result.putString("name", mChooseDevice.getName());
            result.putString("macAddress", mChooseDevice.getAddress());
            mCallBack.invoke(result);
            mCallBack = null;
        } else {
            callbackWithError("未连接到蓝牙设备");
        }
    }

    @ReactMethod
    public void isConnectBle(ReadableMap params, com.facebook.react.bridge.Callback callBack) {
        if (!getNowActivity(params, callBack))
            return;
        // Same as isConnect, but tests the GATT connection instead of the socket.
        if (mBTGatt != null && mBTGatt.isConnect() && mChooseDevice != null) {
            if (mCallBack == null)
                return;
            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("error", "");
            result.putString("name", mChooseDevice.getName());
            result.putString("macAddress", mChooseDevice.getAddress());
            mCallBack.invoke(result);
            mCallBack = null;
        } else {
            callbackWithError("未连接到蓝牙设备");
        }
    }

    /**
     * Also unregisters searchDevices if it is still registered. When no callback is pending it
     * returns at once and leaves the receiver registered.
     */
    private void callbackWithSuccess() {
        if (mCallBack == null)
            return;
        if (registCallBack) {
            mCurrentActivity.unregisterReceiver(searchDevices);
            registCallBack = false;
        }
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", true);
        result.putString("error", "");
        mCallBack.invoke(result);
        mCallBack = null;
    }

    private void callbackWithError(String message) {
        // Logs even when no callback is pending, but in that case, like callbackWithSuccess, it
        // leaves the receiver alone.
        Log.d(TAG, "返回错误:" + message);
        if (mCallBack == null)
            return;

        if (registCallBack) {
            mCurrentActivity.unregisterReceiver(searchDevices);
            registCallBack = false;
        }
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", false);
        result.putString("error", message);
        mCallBack.invoke(result);
        mCallBack = null;
    }

    /**
     * 经典蓝牙搜索结果的广播接收器
     */
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        // Only ACTION_FOUND for unbonded devices changes mDeviceList, because search has already
        // added the bonded ones. ACTION_DISCOVERY_FINISHED is only logged; the 5-second timer
        // drives the dialog instead.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "进入蓝牙回调");
            String action = intent.getAction();
            // 已经捕获到相关蓝牙设备
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only BOND_NONE devices pass; bonded and bonding devices are skipped.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    String str = device.getName() + "|" + device.getAddress();
                    Log.d(TAG, "获取到的信息为" + str);
                    // checkData stops the same device being added twice when discovery reports it
                    // more than once.
                    if (!checkData(mDeviceList, device))
                        mDeviceList.add(device);
                    // Each ClsUtils call has its own try, so a failure in one does not skip the
                    // other or end onReceive.
                    try {
                        ClsUtils.setPin(device.getClass(), device, "0000"); // 手机和蓝牙采集器配对
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    try {
                        ClsUtils.cancelPairingUserInput(device.getClass(), device);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 搜索结束
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, "搜索完成");
            }
        }
    };

    /**
     * Called for each advertisement received, so one device arrives many times; checkData keeps a
     * single entry per device.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String str = bluetoothDevice.getName() + "|" + bluetoothDevice.getAddress();
            Log.d(TAG, "获取到的信息为" + str);
            if (!checkData(mDeviceList, bluetoothDevice))
                mDeviceList.add(bluetoothDevice);
        }
    };

    /**
     * 判断设备列表中是否已存在该设备
     * 
     * @param source 设备列表
     * @param device 需要判断的设备
     * @return 已存在时返回true
     */
    private boolean checkData(List<BluetoothDevice> source, BluetoothDevice device) {
        // Linear scan using BluetoothDevice.equals, which compares addresses, so each report costs
        // one pass over the list.
        Iterator<BluetoothDevice> iterator = source.iterator();
        BluetoothDevice s;
        while (iterator.hasNext()) {
            s = iterator.next();

            if (s.equals(device)) {

                return true;
            }
        }
        return false;
    }

    // 未授权时返回true
    public boolean checkPermission(String permission) {
        // Checks against getCurrentActivity() rather than mCurrentActivity. Callers treat a true
        // result as the reason to request the permission.
        return ContextCompat.checkSelfPermission(getCurrentActivity(), permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 打开蓝牙返回
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Branches on resultCode first. RESULT_OK for ENABLE_BLUETOOTH answers success directly
        // without touching the receiver, and any other result for either known request code
        // answers "蓝牙未开启". Other request codes are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK: // 若启动成功，则返回RESULT_OK
                switch (requestCode) {
                    case ENABLE_BLUETOOTH:

                        // A null callback means the answer was already given, so nothing is sent.
                        if (mCallBack == null)
                            return;
                        WritableMap result = Arguments.createMap();
                        result.putBoolean("success", true);
                        result.putString("error", "");
                        mCallBack.invoke(result);
                        mCallBack = null;
                        Log.d(TAG, "蓝牙启动成功");
                        // 点击了确定按钮
                        break;
                    case SEARCH_BLUETOOTH:
                        Log.d(TAG, "蓝牙启动成功");
                        break;
                }
                break;
            default:
                // 点击了取消按钮或按BACK返回
                switch (requestCode) {
                    case ENABLE_BLUETOOTH:
                    case SEARCH_BLUETOOTH:
                        callbackWithError("蓝牙未开启");
                        break;
                }
                break;
        }
    }

    // 请求权限的回调
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any grant result other than GRANTED fails the request. An empty grantResults array
        // leaves the flag true and reruns the search.
        switch (requestCode) {
            case BLUETOOTH_PERMISSION:
                boolean hasAllGranted = true;
                // 判断是否获取权限
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasAllGranted = false;
                        break;
                    }
                }
                if (hasAllGranted) {
                    // Reruns search with the saved params and callback. getOpenActivity rereads
                    // them, so the settings match the first attempt.
                    search(mParams, mCallBack);
                } else {
                    callbackWithError("相关权限未允许");
                }
                return true;
            case BLUETOOTH_BLE_PERMISSION:
                boolean hasAllLeGranted = true;
                // 判断是否获取权限
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasAllLeGranted = false;
                        break;
                    }
                }
                if (hasAllLeGranted) {
                    // Same replay for searchBle with the saved params and callback.
                    searchBle(mParams, mCallBack);
                } else {
                    callbackWithError("相关权限未允许");
                }
                return true;
            default:
                // 获取其他权限
                return true;
        }
    }

    /**
     * Required by ActivityEventListener; no intents are handled.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * 经典蓝牙时候需要的弹出框
     */
    private void blueToothDialog() {
        // 停止搜索
        if (btAdapt.isDiscovering()) {
            // Stops discovery, reports an error if nothing was found, then unregisters the
            // receiver so the list stops changing while the dialog reads it.
            btAdapt.cancelDiscovery();

        }
        if (mDeviceList.size() == 0) {
            callbackWithError("没有搜索到蓝牙设备");
            return;
        }
        // H 需要取消注册此蓝牙的回调
        if (registCallBack) {
            mCurrentActivity.unregisterReceiver(searchDevices);
            registCallBack = false;
        }
        // Reset before showing, so only a tap during this dialog counts as a pick.
        mPosition = -1;

        // The dialog must be built on the UI thread, while the 5-second timer runs on its
        // Handler's thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // H 需要弹框,拿到选择的内容
                String[] deviceNames = new String[mDeviceList.size()];
                // Devices without a name are shown by address so every row has text.
                for (int i = 0; i < mDeviceList.size(); i++) {
                    String temp = mDeviceList.get(i).getName();
                    if (temp == null)
                        temp = mDeviceList.get(i).getAddress();
                    deviceNames[i] = temp;
                }
                AlertView alertView = new AlertView("提示", "请选择需要连接的蓝牙", null,
                        null, deviceNames,
                        mCurrentActivity,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        mPosition = position;
                    }
                });
                // The result is decided on dismissal. With no tap it reports "取消"; with a tap it
                // stores mChooseDevice, answers with its name and address, and starts a
                // ConnectBTThread.
                alertView.setCancelable(true).setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object o) {
                        // Tells JS the dialog closed before the callback is answered.
                        sendDialogShow(false);
                        if (mPosition == -1) {
                            callbackWithError("取消");
                        } else {
                            mChooseDevice = mDeviceList.get(mPosition);
                            // If the callback was already used, it returns here and no connection
                            // is started.
                            if (mCallBack == null)
                                return;
                            WritableMap result = Arguments.createMap();
                            result.putBoolean("success", true);
                            result.putString("error", "");
                            result.putString("name", mChooseDevice.getName());
                            result.putString("macAddress", mChooseDevice.getAddress());
                            mCallBack.invoke(result);
                            mCallBack = null;
                            // Uses the same 500 ms delayed restart as connect when an old socket
                            // exists. The delayed runnable reads mChooseDevice when it runs.
                            if (mBTSocket != null) {
                                mBTSocket.close();
                                Handler connectHanlder = new Handler();
                                connectHanlder.postDelayed(new Runnable() { // 延时重连
                                    @Override
                                    public void run() {
                                        mBTSocket = new ConnectBTThread(mChooseDevice, mHandler, mUuid);
                                        mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                        mBTSocket.start();
                                    }
                                }, 500);
                            } else {
                                mBTSocket = new ConnectBTThread(mChooseDevice, mHandler, mUuid);
                                mBTSocket.setReceiveSleep(mReceiveSleep, mReceiveSleepTime);
                                mBTSocket.start();
                            }
                        }
                    }
                });
                alertView.show();
                sendDialogShow(true);
            }
        });
    }

    /**
     * 低功耗蓝牙时候需要的弹出框
     */
    private void bleToothDialog() {
        // 停止搜索
        btAdapt.stopLeScan(mLeScanCallback);
        // The scan was stopped just above, so the list no longer grows. No receiver is involved,
        // so unlike the classic dialog there is nothing to unregister.
        if (mDeviceList.size() == 0) {
            callbackWithError("没有搜索到蓝牙设备");
            return;
        }
        // Reset before showing, so only a tap during this dialog counts as a pick.
        mPosition = -1;
        // H 涉及到UI更新,使用线程
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // H 需要弹框,拿到选择的内容
                String[] deviceNames = new String[mDeviceList.size()];
                for (int i = 0; i < mDeviceList.size(); i++) {
                    String temp = mDeviceList.get(i).getName();
                    if (temp == null)
                        temp = mDeviceList.get(i).getAddress();
                    deviceNames[i] = temp;
                }
                AlertView alertView = new AlertView("提示", "请选择需要连接的蓝牙", null,
                        null, deviceNames,
                        mCurrentActivity,
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        mPosition = position;
                    }
                });
                alertView.setCancelable(true).setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object o) {
                        sendDialogShow(false);
                        // No tap reports "取消"; a tap stores mChooseDevice, answers with its name
                        // and address, and opens a GATT connection.
                        if (mPosition == -1) {
                            callbackWithError("取消");
                        } else {
                            mChooseDevice = mDeviceList.get(mPosition);
                            if (mCallBack == null)
                                return;
                            WritableMap result = Arguments.createMap();
                            result.putBoolean("success", true);
                            result.putString("error", "");
                            result.putString("name", mChooseDevice.getName());
                            result.putString("macAddress", mChooseDevice.getAddress());
                            mCallBack.invoke(result);
                            mCallBack = null;
                            // The old GATT is closed with a 500 ms delay only if it reports
                            // connected. Otherwise connectGatt replaces mBTGatt at once.
                            if (mBTGatt != null && mBTGatt.isConnect()) {
                                mBTGatt.close();
                                Handler connectHanlder = new Handler();
                                connectHanlder.postDelayed(new Runnable() { // 延时重连
                                    @Override
                                    public void run() {
                                        connectGatt();
                                    }
                                }, 500);
                            } else {
                                connectGatt();
                            }
                        }

                    }
                });
                alertView.show();
                sendDialogShow(true);
            }
        });
    }

    /**
     * Emits a "dialogShow" event with isOpen true when the chooser appears and false when it is
     * dismissed. The "dialogShow" field is true in both cases.
     */
    private void sendDialogShow(boolean isOpen) {
        WritableMap result = Arguments.createMap();
        result.putString("type", "dialogShow");
        result.putBoolean("dialogShow", true);
        result.putBoolean("isOpen", isOpen);
        sendEvent(reactContext, "pluginResult", result);
    }

    /**
     * Clears mBleCallBack before creating the connection, so the timer started by
     * noResponseCallBack only counts messages handled after this point.
     */
    private void connectGatt() {
        mBleCallBack = false;
        mBTGatt = new ConnectBLEThread(mChooseDevice, mBleHandler, reactContext, mServiceUuid, mTransmitCharUuid,
                mReceiveCharUuid);
        mBTGatt.connect();
        noResponseCallBack();
    }

    /**
     * Captures the current mBTGatt. If after 10 s it is still the same object and mBleHandler has
     * handled no message since connectGatt, it closes the connection and sends a what=1 message.
     * Example: connectGatt at t=0 with no message by t=10 s gives notConnect, but a newer
     * connectGatt at t=3 s replaces mBTGatt, so the first timer does nothing.
     */
    private void noResponseCallBack() {
        final ConnectBLEThread gatt = mBTGatt;
        Handler backHanlder = new Handler();
        backHanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBTGatt != null && mBTGatt == gatt && !mBleCallBack) {
                    mBTGatt.close();
                    // Handled by mBleHandler, which sets mBleCallBack and emits a BLE notConnect
                    // event. obj is not read for what=1.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = mChooseDevice;
                    mBleHandler.sendMessage(msg);
                }
            }
        }, 10000); // 开一定时器，用作判断是否没有连接回调
    }
}
