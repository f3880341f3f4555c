/*
 * Drives AMXConnectionManager discovery on a simulated Bluetooth phone, with the test class acting
 * as every SDK listener. Connection states, completed discovery lists and errors go into
 * copy-on-write lists so they can be read while callbacks add to them. setUp must wait for
 * onInitialized to hand over the manager before any test uses it. The tests check three things:
 * found devices are not left registered on the EventBus, a stopped scan's time limit does not end
 * a later scan, and a failed scan can be started again.
 */
package com.norsazo.amxframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.le.ScanCallback;

import com.norsazo.amxframework.error.DeviceDiscoveryFailedException;
import com.norsazo.amxframework.error.IErrorListener;
import com.norsazo.mixit.BluetoothHost;
import com.norsazo.standin.AmxDeviceStandIn;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Discovery as a client of the SDK runs it, without connecting to what it finds. */
@RunWith(RobolectricTestRunner.class)
public class AMXConnectionManagerTest implements IInitializeListener, IConnectionStateListener, IDiscoveryListener,
        IErrorListener {
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private final List<List<AMXDevice>> completed = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private Application app;
    /**
     * Volatile so the polling in setUp sees the value that onInitialized sets.
     */
    private volatile AMXConnectionManager manager;

    @Override
    public void onInitialized(AMXSDK sdk) {
        manager = sdk.getConnectionManager();
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state) {
        states.add(state);
    }

    @Override
    public void onDeviceDiscovered(AMXDevice device) {
    }

    @Override
    public void onDeviceRssiUpdated(AMXDevice device) {
    }

    @Override
    public void onDeviceDiscoveryCompleted(List<AMXDevice> devices) {
        completed.add(devices);
    }

    @Override
    public void onError(Exception e) {
        errors.add(e);
    }

    @Before
    public void setUp() throws Exception {
        app = BluetoothHost.start();
        AMXSDK.initialize(app, this, this, this);
        // Initialization finishes asynchronously, so the main looper has to run until
        // onInitialized has supplied the manager.
        assertTrue(BluetoothHost.runMainLooperUntil(() -> manager != null, 5000));
    }

    @Test
    public void devicesFoundButNotConnectedAreNotKeptOnTheEventBus() throws Exception {
        new AmxDeviceStandIn("AA:BB:CC:DD:EE:FF").advertise(app);
        manager.discoverBluetoothDevices(this, 300);

        assertTrue(BluetoothHost.runMainLooperUntil(() -> !completed.isEmpty(), 5000));
        AMXDevice found = completed.get(0).get(0);
        // A device that was only discovered must not stay registered as a subscriber on the
        // default bus.
        assertFalse(EventBus.getDefault().isRegistered(found));
    }

    @Test
    public void aStoppedScansTimeLimitDoesNotEndTheNextScan() throws Exception {
        manager.discoverBluetoothDevices(this, 200);
        manager.stopDiscoveringDevices(this);
        manager.discoverBluetoothDevices(this, 2000);

        // By 600 ms the stopped scan's 200 ms limit has passed, yet exactly one completion may be
        // recorded; the 2000 ms scan must then complete on its own.
        BluetoothHost.runMainLooperUntil(() -> completed.size() > 1, 600);
        assertEquals(1, completed.size());
        assertTrue(BluetoothHost.runMainLooperUntil(() -> completed.size() > 1, 5000));
    }

    @Test
    public void discoveryStartsAgainAfterTheScanFailed() throws Exception {
        manager.discoverBluetoothDevices(this, 0);
        // Takes the scan callback registered with the shadow LE scanner and reports an internal
        // failure through it, as the platform would.
        ScanCallback scan = shadowOf(BluetoothHost.adapter(app).getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        manager.discoverBluetoothDevices(this, 0);

        assertTrue(errors.get(0) instanceof DeviceDiscoveryFailedException);
        // ScanningForDevices must be reported once per start, which shows the failed scan left the
        // manager able to scan again.
        assertEquals(2, states.stream().filter(s -> s == ConnectionState.ScanningForDevices).count());
    }
}
