/*
 * Runs the whole SDK path against an advertising AmxDeviceStandIn. The listener callbacks chain
 * initialization into a 5000 ms discovery and each discovered device into a connect, so the test
 * only waits for DeviceReady. It then starts a measurement and checks that the raw record handed
 * to onMeasurement carries the device's spectra, selected values, clock time and motion flag. Any
 * error reported to onError fails the test.
 */
package com.norsazo.amxframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norsazo.amxframework.error.IErrorListener;
import com.norsazo.mixit.BluetoothHost;
import com.norsazo.mixit.Readings;
import com.norsazo.standin.AmxDeviceStandIn;
import com.welnemex.amx.datamodel.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The SDK as AmxProxy joins it: initialize, discover, connect, then measure. */
@RunWith(RobolectricTestRunner.class)
public class AMXDeviceMeasurementTest implements IInitializeListener, IConnectionStateListener, IDiscoveryListener,
        IErrorListener, IMeasurementListener {
    private final AmxDeviceStandIn device = new AmxDeviceStandIn("AA:BB:CC:DD:EE:FF");
    private AMXSDK sdk;
    /**
     * Volatile because callbacks write it while the looper polling loop reads it.
     */
    private volatile ConnectionState state;
    private volatile AMXMeasurement measurement;

    @Override
    public void onInitialized(AMXSDK sdk) {
        this.sdk = sdk;
        sdk.getConnectionManager().discoverBluetoothDevices(this, 5000);
    }

    @Override
    public void onDeviceDiscovered(AMXDevice device) {
        sdk.getConnectionManager().connect(device);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState status) {
        state = status;
    }

    @Override
    public void onMeasurement(AMXMeasurement measurement) {
        this.measurement = measurement;
    }

    @Override
    public void onError(Exception e) {
        throw new AssertionError(e);
    }

    @Override
    public void onDeviceRssiUpdated(AMXDevice device) {
    }

    @Override
    public void onDeviceDiscoveryCompleted(List<AMXDevice> devices) {
    }

    @Test
    public void startMeasurementMeasuresAndHandsOnTheDownloadedRecord() throws Exception {
        Application app = BluetoothHost.start();
        // The reading is built with base 0.75 and creation second 0; the motion fault is set
        // afterwards so isMotionDetected can be checked.
        AmxDeviceStandIn.Reading surface = device.surface = Readings.of(0.75f, 0, false);
        surface.motionFault = true;
        device.advertise(app);
        AMXSDK.initialize(app, this, this, this);
        assertTrue(BluetoothHost.runMainLooperUntil(() -> state == ConnectionState.DeviceReady, 5000));

        sdk.getConnectionManager().getConnectedDevice().startMeasurement(this);
        assertTrue(BluetoothHost.runMainLooperUntil(() -> measurement != null, 5000));

        Measurement raw = measurement.getRawMeasurement();
        assertArrayEquals(surface.spectra, raw.getSpectra());
        // With base 0.75 each values[i] is 2.25 + i, so coarseness must be 2.25 and panel
        // temperature 9.25, and indices 15 to 17 give the three sparkle intensities.
        assertEquals(surface.values[0], raw.getCoarseness(), 0f);
        assertEquals(surface.values[7], raw.getPanelTemperature(), 0f);
        assertArrayEquals(new float[]{surface.values[15], surface.values[16], surface.values[17]}, raw.getSparklingIntensity(), 0f);
        // The creation time must come from the device clock in seconds times 1000, not from the
        // reading's own createdSeconds.
        assertEquals(device.clockSeconds * 1000L, raw.getCreatedMillis());
        assertTrue(raw.isMotionDetected());
    }
}
