package com.reactlibrary.sm_bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host as a React Native app joins the module: its activity, its context with a JavaScript
 * side that collects the "pluginResult" events, and the module from the package. Robolectric's
 * shadows are the radio and the devices; the adapter starts enabled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
    final List<ReadableMap> answers = new ArrayList<>();
    final Callback callback = args -> answers.add((ReadableMap) args[0]);
    ReactActivity activity;
    SMOSmBluetoothModule module;
    BluetoothAdapter adapter;

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(ReactActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication(), (name, data) -> {
            assertEquals("pluginResult", name);
            events.add((ReadableMap) data);
        });
        activity.setReactContext(context);
        module = (SMOSmBluetoothModule) new SMOSmBluetoothPackage().createNativeModules(context).get(0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (module.mBleHandler == null && System.nanoTime() < deadline) {
            Thread.yield(); // the module's looper thread makes its handlers
        }
    }

    /** The params JavaScript passes: keys and values in turn. */
    static ReadableMap params(Object... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else map.putString(key, (String) value);
        }
        return map;
    }

    /** The one answer that the call gave. */
    ReadableMap answer() {
        assertEquals("answers", 1, answers.size());
        return answers.remove(0);
    }

    void assertSucceeded() {
        ReadableMap answer = answer();
        assertTrue(answer.getString("error"), answer.getBoolean("success"));
    }

    void assertFailed(String error) {
        ReadableMap answer = answer();
        assertFalse(answer.getBoolean("success"));
        assertEquals(error, answer.getString("error"));
    }

    /** The answer names the picked or linked device. */
    void assertAnsweredDevice(String name, String macAddress) {
        ReadableMap answer = answer();
        assertTrue(answer.getBoolean("success"));
        assertEquals(name, answer.getString("name"));
        assertEquals(macAddress, answer.getString("macAddress"));
    }

    /** The next event, waited for: the module's own thread sends most of them. */
    ReadableMap nextEvent() throws InterruptedException {
        ReadableMap event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event came", event);
        return event;
    }

    /** The next event is a link event of this type. */
    ReadableMap assertEvent(String bluetoothType, boolean isBle) throws InterruptedException {
        ReadableMap event = nextEvent();
        assertEquals("sm_bluetooth", event.getString("type"));
        assertEquals(bluetoothType, event.getString("bluetoothType"));
        assertEquals(isBle, event.getBoolean("isBle"));
        return event;
    }

    void assertDialogShow(boolean isOpen) throws InterruptedException {
        ReadableMap event = nextEvent();
        assertEquals("dialogShow", event.getString("type"));
        assertEquals(isOpen, event.getBoolean("isOpen"));
    }

    /** Lets the main looper's time pass, as the 5 s and 10 s timers need. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
