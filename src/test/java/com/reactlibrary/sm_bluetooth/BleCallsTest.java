/*
 * Tests the module's BLE calls against a shadow sensor, with HostTest as the host. Before each
 * test, the BLE feature is turned on and the link UUIDs are reset. connectBle answers success at
 * once and opens a GATT on the device. deviceLinks then offers a service and simulates the
 * connection, and the module reports through a "connected" or "notConnect" event. Scans wait 5 s
 * and links time out after 10 s; pass advances main-looper time for both.
 */
package com.reactlibrary.sm_bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.ListView;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

public class BleCallsTest extends HostTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    /**
     * Every characteristic that service() builds carries a writable descriptor with this UUID.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothDevice device;

    @Before
    public void bleDevice() {
        // searchAndConnectBleNeedTheBleFeature turns the feature back off inside the test.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Sensor");
        // The link's UUIDs are static and kept from the last call that named them.
        ConnectBLEThread.UUID_SERVICE = SERVICE;
        ConnectBLEThread.UUID_SCHARACTERISTIC = WRITE;
        ConnectBLEThread.UUID_RCHARACTERISTIC = NOTIFY;
    }

    /**
     * Each characteristic gets both the write and the notify property and a CLIENT_CONFIG
     * descriptor, so only its UUID decides which role the module finds. For example,
     * service(SERVICE, WRITE) has no NOTIFY characteristic.
     */
    static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** The gatt the module opened last; the device links and offers this service. */
    BluetoothGatt deviceLinks(BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The shadow's list grows with every GATT the module opens on this device, so the last one
        // belongs to the latest connectBle.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service must be discoverable before the connection change, because the module
        // discovers services once the device links.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** connectBle answers at once, and is connected only once the device links and offers the service. */
    BluetoothGatt link(BluetoothGattService service) throws InterruptedException {
        module.connectBle(params("macAddress", MAC), callback);
        assertSucceeded();
        // No event comes before the device links.
        assertTrue(events.isEmpty());
        BluetoothGatt gatt = deviceLinks(service);
        assertEvent("connected", true);
        return gatt;
    }

    @Test
    public void searchBleListsScanResultsAndLinksThePick() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.searchBle(params(), callback);
        // Plays one advertisement through the single LE scan callback that the module registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        // The scan lasts 5 s of main-looper time, and then the list dialog opens.
        pass(Duration.ofSeconds(5));
        assertDialogShow(true);
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(1, items.getCount());
        assertEquals("Sensor", items.getItemAtPosition(0));
        // Picks the first row with no view; pass(Duration.ZERO) runs the work the click posts to
        // the main looper.
        items.performItemClick(null, 0, 0);
        pass(Duration.ZERO);
        assertAnsweredDevice("Sensor", MAC);
        assertDialogShow(false);
        // The pick goes on like connectBle, using the GATT opened for the picked device.
        deviceLinks(service(SERVICE, WRITE, NOTIFY));
        assertEvent("connected", true);

        module.closeConnectBle(params(), callback);
        assertSucceeded();
        module.searchBle(params(), callback);
        // Nothing is fed to the new scan, so after 5 s the search fails.
        pass(Duration.ofSeconds(5));
        assertFailed("没有搜索到蓝牙设备");
    }

    @Test
    public void searchAndConnectBleNeedTheBleFeature() {
        // With the feature off, both calls fail at once, before any GATT is opened.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        module.searchBle(params(), callback);
        assertFailed("设备不支持");
        module.connectBle(params("macAddress", MAC), callback);
        assertFailed("设备不支持");
    }

    @Test
    public void aFailedDiscoveryOrAMissingServiceOrCharacteristicGivesNotConnect() throws Exception {
        module.connectBle(params("macAddress", MAC), callback);
        assertSucceeded();
        // A random service UUID stands for a missing service.
        deviceLinks(service(UUID.randomUUID(), WRITE, NOTIFY));
        assertEvent("notConnect", true);

        // Each case uses a new device, so that deviceLinks picks that device's GATT and not the
        // one left from the case before.
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        module.connectBle(params("macAddress", "AA:BB:CC:DD:EE:02"), callback);
        assertSucceeded();
        pass(Duration.ofMillis(500));
        // The service lacks the NOTIFY characteristic.
        deviceLinks(service(SERVICE, WRITE));
        assertEvent("notConnect", true);

        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        module.connectBle(params("macAddress", "AA:BB:CC:DD:EE:03"), callback);
        assertSucceeded();
        pass(Duration.ofMillis(500));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The test calls the discovery callback with a failure status directly; the module must
        // answer notConnect and close the GATT.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEvent("notConnect", true);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectBleLooksUpTheGivenUuids() throws Exception {
        // Random UUIDs can be found only if the module takes them from the uuidService,
        // uuidTransmitCharUuid and uuidReceiveCharUuid params.
        UUID service = UUID.randomUUID(), write = UUID.randomUUID(), notify = UUID.randomUUID();
        module.connectBle(params("macAddress", MAC, "uuidService", service.toString(),
                "uuidTransmitCharUuid", write.toString(), "uuidReceiveCharUuid", notify.toString()), callback);
        assertSucceeded();
        deviceLinks(service(service, write, notify));
        assertEvent("connected", true);
    }

    @Test
    public void connectBleWithoutAnAnswerIn10sGivesNotConnect() throws Exception {
        module.connectBle(params("macAddress", MAC), callback);
        assertSucceeded();
        // The device never links, so after 10 s the module gives up, sends notConnect and closes
        // the GATT.
        pass(Duration.ofSeconds(10));
        assertEvent("notConnect", true);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void connectBleWithAnEmptyOrMalformedMacFails() {
        // Both the empty string and a short dash-separated address are rejected synchronously with
        // the same error.
        module.connectBle(params("macAddress", ""), callback);
        assertFailed("mac地址错误");
        module.connectBle(params("macAddress", "AA-BB-CC"), callback);
        assertFailed("mac地址错误");
    }

    @Test
    public void writeBleMessageWritesWithTheChosenWriteType() throws Exception {
        module.writeBleMessage(params("message", "aGVsbG8="), callback);
        assertFailed("未连接到蓝牙设备");

        BluetoothGatt gatt = link(service(SERVICE, WRITE, NOTIFY));
        BluetoothGattCharacteristic write = gatt.getService(SERVICE).getCharacteristic(WRITE);
        // Each row pairs the response param with the write type expected on the characteristic.
        // The default case comes last, so it passes only if the module sets the type on every
        // write and does not just keep the initial one.
        int[][] responseAndWriteType = {
                {1, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE},
                {2, BluetoothGattCharacteristic.WRITE_TYPE_SIGNED},
                {0, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT}};
        for (int[] pair : responseAndWriteType) {
            // The int goes in through putInt, as HostTest.params does for Integer values.
            module.writeBleMessage(params("message", "aGVsbG8=", "response", pair[0]), callback);
            assertSucceeded();
            assertArrayEquals("hello".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
            assertEquals(pair[1], write.getWriteType());
        }
    }

    @Test
    public void aNotificationComesAsAReceiveEvent() throws Exception {
        BluetoothGattService service = service(SERVICE, WRITE, NOTIFY);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        module.connectBle(params("macAddress", MAC), callback);
        assertSucceeded();
        // The GATT exists once connectBle returns, and notification must be allowed on it before
        // the device links, because the module enables it while connecting.
        shadowOf(gatts.get(gatts.size() - 1)).allowCharacteristicNotification(notify);
        BluetoothGatt gatt = deviceLinks(service);
        assertEvent("connected", true);
        // The last bytes written during the link are the enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        byte[] value = {9, 8, 7};
        notify.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
        ReadableMap event = assertEvent("receive", true);
        // The notified bytes arrive as a receive event, Base64-encoded with NO_WRAP.
        assertEquals(Base64.encodeToString(value, Base64.NO_WRAP), event.getString("message"));
    }

    @Test
    public void isConnectBleNamesTheDeviceUntilCloseConnectBle() throws Exception {
        BluetoothGatt gatt = link(service(SERVICE, WRITE, NOTIFY));
        module.isConnectBle(params(), callback);
        assertAnsweredDevice("Sensor", MAC);

        module.closeConnectBle(params(), callback);
        assertSucceeded();
        // closeConnectBle closes the GATT, and after that isConnectBle fails as if nothing had
        // ever linked.
        assertTrue(shadowOf(gatt).isClosed());
        module.isConnectBle(params(), callback);
        assertFailed("未连接到蓝牙设备");
    }
}
