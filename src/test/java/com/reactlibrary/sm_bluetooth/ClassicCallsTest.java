/*
 * Tests the module's classic Bluetooth calls with HostTest as the host. These cover turning the
 * adapter on and off, searching bonded and discovered devices behind the location permission, and
 * linking only bonded devices. They also cover sending and receiving through the shadow RFCOMM
 * socket's streams. The link helpers bond the printer, call connect, wait for the "connected"
 * event and then take the socket through the module's fields. The socket's output sink and input
 * feeder then stand in for the device.
 */
package com.reactlibrary.sm_bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.ListView;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ClassicCallsTest extends HostTest {
    static final String MAC = "00:11:22:33:44:55";

    /** The bonded classic device. */
    void bondedPrinter() {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Printer");
        // The bond is set both on the device and in the adapter's bonded set.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    BluetoothSocket link() throws InterruptedException {
        return link(params("macAddress", MAC));
    }

    /** Connects to a bonded device and waits for the link. */
    BluetoothSocket link(ReadableMap params) throws InterruptedException {
        // connect fails for an unbonded device, so the printer is bonded first on each call.
        bondedPrinter();
        module.connect(params, callback);
        assertSucceeded();
        assertEvent("connected", false);
        // The link object is read only after the connected event, once the module has stored it.
        ConnectBTThread link = ReflectionHelpers.getField(module, "mBTSocket");
        return ReflectionHelpers.getField(link, "mBTSocket");
    }

    @Test
    public void openWhenOnSucceeds() {
        // HostTest starts the adapter enabled, so open answers at once.
        module.open(params(), callback);
        assertSucceeded();
    }

    @Test
    public void openWhenOffAsksToEnableAndAnswersTheChoice() {
        shadowOf(adapter).setEnabled(false);
        module.open(params(), callback);
        // No answer comes while the enable request is pending; it comes only with the activity
        // result.
        assertTrue(answers.isEmpty());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertSucceeded();

        module.open(params(), callback);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled request gives the failure answer.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFailed("蓝牙未开启");
    }

    @Test
    public void callsOtherThanOpenNeedBluetoothOn() {
        shadowOf(adapter).setEnabled(false);
        module.connect(params("macAddress", MAC), callback);
        assertFailed("蓝牙未开启");
    }

    @Test
    public void closeTurnsBluetoothOffAndDropsTheLink() throws Exception {
        // close both turns the adapter off and closes the linked socket.
        BluetoothSocket socket = link();
        module.close(params(), callback);
        assertSucceeded();
        assertFalse(adapter.isEnabled());
        assertFalse(socket.isConnected());
    }

    @Test
    public void searchListsBondedAndFoundDevicesAndLinksThePick() throws Exception {
        // The permission is granted up front, so search starts discovery without asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bondedPrinter();
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        module.search(params(), callback);
        assertTrue(adapter.isDiscovering());
        // pass(Duration.ZERO) delivers the broadcast, and the module sets the PIN "0000" on the
        // found device.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        pass(Duration.ZERO);
        assertArrayEquals("0000".getBytes(), shadowOf(found).getPin());

        // After 5 s the dialog lists the bonded printer first and then the found device. The found
        // device has no name, so its row shows its address.
        pass(Duration.ofSeconds(5));
        assertDialogShow(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = (ListView) shadowOf(dialog).getView();
        assertEquals("Printer", items.getItemAtPosition(0));
        assertEquals("66:77:88:99:AA:BB", items.getItemAtPosition(1));
        // Picking the unnamed device gives an answer with a null name, then the dialog-closed
        // event, then the link.
        items.performItemClick(null, 1, 1);
        pass(Duration.ZERO);
        assertAnsweredDevice(null, "66:77:88:99:AA:BB");
        assertDialogShow(false);
        assertEvent("connected", false);
    }

    /** The system's answer to the module's permission request. */
    void answerPermissionRequest(int grantResult) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission result is built as the activity result that Robolectric delivers for a
        // permission request, with the names and results as extras.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void searchAsksForLocationAndGoesOnOnlyWhenGranted() {
        module.search(params(), callback);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // A denied permission fails the search and starts no discovery.
        assertFailed("相关权限未允许");
        assertFalse(adapter.isDiscovering());

        module.search(params(), callback);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void searchAnswersCancelAndNothingFound() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.search(params(), callback);
        // With nothing bonded and nothing found, the search fails after 5 s.
        pass(Duration.ofSeconds(5));
        assertFailed("没有搜索到蓝牙设备");

        bondedPrinter();
        module.search(params(), callback);
        pass(Duration.ofSeconds(5));
        assertDialogShow(true);
        // Cancelling the dialog answers with the cancel failure and sends the dialog-closed event.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        pass(Duration.ZERO);
        assertFailed("取消");
        assertDialogShow(false);
    }

    @Test
    public void connectLinksABondedDeviceOnly() throws Exception {
        // The device is not bonded yet.
        module.connect(params("macAddress", MAC), callback);
        assertFailed("未连接到指定蓝牙设备,请确认此设备已匹配");
        module.connect(params("macAddress", ""), callback);
        assertFailed("mac地址错误");

        BluetoothSocket socket = link();
        assertTrue(socket.isConnected());
        // A second connect while linked fails without touching the existing link.
        module.connect(params("macAddress", MAC), callback);
        assertFailed("蓝牙已连接,如需更改,请先断开连接");
    }

    /** A device out of reach: its RFCOMM socket fails to connect. */
    @Implements(BluetoothDevice.class)
    public static class ShadowUnreachableDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The socket throws on connect and is closed before the module gets it.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(socket).setConnectException(new IOException("out of reach"));
            socket.close();
            return socket;
        }
    }

    @Test
    @Config(shadows = ShadowUnreachableDevice.class)
    public void aLinkThatFailsGivesNotConnect() throws Exception {
        bondedPrinter();
        module.connect(params("macAddress", MAC), callback);
        assertSucceeded();
        assertEvent("notConnect", false);

        // A malformed uuid param still answers success, and the link then fails with notConnect.
        module.connect(params("macAddress", MAC, "uuid", "not-a-uuid"), callback);
        assertSucceeded();
        pass(Duration.ofMillis(500));
        assertEvent("notConnect", false);
    }

    @Test
    public void writeMessageSendsTheDecodedBytes() throws Exception {
        module.writeMessage(params("message", "aGVsbG8="), callback);
        assertFailed("未连接到蓝牙设备");

        // The socket's output sink is the device's side of what the module writes.
        InputStream device = shadowOf(link()).getOutputStreamSink();
        module.writeMessage(params("message", "aGVsbG8="), callback);
        assertSucceeded();
        byte[] received = new byte[5];
        assertEquals(5, device.read(received));
        assertEquals("hello", new String(received));
    }

    @Test
    public void bytesFromTheDeviceComeAsOneReceiveEvent() throws Exception {
        // The 0xff byte shows that bytes above 127 survive the Base64 step.
        byte[] sent = {1, 2, 3, (byte) 0xff};
        shadowOf(link()).getInputStreamFeeder().write(sent);
        ReadableMap event = assertEvent("receive", false);
        assertEquals(Base64.encodeToString(sent, Base64.NO_WRAP), event.getString("message"));
    }

    @Test
    public void receiveSleepWaitsSoABurstComesAsOneEvent() throws Exception {
        // With receiveSleep and sleepTime 1000 ms, bytes 1 and 2 give no event within 200 ms. Byte
        // 3 comes well inside the 1000 ms, so a single event carries all three bytes.
        OutputStream device = shadowOf(link(params("macAddress", MAC, "receiveSleep", true, "sleepTime", 1000))).getInputStreamFeeder();
        device.write(new byte[] {1, 2});
        device.flush();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        device.write(new byte[] {3});
        ReadableMap event = assertEvent("receive", false);
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), event.getString("message"));
    }

    @Test
    public void isConnectNamesTheLinkedDeviceUntilCloseConnect() throws Exception {
        BluetoothSocket socket = link();
        module.isConnect(params(), callback);
        assertAnsweredDevice("Printer", MAC);

        // closeConnect closes the socket, and isConnect fails from then on.
        module.closeConnect(params(), callback);
        assertSucceeded();
        assertFalse(socket.isConnected());
        module.isConnect(params(), callback);
        assertFailed("未连接到蓝牙设备");
    }
}
