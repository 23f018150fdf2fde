/*
 * Calls pairing methods on a BluetoothDevice by reflection, looking each up by name on the given
 * class; if the platform lacks one, getMethod throws NoSuchMethodException to the caller.
 */
package com.reactlibrary.sm_bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用设备的配对方法。平台没有该方法时抛出异常,由调用者处理。
 */
public class ClsUtils {

    /**
     * 设置配对码
     */
    public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // The PIN goes in as its bytes in the default charset, and a null result would throw when
        // it is unboxed.
        return (Boolean) setPinMethod.invoke(btDevice, new Object[] {str.getBytes()});
    }

    /**
     * 取消用户输入
     */
    public static boolean cancelPairingUserInput(Class btClass, BluetoothDevice device) throws Exception {
        Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
        return (Boolean) cancelMethod.invoke(device);
    }
}
