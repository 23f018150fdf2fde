/*
 * Checks what the package registers: a single native module named SMOSmBluetooth and no view
 * managers.
 */
package com.reactlibrary.sm_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMOSmBluetoothPackageTest {

    @Test
    public void registersOneModuleNamedSMOSmBluetoothAndNoViewManagers() {
        // No event is sent in this test, so the context gets null as its second argument.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), null);
        SMOSmBluetoothPackage smPackage = new SMOSmBluetoothPackage();
        List<NativeModule> modules = smPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("SMOSmBluetooth", modules.get(0).getName());
        assertTrue(smPackage.createViewManagers(context).isEmpty());
    }
}
