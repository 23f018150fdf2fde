/*
 * Keeps one Bluetooth Low Energy GATT link to a single device and reports its progress to a
 * Handler as Message.what codes: 0 for connected, 1 for failed and 3 for received bytes as a
 * Base64 string. connect() opens an auto-reconnecting GATT link. The callback then discovers
 * services, checks that the configured service and both characteristics exist, and turns on
 * notification or indication for the receive characteristic before it posts success. sendMessage
 * writes Base64-decoded bytes to the send characteristic, and close() drops the link. The UUIDs
 * are static, so one constructor call with non-empty UUID strings changes them for every instance.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接 线程
 */
public class ConnectBLEThread {

    // Service_UUID，手机连接设备使用
    public static UUID UUID_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    // Characteristic_UUID，手机发送数据到设备
    public static UUID UUID_SCHARACTERISTIC = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    // Characteristic_UUID，手机读取设备接收数据
    public static UUID UUID_RCHARACTERISTIC = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    // Client Characteristic Configuration，开启通知或指示的描述符
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt mBTGatt;

    private Context mContext;
    private BluetoothDevice mBTDevice;
    private Handler mHandler;
    private boolean mIsConnect=false;

    /**
     * Null or empty UUID strings keep the current static values. The UUIDs are parsed in order,
     * and a malformed string stops the rest. For example, a bad serviceUUID makes UUID.fromString
     * throw before either characteristic UUID is applied, even if those are valid. The exception
     * is only logged.
     */
    public ConnectBLEThread(BluetoothDevice device, Handler handle, Context context, String serviceUUID, String sCharacterisUUID, String rCharacterisUUID) {
        this.mBTDevice = device;
        this.mHandler = handle;
        this.mContext = context;

        try {
            if(serviceUUID!=null&&serviceUUID.length()>0) UUID_SERVICE = UUID.fromString(serviceUUID);
            if(sCharacterisUUID!=null&&sCharacterisUUID.length()>0) UUID_SCHARACTERISTIC = UUID.fromString(sCharacterisUUID);
            if(rCharacterisUUID!=null&&rCharacterisUUID.length()>0) UUID_RCHARACTERISTIC = UUID.fromString(rCharacterisUUID);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("ReactNativeJS",e.toString());
        }
    }

    /**
     * Passing autoConnect=true makes Android wait for the device to come in range instead of
     * failing quickly. If connectGatt throws, mBTGatt becomes null and later sendMessage calls do
     * nothing.
     */
    public void connect() {
         BluetoothGatt gatt = null;
        try{
            gatt = mBTDevice.connectGatt(mContext, true, mGattCallback);
        }catch (Exception e){
            e.printStackTrace();
            Log.d("ReactNativeJS",e.toString());
        }
        mBTGatt = gatt;
    }

    /**
     * Reports what=1 with the device as obj and then closes the gatt. close() also clears
     * mIsConnect.
     */
    private void connectFailed(){
        Message msg = new Message();
        msg.what = 1; //connect failed
        msg.obj = mBTDevice;
        mHandler.sendMessage(msg);
        close();
    }

    /**
     * The rest of the program learns results only through mHandler messages posted from these
     * callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Success is not reported here. It waits for onServicesDiscovered, which needs the
            // discoverServices call below. The return skips the closing log line.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.readRemoteRssi(); //查看信号强弱
                gatt.discoverServices();
                Log.d("ReactNativeJS","蓝牙连接成功0");
                return;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.d("ReactNativeJS","蓝牙连接失败0");
                connectFailed();
            }else{
                Log.d("ReactNativeJS","蓝牙异常重连0");
                close();
                connect();
            }
            Log.d("ReactNativeJS","蓝牙连接结束0");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("ReactNativeJS","蓝牙连接回调成功1");
                // Keeps the gatt that finished discovery as the one sendMessage writes through.
                mBTGatt = gatt;
                BluetoothGattService service = gatt.getService(UUID_SERVICE);
                if(service==null){ // if service uuid is null
                    Log.d("ReactNativeJS","蓝牙连接service不匹配1");
                    connectFailed();
                    return;
                }
                // This loop only logs the UUIDs that were found, which helps match configured
                // UUIDs against what the device offers.
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for(BluetoothGattCharacteristic c:characteristics){
                    Log.d("ReactNativeJS","蓝牙连接uuid:"+c.getUuid().toString());
                }
                BluetoothGattCharacteristic mchar = service.getCharacteristic(UUID_SCHARACTERISTIC);
                BluetoothGattCharacteristic rchar = service.getCharacteristic(UUID_RCHARACTERISTIC);
                if(mchar==null||rchar==null){ // if a characteristic is missing
                    Log.d("ReactNativeJS","蓝牙连接character不匹配1");
                    connectFailed();
                    return;
                }
                // This only enables delivery on the phone side. The device starts sending only
                // after its client configuration descriptor is written below. That is the one
                // write, since the gatt takes one descriptor write at a time.
                if (gatt.setCharacteristicNotification(rchar, true)) { // let have a notify listener
                    List<BluetoothGattDescriptor> list = rchar.getDescriptors();
                    for (BluetoothGattDescriptor descriptor : list) {
                        // Only the Client Characteristic Configuration descriptor (0x2902) is
                        // written. Any other descriptors on the receive characteristic are left
                        // alone.
                        if (descriptor != null && UUID_CLIENT_CONFIG.equals(descriptor.getUuid())) {
                            // 不支持通知时使用指示方式
                            if ((rchar.getProperties() &
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                                // A characteristic whose properties have only the indicate bit set
                                // has a zero notify bit, so it gets ENABLE_INDICATION_VALUE. If
                                // the notify bit is set, notification is used even when indicate
                                // is also set.
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            gatt.writeDescriptor(descriptor);// 这里是往硬件写入
                            // 使能通道
                            Log.d("ReactNativeJS", "startRead: "+"监听收数据");
                        }
                    }
                }

                // Success is posted once the service and both characteristics exist. This happens
                // even when setCharacteristicNotification returned false or no 0x2902 descriptor
                // was found, and in those cases the device is not told to send notifications.
                Message msg = new Message();
                msg.what = 0; //connect success
                msg.obj = mBTDevice;
                mHandler.sendMessage(msg);
                // isConnect() turns true only here, after discovery and the UUID checks pass.
                // close() sets it back to false.
                mIsConnect=true;
            } else {
                // A failed discovery counts as a failed connection.
                Log.d("ReactNativeJS","蓝牙连接回调失败1");
                connectFailed();
            }
            Log.d("ReactNativeJS","蓝牙连接结束1");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            Log.d("ReactNativeJS","蓝牙通知回调");
            // Incoming data uses what=3, the same code as a read result, so the handler treats
            // pushed and read data alike.
            byte[] data = characteristic.getValue();
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = Base64.encodeToString(data, Base64.NO_WRAP);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("ReactNativeJS","蓝牙读取回调");
            byte[] data = characteristic.getValue();
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = Base64.encodeToString(data, Base64.NO_WRAP);
            mHandler.sendMessage(msg);
        }

        // Write results are only logged. sendMessage does not wait for this callback.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
            Log.d("ReactNativeJS","蓝牙写入回调"+status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * 发送Base64编码的数据
     * @param str Base64字符串
     * @param type 1 无响应写入 2 签名写入 其他 默认写入
     */
    public void sendMessage(String str, int type) {
        // Failures such as a missing service (getService returning null, which leads to a
        // NullPointerException) or invalid Base64 (IllegalArgumentException from decode) are
        // caught and logged. The caller gets no signal.
        if (mBTGatt!=null ){
            try {
                // The static UUIDs are read at call time, so a later constructor call that changes
                // them also changes where this instance writes.
                BluetoothGattService bgService = mBTGatt.getService(UUID_SERVICE);
                BluetoothGattCharacteristic characteristic = bgService.getCharacteristic(UUID_SCHARACTERISTIC);
                byte[] data = Base64.decode(str, Base64.NO_WRAP);
                characteristic.setValue(data);
                // The write type is set on the shared characteristic object before each write, so
                // every call picks its own mode.
                if(type==1){
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }else if(type==2){
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                }else{
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                mBTGatt.writeCharacteristic(characteristic);
            } catch (Exception e) {
                Log.e("ReactNativeJS", "ON RESUME: Exception during write.", e);
            }
        }
    }

    public boolean isConnect(){
        return mIsConnect;
    }

    /**
     * Disconnects and then closes the gatt. Exceptions are swallowed, so repeated calls do not
     * throw.
     */
    public void close() {
        Log.d("ReactNativeJS", "关闭蓝牙连接");
        mIsConnect=false;
        try {
            if(mBTGatt!=null) {
                mBTGatt.disconnect();
                mBTGatt.close();
            }
        } catch (Exception e) {
        }
    }
}
