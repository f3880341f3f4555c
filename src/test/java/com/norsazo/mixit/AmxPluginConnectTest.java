/*
 * Exercises the AmxPlugin connect and disconnect actions through a Cordova host on a simulated
 * Bluetooth phone, with an AmxDeviceStandIn at AA:BB:CC:DD:EE:FF. A successful connect replies the
 * serial, which is the address with its octets reversed. The tests cover several cases: clock
 * setting during connect and the battery event posted on the bus, no device in range, Bluetooth
 * turned off and the answer to the enable request, permissions granted or refused, and disconnect
 * with and without a link. Each test polls for its reply by callback id within a time limit.
 */
package com.norsazo.mixit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.norsazo.standin.AmxDeviceStandIn;
import com.welnemex.amxtherma.events.bluetooth.BatteryVoltageReadEvent;

import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AmxPluginConnectTest {
    private final AmxDeviceStandIn device = new AmxDeviceStandIn("AA:BB:CC:DD:EE:FF");
    /**
     * Filled by bus delivery and read by the test, hence a copy-on-write list.
     */
    private final List<BatteryVoltageReadEvent> batteryEvents = new CopyOnWriteArrayList<>();
    private Application app;
    private CordovaHost host;

    @Subscribe
    public void onEvent(BatteryVoltageReadEvent event) {
        batteryEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = BluetoothHost.start();
        host = new CordovaHost();
    }

    /**
     * Cordova keeps the status as the enum ordinal, so the expected status is compared by ordinal.
     */
    private void assertReply(PluginResult.Status status, String message, PluginResult reply) {
        assertEquals(message, reply.getStrMessage());
        assertEquals(status.ordinal(), reply.getStatus());
    }

    @Test
    public void connectRepliesTheSerialOnceTheDeviceClockIsSet() throws Exception {
        device.advertise(app);
        EventBus.getDefault().register(this);
        // Whole seconds taken before the call, so the device clock set during connect can be
        // bounded on both sides.
        long before = System.currentTimeMillis() / 1000;

        assertReply(PluginResult.Status.OK, "FFEEDDCCBBAA", host.await(host.exec("AmxPlugin", "connect", "[]"), 5000));

        assertTrue(device.clockSeconds >= before && device.clockSeconds <= System.currentTimeMillis() / 1000);
        // At least one five-byte command led by 0x06 must have reached the device; the next test
        // expects none when the clock already matches.
        assertTrue(device.commands.stream().anyMatch(c -> c[0] == 0x06 && c.length == 5));
        // The device reports 3900 mV at 80 %.
        assertEquals(3.9, batteryEvents.get(0).getVoltage(), 1e-9);
        assertEquals(80, batteryEvents.get(0).getPercent(), 1e-9);
    }

    @Test
    public void connectLeavesASyncedDeviceClockAlone() throws Exception {
        // A clock already at the current second should leave connect with nothing to send.
        device.clockSeconds = (int) (System.currentTimeMillis() / 1000);
        device.advertise(app);

        assertReply(PluginResult.Status.OK, "FFEEDDCCBBAA", host.await(host.exec("AmxPlugin", "connect", "[]"), 5000));
        assertFalse(device.commands.stream().anyMatch(c -> c[0] == 0x06));
    }

    @Test
    public void connectWithNoDeviceInRangeRepliesNoDevicesFound() throws Exception {
        // A longer wait than the other connects leaves room for discovery to run out before the
        // error reply arrives.
        assertReply(PluginResult.Status.ERROR, "No devices found", host.await(host.exec("AmxPlugin", "connect", "[]"), 8000));
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableIt() throws Exception {
        device.advertise(app);
        shadowOf(BluetoothHost.adapter(app)).setEnabled(false);

        String cancelled = host.exec("AmxPlugin", "connect", "[]");
        // Connect must launch the enable request with request code 10 and not reply yet; the null
        // after 200 ms shows the call is still pending.
        assertEquals(10, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        assertNull(host.await(cancelled, 200));
        // Answering the request as cancelled must end the first call with an error.
        host.cordova.onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertReply(PluginResult.Status.ERROR, "Bluetooth is disabled", host.await(cancelled, 1000));

        // The second call gets its own enable request; turning the adapter on before reporting
        // RESULT_OK lets connect carry on to the device.
        String enabled = host.exec("AmxPlugin", "connect", "[]");
        shadowOf(BluetoothHost.adapter(app)).setEnabled(true);
        host.cordova.onActivityResult(10, Activity.RESULT_OK, null);
        assertReply(PluginResult.Status.OK, "FFEEDDCCBBAA", host.await(enabled, 5000));
    }

    /**
     * Denies the Bluetooth permissions, starts a connect, checks that it waits on the permission
     * request, then answers every requested permission with the given result and returns the
     * callback id to await.
     */
    private String connectAndAnswerThePermissionRequest(int answer) throws Exception {
        device.advertise(app);
        shadowOf(app).denyPermissions(BluetoothHost.PERMISSIONS);
        String callbackId = host.exec("AmxPlugin", "connect", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNull(host.await(callbackId, 200));

        // A grant is mirrored in the shadow app's permissions as well as in the result array, so
        // later permission checks pass.
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
        return callbackId;
    }

    @Test
    public void connectGoesOnOnceThePermissionsAreGranted() throws Exception {
        String callbackId = connectAndAnswerThePermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertReply(PluginResult.Status.OK, "FFEEDDCCBBAA", host.await(callbackId, 5000));
    }

    @Test
    public void connectRepliesAnErrorWhenThePermissionsAreRefused() throws Exception {
        String callbackId = connectAndAnswerThePermissionRequest(PackageManager.PERMISSION_DENIED);
        assertReply(PluginResult.Status.ERROR, "Bluetooth permissions denied", host.await(callbackId, 1000));
        // After a refusal the device must never have been linked.
        assertFalse(device.isLinked());
    }

    @Test
    public void disconnectClosesTheLinkAndRepliesOk() throws Exception {
        device.advertise(app);
        assertReply(PluginResult.Status.OK, "FFEEDDCCBBAA", host.await(host.exec("AmxPlugin", "connect", "[]"), 5000));
        assertTrue(device.isLinked());

        assertReply(PluginResult.Status.OK, "OK", host.await(host.exec("AmxPlugin", "disconnect", "[]"), 1000));
        assertFalse(device.isLinked());
    }

    @Test
    public void disconnectBeforeAnyConnectRepliesOk() throws Exception {
        // Disconnect with nothing connected still replies OK.
        assertReply(PluginResult.Status.OK, "OK", host.await(host.exec("AmxPlugin", "disconnect", "[]"), 1000));
    }
}
