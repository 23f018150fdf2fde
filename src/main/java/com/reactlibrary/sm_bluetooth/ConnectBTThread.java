/*
 * Runs a classic Bluetooth RFCOMM link on its own thread and uses the same Handler codes as the
 * BLE path: 0 for connected, 1 for connect failed, 2 for link ended and 3 for received bytes as
 * Base64. The constructor builds an insecure socket for the service UUID. run() connects, posts
 * success and then reads in a loop until the socket stops being connected. sendMessage writes from
 * the caller's thread through the output stream that run() assigns after connecting. STR_UUID is
 * static and is replaced by any non-empty uuid argument.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ConnectBTThread extends Thread {

    private BluetoothDevice mBTDevice;
    private BluetoothSocket mBTSocket;
    private Handler mHandler;

    public static UUID STR_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A malformed uuid makes UUID.fromString throw before the socket is created, so tmp stays
     * null.
     */
    public ConnectBTThread(BluetoothDevice device, Handler handle,String uuid) {
        this.mBTDevice = device;
        this.mHandler = handle;
        BluetoothSocket tmp = null;
        try {
            if(uuid!=null&&uuid.length()>0) STR_UUID = UUID.fromString(uuid);
            // If socket creation throws, mBTSocket stays null and run() posts what=1.
            tmp = device.createInsecureRfcommSocketToServiceRecord(STR_UUID); // for BT

        } catch (Exception e) {
            e.printStackTrace();
        }
        mBTSocket = tmp;
    }

    @Override
    public void run() {
        // Failure here is posted with sendEmptyMessage, so obj is null rather than the device.
        if (mBTSocket == null) {
            mHandler.sendEmptyMessage(1); // connect failed
            return;
        }
        try {
            if (!mBTSocket.isConnected()) {
                mBTSocket.connect();
                outStream = mBTSocket.getOutputStream();
            }
            if (mHandler == null)
                return;
            Message msg = new Message();
            msg.what = 0; // connect success
            msg.obj = mBTDevice;
            mHandler.sendMessage(msg);
            // The loop ends when close() closes the socket, whether close() is called from the
            // IOException handler below or from outside. It then posts what=2.
            while (mBTSocket != null && mBTSocket.isConnected()) {
                byte[] buffer = new byte[1024];
                try {
                    inStream = mBTSocket.getInputStream();
                    // When enabled, this waits in a busy loop until bytes are available, then
                    // sleeps mReceiveSleepTime ms so more bytes can pile up for one read. For
                    // example, with 100 ms a reply that arrives in several packets comes out as
                    // one what=3 message of up to 1024 bytes.
                    if(mReceiveSleep) {
                        //做时间间隔接收
                        do {
                            //接收到数据时会有值向下执行
                        } while (inStream.available() == 0);
                        try {
                            Thread.sleep(mReceiveSleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("waitting for instream");
                    int bytes = inStream.read(buffer); // 阻塞读取数据
                    processBuffer(buffer, bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Closing the socket makes isConnected() false, which ends the loop.
                    close();
                }
            }
            // stop loop return SOCKET IO EXCEPTION
            msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);
        } catch (IOException connectException) {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
            // connect failed
            try {
                mBTSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            connectException.printStackTrace();
        }
        Log.e("eee", "run()运行结束...");
    }


    private OutputStream outStream = null;
    private InputStream inStream = null;
    //是否处理读取数据时间间隔(默认不做)
    private boolean mReceiveSleep = false;
    //间隔时间(循环等待时间，读取间隔时间（ms）)
    private int mReceiveSleepTime = 100;

    public boolean isSockConnect() {
        return mBTSocket != null && mBTSocket.isConnected();
    }

    /**
     * 设置时间间隔处理数据
     *
     * @param sleep
     * @param time
     */
    public void setReceiveSleep(boolean sleep, int time) {
        // These are read on every loop pass in run(), so a change takes effect on the next read.
        mReceiveSleep = sleep;
        mReceiveSleepTime = time;
    }

    public void sendMessage(String msg) {
        // Invalid Base64 and write failures are only logged. The caller gets no result.
        if (mBTSocket != null && mBTSocket.isConnected()) {
            try {
                byte[] data = Base64.decode(msg, Base64.NO_WRAP);
                outStream.write(data);
            } catch (IOException | IllegalArgumentException e) {
                Log.e("error", "ON RESUME: Exception during write.", e);
            }
        }
    }

    /**
     * 分析收数据
     * 拷贝实际读取的字节后转为Base64字符串发送
     *
     * @param data
     * @param dataLength
     */
    private void processBuffer(byte[] data, int dataLength) {
        // Copies only the bytes that were actually read. For example, 5 bytes in the 1024-byte
        // buffer become a 5-byte array and an 8-character Base64 string.
        byte[] buffer = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            buffer[i] = data[i];
        }
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = Base64.encodeToString(buffer, Base64.NO_WRAP); //Bytes转Base64位字符串
        mHandler.sendMessage(msg);
    }

    /**
     * Closing from another thread makes a blocked read in run() throw IOException, which ends the
     * loop and posts what=2.
     */
    public void close() {
        Log.d("ReactNativeJS","关闭蓝牙连接");
        try {
            if(mBTSocket!=null) mBTSocket.close();
        } catch (Exception e) {
        }
    }
}
