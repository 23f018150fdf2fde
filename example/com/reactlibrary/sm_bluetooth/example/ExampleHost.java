/*
 * Drives one session through the module as a React Native host would, on Robolectric's shadow
 * radio, and prints each step without asserting anything. A bonded classic printer and a BLE
 * sensor are set up first. Each step then calls a module method and plays the device's part
 * through its shadow: accepting the enable request, reading the socket's sink, feeding its input,
 * linking the GATT and firing a notification. Events from the module reach the queue through the
 * context's emitter, and awaitEvent paces the steps on them.
 */
package com.reactlibrary.sm_bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.reactlibrary.sm_bluetooth.SMOSmBluetoothModule;
import com.reactlibrary.sm_bluetooth.SMOSmBluetoothPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the React Native host for one session with the module, under Robolectric,
 * whose shadows are the radio, a bonded classic device and a BLE device. Asserts nothing.
 * Run: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The sensor's service is built from these three UUIDs, and connectBle below is given none, so
     * the link comes up only if these equal the UUIDs the module looks up.
     */
    static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");

    /**
     * The emitter lambda below fills this queue from whatever thread the module emits on, and
     * awaitEvent takes from it.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Prints only the first callback argument, the answer map.
     */
    final Callback print = args -> System.out.println("  callback: " + args[0]);

    /**
     * Reads keys and values in turn, so an odd count throws ArrayIndexOutOfBoundsException;
     * params("macAddress", "00:11:22:33:44:55") gives a one-entry map.
     */
    static WritableMap params(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) map.putString(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Waits for the next event that the JavaScript side printed. */
    void awaitEvent() throws InterruptedException {
        // poll gives null after 5 s with no event, and the result is dropped, so a missing event
        // only delays the session and never stops it.
        events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void session() throws Exception {
        ReactActivity activity = Robolectric.buildActivity(ReactActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication(), (name, data) -> {
            System.out.println("  event " + name + ": " + data);
            events.add(data);
        });
        activity.setReactContext(context);
        // The package makes a single module, as SMOSmBluetoothPackageTest checks, so index 0 is
        // it.
        SMOSmBluetoothModule module = (SMOSmBluetoothModule) new SMOSmBluetoothPackage().createNativeModules(context).get(0);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        // The printer is put in the adapter's bonded set because connect links only bonded
        // devices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothDevice sensor = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(sensor).setName("Sensor");
        // Without this feature, searchBle and connectBle fail at once.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        System.out.println("open (Bluetooth off)");
        // With Bluetooth off, open does not answer yet; it starts the enable request and answers
        // only when the activity result arrives.
        module.open(params(), print);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("  the system asks: " + request.getAction() + "; the user accepts");
        // The adapter is turned on before the result is delivered, so later calls that need
        // Bluetooth on find it on.
        adapter.enable();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        System.out.println("connect 00:11:22:33:44:55");
        module.connect(params("macAddress", "00:11:22:33:44:55"), print);
        // The socket fields are read only after the link's event, as ClassicCallsTest's link
        // helper does.
        awaitEvent();
        // The module's mBTSocket holds the link object, and that object's own mBTSocket holds the
        // BluetoothSocket whose shadow streams stand in for the device.
        Object link = ReflectionHelpers.getField(module, "mBTSocket");
        BluetoothSocket socket = ReflectionHelpers.getField(link, "mBTSocket");

        System.out.println("writeMessage aGVsbG8=");
        module.writeMessage(params("message", "aGVsbG8="), print);
        byte[] got = new byte[5];
        // read on the sink gets what the module wrote; the buffer takes at most 5 bytes, and
        // length trims the print.
        int length = shadowOf(socket).getOutputStreamSink().read(got);
        System.out.println("  the device got: " + new String(got, 0, length));

        System.out.println("the device sends: world");
        shadowOf(socket).getInputStreamFeeder().write("world".getBytes());
        awaitEvent();

        System.out.println("connectBle AA:BB:CC:DD:EE:01");
        module.connectBle(params("macAddress", "AA:BB:CC:DD:EE:01"), print);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // connectBle has already opened this GATT on the sensor, so it is the first in the
        // shadow's list.
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        // The service is registered before the connection change so that the discovery which
        // follows the link can find it.
        shadowOf(gatt).addDiscoverableService(service);
        System.out.println("  the device links; its services are found");
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        awaitEvent();

        System.out.println("writeBleMessage aGVsbG8=");
        module.writeBleMessage(params("message", "aGVsbG8="), print);
        System.out.println("  the device got: " + new String(shadowOf(gatt).getLatestWrittenBytes()));

        System.out.println("the device notifies: ping");
        notify.setValue("ping".getBytes());
        // The callback is invoked directly, as the stack would do on a notification; the value is
        // also set on the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "ping".getBytes());
        awaitEvent();

        System.out.println("closeConnect");
        module.closeConnect(params(), print);
        System.out.println("closeConnectBle");
        module.closeConnectBle(params(), print);
    }
}
